/*
 * Builds a two-tab account screen. It has a tab bar of two text labels with a coloured underline
 * view, and a child container that shows one child fragment per tab. onCreate recovers the
 * selected tab from saved state. onViewCreated adds the underline, then calls setupTabs, then
 * places the bar on the current tab. Child fragments are cached in tabFragments and found again by
 * tag after recreation, so a tab switch detaches the old fragment and attaches or adds the new one
 * rather than replacing it. currentlySelectedTab is the shared state, and switchToTab changes it
 * only after its transaction has run.
 */
package com.pelvizo.companion.features.more.account;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MoreFragmentAccountTabs extends PelvizoFragment implements TabManager.Listener {
    static final long ANIMATION_DURATION = 150;
    private static final String STATE_SELECTED_TAB = "selected_tab";
    FragmentManager childFragmentManager;
    /**
     * Both maps are keyed by Tab values: tabs holds the bar labels and tabFragments holds the
     * child fragments created or recovered so far.
     */
    ArrayMap<Integer, CustomFontTextView> tabs;
    ArrayMap<Integer, PelvizoFragment> tabFragments;
    RelativeLayout tabBar;
    View tabSelector;
    /**
     * Tab value whose fragment is shown; it is saved under STATE_SELECTED_TAB and starts as
     * ACCOUNT_INFORMATION.
     */
    int currentlySelectedTab;
    int tabWidth;
    PelvizoApp pelvizoApp;

    @IntDef({Tab.ACCOUNT_INFORMATION, Tab.UPDATE_PASSWORD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Tab {
        int ACCOUNT_INFORMATION = 1;
        int UPDATE_PASSWORD = 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        childFragmentManager = getChildFragmentManager();
        // Reading the saved tab here lets setupTabs attach the fragment the user last saw instead
        // of always opening on account information.
        currentlySelectedTab = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_SELECTED_TAB, Tab.ACCOUNT_INFORMATION)
                : Tab.ACCOUNT_INFORMATION;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, currentlySelectedTab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionOptions");
        data.put("subsection", "subSectionYourAccount");
        // This analytics action fires each time the view is inflated, including after the view is
        // rebuilt.
        AnalyticsUtil.adobeTrackAction("subsection", data);

        return inflater.inflate(R.layout.fragment_your_account_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.YourAccount_Layout_Title), getString(R.string.YourAccount_Layout_Title_heading), true);

        tabBar = (RelativeLayout) view.findViewById(R.id.fragment_your_account_home_tab_bar);
        // Each tab takes half the screen width, so on a 1080 px wide display the underline is 540
        // px wide and sits at offset 540 for UPDATE_PASSWORD.
        tabWidth = getResources().getDisplayMetrics().widthPixels / 2;
        final int strokeWidth = getResources().getDimensionPixelSize(R.dimen.element_outline_width_heavy);
        // The underline is built in code rather than in the layout, sized tabWidth by the heavy
        // stroke width, pinned to the bar's bottom and tinted with the current brand colour.
        tabSelector = new View(getActivity());
        tabSelector.setBackgroundColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tabWidth, strokeWidth);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tabSelector.setLayoutParams(params);
        tabBar.addView(tabSelector);

        setupTabs(view);

        // This must run after setupTabs because it reads the tabs map. Because
        // currentlySelectedTab already equals the target, the label is greyed and then whitened,
        // which leaves it white; the underline jumps there without animation.
        switchTabBarToTab(currentlySelectedTab, false);
    }

    private void setupTabs(View view) {
        // The maps are only created when missing, so fragments cached before the view was rebuilt
        // stay in use.
        if (tabs == null || tabFragments == null) {
            tabs = new ArrayMap<>();
            tabFragments = new ArrayMap<>();
        }

        CustomFontTextView accountInfoTab = (CustomFontTextView) view.findViewById(R.id.fragment_your_account_home_account_information_tab);
        tabs.put(Tab.ACCOUNT_INFORMATION, accountInfoTab);

        CustomFontTextView updatePasswordTab = (CustomFontTextView) view.findViewById(R.id.fragment_your_account_home_update_password_tab);
        // Social-only users see a create-password title on the second tab; the fragment behind it
        // is the same.
        if (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().isSocialOnlyUser()) {
            updatePasswordTab.setText(getString(R.string.YourAccount_UpdatePassword_CreatePassword_Title));
        }
        tabs.put(Tab.UPDATE_PASSWORD, updatePasswordTab);
        tabs.get(Tab.ACCOUNT_INFORMATION).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentlySelectedTab != Tab.ACCOUNT_INFORMATION) {
                    switchToTab(Tab.ACCOUNT_INFORMATION, true);
                }
            }
        });

        tabs.get(Tab.UPDATE_PASSWORD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentlySelectedTab != Tab.UPDATE_PASSWORD) {
                    switchToTab(Tab.UPDATE_PASSWORD, true);
                }
            }
        });

        FragmentTransaction ft = childFragmentManager.beginTransaction();
        // Recovering tagged fragments before the lookup stops a second fragment being added under
        // a tag the child manager already holds after recreation.
        restoreTabFragment(Tab.ACCOUNT_INFORMATION);
        restoreTabFragment(Tab.UPDATE_PASSWORD);
        PelvizoFragment firstFragment = tabFragments.get(currentlySelectedTab);
        if (firstFragment == null) {
            firstFragment = createFragmentForTab(currentlySelectedTab);
            ft.add(getFragmentContainer(), firstFragment, getTabTag(currentlySelectedTab));
            ft.setCustomAnimations(0, 0);

            firstFragment.setIsCurrentFragment(true);
            tabFragments.put(currentlySelectedTab, firstFragment);
        } else {
            ft.attach(tabFragments.get(currentlySelectedTab));
        }
        ft.commitAllowingStateLoss();
        // Running the transaction at once means the child fragment exists before the tab bar is
        // updated and before any back press is passed to it.
        childFragmentManager.executePendingTransactions();
    }

    private String getTabTag(@Tab int tab) {
        // Gives tags such as "account_tab_1" and "account_tab_2", which restoreTabFragment uses to
        // find fragments again.
        return "account_tab_" + tab;
    }

    private void restoreTabFragment(@Tab int tab) {
        if (tabFragments.get(tab) == null) {
            PelvizoFragment restored = (PelvizoFragment) childFragmentManager.findFragmentByTag(getTabTag(tab));
            if (restored != null) {
                restored.setIsCurrentFragment(true);
                tabFragments.put(tab, restored);
            }
        }
    }

    @Override
    public int getFragmentContainer() {
        return R.id.fragment_your_account_home_child_fragment_container;
    }

    @Override
    public boolean preventFragmentPop(int haveBackpressedBeenCalledCount) {
        // Back presses go to the visible tab's fragment, which must already be in tabFragments.
        return tabFragments.get(currentlySelectedTab).preventFragmentPop(haveBackpressedBeenCalledCount);
    }

    public void switchToTab(@Tab int tab, boolean animate) {
        // Selecting the tab that is already shown does nothing, so the click listeners' checks are
        // repeated here for other callers.
        if (currentlySelectedTab == tab) {
            return;
        }

        // The bar is updated first, while currentlySelectedTab still names the old tab, so the old
        // label is the one greyed out.
        switchTabBarToTab(tab, animate);

        FragmentTransaction ft = childFragmentManager.beginTransaction();
        if (tabFragments.get(tab) == null) {
            PelvizoFragment fragment = createFragmentForTab(tab);
            fragment.setIsCurrentFragment(true);
            tabFragments.put(tab, fragment);
            ft.add(getFragmentContainer(), fragment, getTabTag(tab));
        } else {
            PelvizoFragment fragment = tabFragments.get(tab);
            ft.attach(fragment);
        }

        if (tabFragments.get(currentlySelectedTab) != null) {
            // Detaching keeps the old fragment in the child manager under its tag, so returning to
            // it re-attaches the same instance instead of creating a new one.
            ft.detach(tabFragments.get(currentlySelectedTab));
        }
        ft.setCustomAnimations(0,0);
        ft.commit();
        childFragmentManager.executePendingTransactions();

        // This is updated last because switchTabBarToTab and the detach above both need the old
        // value.
        currentlySelectedTab = tab;
    }

    private void switchTabBarToTab(@Tab int tab, boolean animate) {
        tabs.get(currentlySelectedTab).setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_4));
        tabs.get(tab).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        final int offSetValue;
        // Account information sits at offset 0 and update password at one tab width; unknown
        // values fall back to 0.
        switch (tab) {
            case Tab.ACCOUNT_INFORMATION:
                offSetValue = 0;
                break;
            case Tab.UPDATE_PASSWORD:
                offSetValue = tabWidth;
                break;
            default:
                offSetValue = 0;
        }

        if (animate) {
            // Animates the underline's x from where it is now to the target offset over
            // ANIMATION_DURATION (150 ms).
            ObjectAnimator animator = ObjectAnimator.ofFloat(tabSelector, "x", tabSelector.getX(), offSetValue);
            animator.setDuration(ANIMATION_DURATION);
            animator.start();
        } else {
            tabSelector.setTranslationX(offSetValue);
        }
    }

    private PelvizoFragment createFragmentForTab(@Tab int tab) {
        // Unknown tab values fall back to the account-information fragment, the same as the first
        // tab.
        switch (tab) {
            case Tab.ACCOUNT_INFORMATION:
                return new YourAccountAccountInformationFragmentTab();
            case Tab.UPDATE_PASSWORD:
                return new YourAccountUpdatePasswordFragmentTab();
            default:
                return new YourAccountAccountInformationFragmentTab();
        }
    }
}
