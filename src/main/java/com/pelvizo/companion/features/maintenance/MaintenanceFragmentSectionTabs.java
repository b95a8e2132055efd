/*
 * Hosts three maintenance sub-screens (recommended schedule, service records, recalls) as child
 * fragments beneath a three-label tab bar, with a brand-colored selector strip that slides under
 * the active label. onCreate defaults the selection to the recommended tab. onViewCreated builds
 * the selector, then setupTabs wires the label clicks and attaches the first child, and then the
 * bar is positioned. Each child fragment is created once, cached in tabFragments and swapped by
 * attach/detach in switchToTab. currentlySelectedTab is overwritten only after the swap executes,
 * so the bar and transaction code can still read it as the outgoing tab. Navigation drawer picks
 * arrive through getClickedNavigationDrawerItem and open other screens after a short delay.
 */
package com.pelvizo.companion.features.maintenance;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentSectionTab;
import com.pelvizo.companion.features.maintenance.recommended.MaintenanceRecommendedFragmentSectionTabNew;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecordsFragmentSectionTab;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Tab host for the maintenance section of the main activity. Child screens reach their host
 * actions through the MaintenanceHomeCallback returned by getCallback, and activity results are
 * routed down to the visible child.
 */
public class MaintenanceFragmentSectionTabs extends MainActivityFragment
        implements MainActivityFragment.MainActivityTabHomeFragmentInterface,
        TabManager.Listener, MainActivity.NavigationDrawerListener {

    public static final String TAG_RECORDS = "tag_maintenance_tab_history";

    public static final String TAG_RECALLS = "tag_maintenance_tab_recalls";

    public static final String TAG_SCHEDULE = "tag_maintenance_tab_schedule";

    /**
     * Length of the selector slide in milliseconds, used only when switchTabBarToTab is asked to
     * animate.
     */
    static final long ANIMATION_DURATION = 150; //ms

    PelvizoApp pelvizoApp;

    FragmentManager childFragmentManager;

    /**
     * Tab value of the child now shown. switchTabBarToTab and switchToTab read it as the previous
     * tab before switchToTab assigns the new value at its very end.
     */
    @Tab
    int currentlySelectedTab;

    /**
     * Maps each Tab value to its label view. It is filled in setupTabs, so switchTabBarToTab must
     * not run before setupTabs or the lookup hits a null map.
     */
    ArrayMap<Integer, CustomFontTextView> tabs;

    /**
     * Taken from the activity's tab list in onViewCreated. It stays null before that, so
     * getCallback returns null if called earlier.
     */
    MaintenanceHomeCallback callback;

    public MaintenanceHomeCallback getCallback() {
        return callback;
    }

    /**
     * Cache of child fragments keyed by Tab value. An entry is added the first time a tab is shown
     * and then reused through attach and detach, so each tab keeps one fragment instance while
     * this map lives.
     */
    ArrayMap<Integer, PelvizoFragment> tabFragments;

    RelativeLayout tabBar;

    View tabSelector;

    /**
     * One third of the display width in pixels. On a 1080 px wide screen this is 360, giving
     * selector positions 0, 360 and 720 for the three tabs.
     */
    int tabWidth;

    private CustomFontTextView recommendedTab;

    private CustomFontTextView recordTab;

    private CustomFontTextView recallTab;

    /**
     * Id of the view that holds the child fragments. setupTabs also uses it to find restored
     * children sitting in that container.
     */
    @Override
    public int getFragmentContainer() {
        return R.id.fragment_maintenance_home_child_fragment_container;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Tab.RECOMMENDED, Tab.RECORDS, Tab.RECALLS})
    public @interface Tab {
        int RECOMMENDED = 1;
        int RECORDS = 2;
        int RECALLS = 3;
    }

    /**
     * Turns a raw int into a Tab value. 1, 2 and 3 map to themselves, and any other value, for
     * example 0 or 7, falls back to RECOMMENDED.
     */
    public static int getDefTabForInt(int tab) {
        switch (tab) {
            case 1:
                return Tab.RECOMMENDED;
            case 2:
                return Tab.RECORDS;
            case 3:
                return Tab.RECALLS;
            default:
                return Tab.RECOMMENDED;
        }
    }

    /**
     * Saved state is not read here, so every new instance of this fragment opens on the
     * recommended tab.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        childFragmentManager = getChildFragmentManager();
        currentlySelectedTab = Tab.RECOMMENDED;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_maintenance_home, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity's tab entry at index 2 must implement MaintenanceHomeCallback, or this cast
        // throws ClassCastException.
        callback = (MaintenanceHomeCallback) activity.getTabs().get(2);

        // Set up the tool bar.
        pelvizoFragmentCallback.setToolbarTitle(
                getString(R.string.Maintenance_Header_Title),
                getString(R.string.Maintenance_Header_Title_Heading), true);

        pelvizoFragmentCallback.showToolbarHamburgerIcon(true,
                getString(R.string.hamburger_icon), null);

        tabBar = view.findViewById(R.id.fragment_maintenance_home_tab_bar);

        // Setup tabs
        recommendedTab = view.findViewById(
                R.id.fragment_maintenance_home_recommended_tab);
        recordTab = view.findViewById(R.id.fragment_maintenance_home_records_tab);
        recallTab = view.findViewById(R.id.fragment_maintenance_home_recalls_tab);

        final Resources res = getResources();
        // Assumes the tab bar spans the full display width, so each label and the selector are
        // exactly one third wide.
        tabWidth = (res.getDisplayMetrics().widthPixels / 3);
        // Selector thickness comes from a dimension resource already converted to whole pixels.
        final int heightSelector = res.getDimensionPixelSize(R.dimen.element_outline_width_heavy);

        // Selector bar, one tab wide, at the bottom of the tab bar
        tabSelector = new View(getActivity());
        // Color depends on the current brand; onResume applies it again.
        tabSelector.setBackgroundColor(ContextCompat.getColor(getActivity(),
                BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));
        final RelativeLayout.LayoutParams tabSelectorParams = new RelativeLayout.LayoutParams(
                tabWidth, heightSelector);
        // Only vertical placement is set by a layout rule; the horizontal position is driven later
        // through translation or the animated x property.
        tabSelectorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tabSelector.setLayoutParams(tabSelectorParams);
        // Added after the labels, so it is drawn above them within the bar.
        tabBar.addView(tabSelector);

        // Setup fragment containers
        setupTabs(view);

        // Setup the correct tab
        switchTabBarToTab(currentlySelectedTab, false);

        // Accessibility content description
        if (currentlySelectedTab == Tab.RECOMMENDED) {
            // Only the selected label gets a description here; the other two keep whatever their
            // layout set until the first switchToTab call.
            recommendedTab.setContentDescription("Recommended Tab Selected");
        } else if (currentlySelectedTab == Tab.RECORDS) {
            recordTab.setContentDescription("Record Tab Selected");
        } else {
            recallTab.setContentDescription("Recall Tab Selected");
        }
    }

    @Override
    public void onResume() {
        // Reapplies the brand color so that a brand change made while this screen was paused shows
        // on return.
        super.onResume();

        // Refresh the selector bar color for the current brand
        tabSelector.setBackgroundColor(ContextCompat.getColor(getActivity(),
                BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));
    }

    /**
     * Registers the label clicks and puts the selected tab's child into the container. Runs on
     * every view creation, because the label views are new each time while the cached fragments
     * may not be.
     */
    private void setupTabs(final View fragView) {
        // Create the maps on first use
        if (tabs == null || tabFragments == null) {
            tabs = new ArrayMap<>();
            tabFragments = new ArrayMap<>();
        }
        // These puts replace any label views from an earlier view with the newly inflated ones.
        tabs.put(Tab.RECOMMENDED, recommendedTab);
        tabs.put(Tab.RECORDS, recordTab);
        tabs.put(Tab.RECALLS, recallTab);

        // Clicking the label that is already selected does nothing; the same check is repeated
        // inside switchToTab.
        tabs.get(Tab.RECOMMENDED).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (currentlySelectedTab != Tab.RECOMMENDED) {
                    switchToTab(Tab.RECOMMENDED, true);
                }
            }
        });

        tabs.get(Tab.RECORDS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (currentlySelectedTab != Tab.RECORDS) {
                    switchToTab(Tab.RECORDS, true);
                }
            }
        });

        tabs.get(Tab.RECALLS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (currentlySelectedTab != Tab.RECALLS) {
                    switchToTab(Tab.RECALLS, true);
                }
            }
        });

        // Attach the initial fragment, these will always be re-used
        final FragmentTransaction fragTrans = childFragmentManager.beginTransaction();

        // With no cached child for the selected tab, for example after the fragment is recreated
        // from saved state, the child manager may still hold restored fragments in the container.
        // Any that are not in the map are removed so the new child is not stacked over stale
        // copies.
        if (tabFragments.get(currentlySelectedTab) == null) {
            for (final Fragment restored : childFragmentManager.getFragments()) {
                if (restored.getId() == getFragmentContainer()
                        && !tabFragments.containsValue(restored)) {
                    fragTrans.remove(restored);
                }
            }
            final PelvizoFragment fragment = createFragmentForTab(currentlySelectedTab);
            fragTrans.add(getFragmentContainer(), fragment);
            fragTrans.setCustomAnimations(0, 0);
            // Flags the new child as the visible one before it is committed.
            fragment.setIsCurrentFragment(true);

            tabFragments.put(currentlySelectedTab, fragment);
        } else {
            // A cached child was detached when the old view went away; attaching it rebuilds its
            // view inside the new container.
            fragTrans.attach(tabFragments.get(currentlySelectedTab));
        }

        // commitAllowingStateLoss avoids an exception if state was already saved.
        // executePendingTransactions runs the change at once, so the child is in place when
        // onViewCreated continues.
        fragTrans.commitAllowingStateLoss();
        childFragmentManager.executePendingTransactions();
    }

    /**
     * Shows the given tab, animating the selector when transition is true. It returns without
     * change if the tab is already selected, the activity is null, or the activity is stopped.
     * That last check keeps the plain commit below from running after state has been saved.
     */
    public void switchToTab(@Tab final int tab, final boolean transition) {
        if (currentlySelectedTab == tab || activity == null || activity.isStopped()) {
            return;
        }

        // Set the accessibility content description depending on what tab we are changing to
        if (currentlySelectedTab != tab) {
            // Marks only the incoming label as selected in its accessibility description; any
            // value other than RECOMMENDED or RECORDS is treated as RECALLS.
            switch (tab) {
                case Tab.RECOMMENDED:
                    recommendedTab.setContentDescription("Recommended Tab Selected");
                    recordTab.setContentDescription("Record Tab");
                    recallTab.setContentDescription("Recall Tab");
                    break;
                case Tab.RECORDS:
                    recordTab.setContentDescription("Record Tab Selected");
                    recommendedTab.setContentDescription("Recommended Tab");
                    recallTab.setContentDescription("Recall Tab");
                    break;
                default:
                    recallTab.setContentDescription("Recall Tab Selected");
                    recommendedTab.setContentDescription("Recommended Tab");
                    recordTab.setContentDescription("Record Tab");
            }
        }

        // First, slide to the new tab
        switchTabBarToTab(tab, transition);

        // A single transaction both shows the new child and hides the old one, so the container
        // never holds both at once.
        final FragmentTransaction fragTrans = childFragmentManager.beginTransaction();

        // Create or re-attach the fragment for the new tab
        if (tabFragments.get(tab) == null) {
            final PelvizoFragment fragment = createFragmentForTab(tab);
            fragment.setIsCurrentFragment(true);

            tabFragments.put(tab, fragment);
            fragTrans.add(getFragmentContainer(), fragment);
        } else {
            fragTrans.attach(tabFragments.get(tab));
        }

        // Detach the current fragment
        if (tabFragments.get(currentlySelectedTab) != null) {
            // Detaching destroys the old child's view but keeps the fragment in the manager, so
            // the next attach can rebuild it.
            fragTrans.detach(tabFragments.get(currentlySelectedTab));
        }

        fragTrans.setCustomAnimations(0, 0);
        fragTrans.commit();

        // Runs the transaction synchronously so the new child exists before the selection field
        // changes.
        childFragmentManager.executePendingTransactions();

        // Must come last: switchTabBarToTab and the detach above both read this field as the
        // outgoing tab.
        currentlySelectedTab = tab;
    }

    /**
     * Greys the label of the current selection, whitens the target label, then moves the selector
     * under the target. When both are the same tab, as in onViewCreated, the white color set
     * second wins, so the label ends up highlighted.
     */
    private void switchTabBarToTab(@Tab final int tab, final boolean transition) {
        // Text first
        tabs.get(currentlySelectedTab).setTextColor(
                ContextCompat.getColor(getActivity(), R.color.grey_4));
        tabs.get(tab).setTextColor(
                ContextCompat.getColor(getActivity(), R.color.white));

        // Then selector
        int xPos = 0;
        // Selector offset is tab index times tabWidth. With tabWidth 360, RECOMMENDED gives 0,
        // RECORDS 360 and RECALLS 720.
        switch (tab) {
            case Tab.RECOMMENDED:
                break;
            case Tab.RECORDS:
                xPos = tabWidth;
                break;
            case Tab.RECALLS:
                xPos = tabWidth * 2;
                break;
        }

        if (transition) {
            // The animated path moves the x property from its current value to the target over
            // ANIMATION_DURATION. The immediate path sets translationX directly with no animation.
            final ObjectAnimator transX = ObjectAnimator.ofFloat(tabSelector, "x",
                    tabSelector.getX(), xPos);
            transX.setDuration(ANIMATION_DURATION);
            transX.start();
        } else {
            tabSelector.setTranslationX(xPos);
        }
    }

    /**
     * Builds a new child for a tab; any value outside the three known tabs gets a
     * recommended-schedule child.
     */
    private PelvizoFragment createFragmentForTab(@Tab int tab) {
        switch (tab) {
            case Tab.RECOMMENDED:
                return new MaintenanceRecommendedFragmentSectionTabNew();
            case Tab.RECALLS:
                return new MaintenanceRecallsFragmentSectionTab();
            case Tab.RECORDS:
                return new MaintenanceRecordsFragmentSectionTab();
            default:
                return new MaintenanceRecommendedFragmentSectionTabNew();
        }
    }

    /**
     * Forwards results only to the child of the selected tab, without calling super. It relies on
     * setupTabs having created the map and the entry for that tab.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Pass back activity results to the child fragment
        tabFragments.get(currentlySelectedTab).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles a drawer pick by index. Each case posts its action on a new Handler bound to the
     * calling thread's looper, to run 300 ms later. Indexes outside 0 to 13 do nothing.
     */
    @Override
    public void getClickedNavigationDrawerItem(final int index) {
        switch (index) {
            // Index 0 opens the garage screen with a slide-up transition, as most cases below do.
            case 0: {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(activity, YourGarageActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            }
            // Index 1 asks the host activity for location permission, passing 0, instead of
            // opening a screen.
            case 1: {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.askForLocationPermission(0);

                    }
                }, 300);
                break;
            }
            // Index 2 opens the account screen.
            case 2: {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, YourAccountActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            }
            // Index 3 opens the company car screen.
            case 3: {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            }

            // Index 4 opens the fingerprint authentication screen.
            case 4: {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            }

            // Index 5 opens the FAQ screen; this case and the ones after it have no braces, so
            // each handler variable needs a distinct name within the switch.
            case 5:
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(activity, FAQActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            // Index 6 opens customer care and passes its home launch type as an extra.
            case 6:
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CustomerCareActivity.class);
                        intent.putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            // Index 7 opens the accident documentation screen.
            case 7:
                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;

            // Index 8 opens the connectivity services screen.
            case 8:
                final Handler handler3 = new Handler();
                handler3.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(activity, UConnectActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;


            // Indexes 9 and 10 open the same legal screen; only the boolean extra differs,
            // selecting the legal terms or the privacy content.
            case 9:
                final Handler handlerLegalTerms = new Handler();
                handlerLegalTerms.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        intent.putExtra("fragment_type_legal_info", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;
            case 10:
                final Handler handlerprivacyPolicy = new Handler();
                handlerprivacyPolicy.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        intent.putExtra("fragment_type_privacy", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;
            case 11:
                final Handler handler5 = new Handler();
                handler5.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                    }
                }, 300);
                break;
            // Index 12 signs out. A signed-in user first confirms in a dialog; a guest user is
            // sent to the landing screen at once.
            case 12:
                final Handler handlerSignOut = new Handler();
                handlerSignOut.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!pelvizoApp.getCurrentUser().isGuestUser()) {
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    R.string.SignOut_Title,
                                    R.string.SignOut_Body,
                                    R.string.SignOut_Title,
                                    R.string.App_Button_Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();

                                            // The sign-out action is recorded for analytics before
                                            // navigation leaves this screen.
                                            ArrayMap<String, String> map1 = new ArrayMap<>();
                                            map1.put("section", "sectionOptions");
                                            map1.put("subsection", "subSectionSignOut");
                                            AnalyticsUtil.adobeTrackAction(
                                                    "subsection", map1);
                                            NavigationUtil.signOutToLanding(getActivity());
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }
                }, 300);
                break;

            // Index 13 opens the environment switcher and, unlike the other screens, sets no
            // custom transition.
            case 13:

                final Handler handler13 = new Handler();
                handler13.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(intent);

                    }
                }, 300);

                break;
        }
    }

    /**
     * Actions the child tabs can request from their host, such as opening a detail page or
     * starting a service booking. The implementation is the activity tab entry fetched in
     * onViewCreated.
     */
    public interface MaintenanceHomeCallback {
        void onClickScheduleServiceFromRecordSectionTab();

        void onClickScheduleServiceFromRecommendedSectionTab();

        /**
         * Receives the recommended schedule list along with a non-null vehicle identifier.
         */
        void maintenanceDetailPage(ArrayList<MSXIMaintenanceRecommendedChart> recommendedSchedules,
                                   @NonNull String vin);

        void recallShowItem(Recall recall);

        void recallShowInformation(int recallCount);

        void scheduleShowItem(PelvizoMaintRecommendedItem scheduleItem, boolean isOwner);

        void historyShowItem(CombinedHistoryItem historyItem);

        /**
         * Takes a request code along with the history item, so the result can come back through
         * the activity result path.
         */
        void historyAddEditItem(CombinedHistoryItem historyItem, int requestCode);
    }
}
