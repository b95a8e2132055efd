/*
 * Runs the add-vehicle screen: a three-tab bar (VIN, contact info, model) sits above one shared
 * fragment container, and each tab's fragment is made on first use and kept in tabFragments.
 * Switching tabs attaches the chosen fragment and detaches the previous one, so the fragment
 * manager keeps the detached instances. onCreate builds the tab bar with a sliding underline and
 * opens the VIN tab. Guests get a not-signed-in fragment in the VIN slot and are then moved to the
 * model tab. A "where to find your VIN" screen can replace the container, and goBack checks for
 * its tag before deciding whether to leave the screen.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AddVehicleActivity extends ToolbarFragmentActivity {
    /**
     * Fragment tags for findFragmentByTag. Only goToFindVinFragment adds a fragment with
     * FindYourVinTag, so goBack treats its presence as "the help screen is showing".
     */
    private final String AddByVinTag="tag_add_by_vin";
    private final String FindYourVinTag="tag_find_your_vin";
    public static final int VIN_SCANNER_CODE = 202;
    public static final String VIN_RESULT_KEY = "vin_results_key";
    /**
     * Milliseconds, passed to ObjectAnimator.setDuration for the underline slide.
     */
    static final long ANIMATION_DURATION = 150;

    PelvizoApp pelvizoApp;
    /**
     * Maps the three visible Tab constants to their labels. NOT_SIGNED_IN never gets a label here.
     */
    ArrayMap<Integer, CustomFontTextView> tabs;
    /**
     * Holds at most one fragment per Tab key, and a null value means that tab's fragment has not
     * been made yet. For guests, the VIN and contact keys hold not-signed-in fragments.
     */
    ArrayMap<Integer, PelvizoFragment> tabFragments;
    View tabSelector;
    FragmentManager fragmentManager;
    /**
     * Holds a Tab constant. switchToTab reads it for its early return and to pick the fragment to
     * detach, then updates it only after the transaction runs.
     */
    int currentlySelectedTab;
    /**
     * One third of the screen width in pixels. It is used as the underline width and as the step
     * between tab positions.
     */
    int tabWidth;

    ArrayMap<String,? extends VehicleManagerInterface> map;

    /**
     * Nothing past the null-user check runs without a current user, so tabs, tabFragments and
     * tabWidth stay unset in that case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        fragmentManager = getSupportFragmentManager();
        if(pelvizoApp.getCurrentUser() != null) {
            map=pelvizoApp.getCurrentUser().getGarage();

            // Set to BY_VIN before switchTabBarToTab, which greys the label of this tab before
            // whitening the new one. With both set to VIN, the VIN label simply ends up white.
            currentlySelectedTab = 1;
            setToolbarDefault();

            // Example: a 1080 px wide screen gives tabWidth 360, so the underline sits at x 0, 360
            // or 720.
            tabWidth = (getResources().getDisplayMetrics().widthPixels) / 3;
            // The underline's height comes from the heavy outline width, which keeps it a thin
            // bar.
            int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.element_outline_width_heavy);

            // Inflated with no parent. setupTabs must run after the bar is inserted below, because
            // it finds the labels through the activity's own view hierarchy.
            View tabBar = getLayoutInflater().inflate(R.layout.activity_garage_vehicle_tab_layout, null);
            RelativeLayout tabBarContainer = (RelativeLayout) tabBar.findViewById(R.id.garage_tab_bar);
            tabSelector = new View(this);
            tabSelector.setBackgroundColor(ContextCompat.getColor(this, BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tabWidth, tabBarHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tabSelector.setLayoutParams(params);
            // Added after the labels and aligned to the bottom, so it is drawn as an underline
            // over them.
            tabBarContainer.addView(tabSelector);

            LinearLayout contentContainer = (LinearLayout) findViewById(R.id.activity_toolbar_fragment_content_container);
            if (contentContainer != null) {
                // Index 1 puts the tab bar right after the container's first child.
                contentContainer.addView(tabBar, 1);
            }
            setupTabs();

            //If the user is not signed in: Adds the not signed in fragment for the VIN tab and then switches to the add by model tab.
            if (pelvizoApp.getCurrentUser().isGuestUser()) {
                switchTabBarToTab(Tab.BY_VIN, false);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Removes any fragments the manager restored into the container. tabFragments
                // starts empty here and would not track them, so they would otherwise stack under
                // the new one.
                for (Fragment restored : fragmentManager.getFragments()) {
                    if (restored != null && restored.getId() == R.id.activity_toolbar_fragment_fragment_container) {
                        transaction.remove(restored);
                    }
                }
                // The guest's VIN slot gets a not-signed-in fragment with no arguments. Later
                // visits to the VIN tab reattach this same instance.
                PelvizoFragment newFragment = createFragmentForTab(Tab.NOT_SIGNED_IN);
                tabFragments.put(Tab.BY_VIN,newFragment);
                newFragment.setIsCurrentFragment(true);
                transaction.add(R.id.activity_toolbar_fragment_fragment_container, newFragment);
                transaction.setCustomAnimations(0,0);

                // executePendingTransactions makes the add happen now, so the fragment is in place
                // before switchToTab detaches it.
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();

                // currentlySelectedTab is still BY_VIN, so this passes the early return, adds the
                // model fragment and detaches the VIN slot.
                switchToTab(Tab.BY_MODEL,false);
            }
            //If the user is signed in: Creates and switches to the add by VIN tab.
            else {
                switchTabBarToTab(Tab.BY_VIN, false);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                for (Fragment restored : fragmentManager.getFragments()) {
                    if (restored != null && restored.getId() == R.id.activity_toolbar_fragment_fragment_container) {
                        transaction.remove(restored);
                    }
                }
                PelvizoFragment newFragment = createFragmentForTab(Tab.BY_VIN);
                tabFragments.put(Tab.BY_VIN,newFragment);
                newFragment.setIsCurrentFragment(true);
                transaction.add(R.id.activity_toolbar_fragment_fragment_container, newFragment);
                transaction.setCustomAnimations(0,0);

                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * An int typedef with source retention, used to annotate tab parameters. Values 1–3 are
     * visible tabs, while 4 only selects a fragment type in createFragmentForTab.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Tab{
        int BY_VIN = 1;
        int BY_CONTACT_INFO = 2;
        int BY_MODEL = 3;
        int NOT_SIGNED_IN = 4;
    }

    @Override
    public void goBack() {
        Fragment currentFragment=fragmentManager.findFragmentByTag(FindYourVinTag);
        if(currentFragment!=null)
        {
            // Back from the help screen returns to the VIN tab instead of leaving the activity.
            goToAddAVehicleDefault();
        }
        else {
            UserManagerInterface userManagerInterface = PelvizoApp.getInstance().getCurrentUser();

            // With no user or an empty garage, leaving is confirmed by a dialog. "No" just
            // dismisses it, and "Continue" signs out to the landing screen.
            if (userManagerInterface == null || userManagerInterface.getGarage() == null || userManagerInterface.getGarage().isEmpty()) {
                AlertDialogUtil.showDefaultDialog(AddVehicleActivity.this,
                        R.string.AddVehicle_Header_Title,
                        R.string.AddVehicle_Cancel_EmptyGarage,
                        R.string.App_Button_No,
                        R.string.App_Button_Continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                NavigationUtil.signOutToLanding(AddVehicleActivity.this);
                            }
                        });
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                // Together with SINGLE_TOP, an existing MainActivity on the stack is brought
                // forward and the activities above it are cleared, instead of stacking a new
                // instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Clears activities on the stack
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                // Called right after finish so the exit uses the left-to-right slide.
                overridePendingTransition(R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onReceiveGarageChangeEvent(boolean isGarageChanged){
        // Keeps map in step with the garage whenever a garage change event arrives.
        map=PelvizoApp.getInstance().getCurrentUser().getGarage();
    }

    /**
     * Wired to the toolbar's close icon, so closing behaves the same as the back key.
     */
    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    private void setToolbarDefault(){
        setToolbarTitle(getString(R.string.AddVehicle_Header_Title), getString(R.string.AddVehicle_Header_Title_Heading), true);
        showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_close),
                ContextCompat.getDrawable(this, R.drawable.icon_close_white), backButtonListener);
    }

    /**
     * Instantiates the tab fragment ArrayMap, and adds tabs to it, as well as setting their OnClickListeners
     */
    private void setupTabs() {
        // Initially sets up the back end ArrayMap keys
        if (tabs == null || tabFragments == null) {
            // The maps are only made when missing, but the three labels and their listeners are
            // put again on every call.
            tabs = new ArrayMap<>();
            tabFragments = new ArrayMap<>();
        }

        tabs.put(Tab.BY_VIN, (CustomFontTextView) findViewById(R.id.garage_add_vin_tab));
        tabs.put(Tab.BY_CONTACT_INFO, (CustomFontTextView) findViewById(R.id.garage_add_contact_tab));
        tabs.put(Tab.BY_MODEL, (CustomFontTextView) findViewById(R.id.garage_add_model_tab));

        tabs.get(Tab.BY_VIN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the tab already selected do nothing. switchToTab makes the same check.
                if (currentlySelectedTab != Tab.BY_VIN) {
                    switchToTab(Tab.BY_VIN, true);
                }
            }
        });

        tabs.get(Tab.BY_CONTACT_INFO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlySelectedTab != Tab.BY_CONTACT_INFO) {
                    switchToTab(Tab.BY_CONTACT_INFO, true);
                }
            }
        });

        tabs.get(Tab.BY_MODEL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlySelectedTab != Tab.BY_MODEL) {
                    switchToTab(Tab.BY_MODEL, true);
                }
            }
        });
    }

    /**
     * The new tab's fragment is added or attached, and the old one is detached, in one
     * transaction. Example: the first move from VIN to MODEL adds the model fragment, detaches the
     * VIN fragment and sets currentlySelectedTab to 3. A later return to VIN attaches the kept VIN
     * instance.
     */
    public void switchToTab(@Tab int tab, boolean animate) {
        if (currentlySelectedTab == tab) {
            return;
        }
        switchTabBarToTab(tab, animate);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // If we are a guest user, create the NotSignedIn tab view and add it.
        // Unless, we are selecting the BY_MODEL tab.
        if (pelvizoApp.getCurrentUser().isGuestUser() && tab != Tab.BY_MODEL) {
            if (tabFragments.get(tab) == null) {
                PelvizoFragment notSignedInFragment = createFragmentForTab(Tab.NOT_SIGNED_IN);
                notSignedInFragment.setIsCurrentFragment(true);

                Bundle args = new Bundle();
                // Only BY_VIN and BY_CONTACT_INFO reach this switch, since BY_MODEL is excluded
                // above.
                switch (tab) {
                    case Tab.BY_VIN:
                        args.putString("not_signed_in_title_key",
                                getString(R.string.AddVehicle_Vin_Guest_Title));
                        args.putString("not_signed_in_body_key",
                                getString(R.string.AddVehicle_Vin_Guest_Body));
                        break;
                    case Tab.BY_CONTACT_INFO:
                        args.putString("not_signed_in_title_key",
                                getString(R.string.AddVehicle_Contact_Guest_Title));
                        args.putString("not_signed_in_body_key",
                                getString(R.string.AddVehicle_Contact_Guest_Body));
                        break;
                }
                notSignedInFragment.setArguments(args);

                tabFragments.put(tab, notSignedInFragment);
                transaction.add(R.id.activity_toolbar_fragment_fragment_container, notSignedInFragment);
            } else {
                transaction.attach(tabFragments.get(tab));
            }
        } else {
            //  If the fragment for this tab has not yet been created...
            if (tabFragments.get(tab) == null) {
                PelvizoFragment newFragment = createFragmentForTab(tab);
                newFragment.setIsCurrentFragment(true);
                tabFragments.put(tab, newFragment);
                transaction.add(R.id.activity_toolbar_fragment_fragment_container, newFragment);
            } else {
                transaction.attach(tabFragments.get(tab));
            }
        }
        // The old tab may have no fragment yet. The detach happens before currentlySelectedTab is
        // updated, so it targets the previous tab.
        if(tabFragments.get(currentlySelectedTab) != null) {
            transaction.detach(tabFragments.get(currentlySelectedTab));
        }
        transaction.setCustomAnimations(0,0);

        transaction.commit();
        // Makes the swap synchronous, so the fragments are in their new states when this method
        // returns.
        fragmentManager.executePendingTransactions();
        currentlySelectedTab = tab;
    }

    /**
     * Shows the tab bar again and puts the VIN slot fragment back into the container under
     * AddByVinTag. currentlySelectedTab is left as it was.
     */
    public void goToAddAVehicleDefault() {
        View view = findViewById(R.id.garage_tab_bar);
        view.setVisibility(View.VISIBLE);

        setToolbarDefault();
        PelvizoFragment fragment=tabFragments.get(Tab.BY_VIN);
        fragmentManager.beginTransaction().replace(R.id.activity_toolbar_fragment_fragment_container, fragment, AddByVinTag).commit();
    }

    public void goToFindVinFragment() {
        View view = findViewById(R.id.garage_tab_bar);
        // Hides the tab bar so the help screen has the area to itself. Its tag is what goBack
        // looks for.
        view.setVisibility(View.GONE);

        fragmentManager.beginTransaction().replace(R.id.activity_toolbar_fragment_fragment_container, new AddVehicleFragmentWhereToFindVin(),FindYourVinTag).commit();
    }

    /**
     * Recolours the labels and moves the underline to the tab's slot. NOT_SIGNED_IN has no label
     * or slot, so it returns early.
     */
    private void switchTabBarToTab(int tab, boolean animate) {
        if (tab == Tab.NOT_SIGNED_IN) {
            return;
        }
        tabs.get(currentlySelectedTab).setTextColor(ContextCompat.getColor(this, R.color.grey_4));
        tabs.get(tab).setTextColor(ContextCompat.getColor(this, R.color.white));

        int selectedTabPosition = 0;
        switch (tab) {
            case Tab.BY_VIN:
                break;
            case Tab.BY_CONTACT_INFO:
                selectedTabPosition = tabWidth;
                break;
            case Tab.BY_MODEL:
                selectedTabPosition = tabWidth * 2;
                break;
        }
        if (animate) {
            // The animated path animates the view's x property from its current position. The
            // other path sets translationX directly.
            ObjectAnimator animator = ObjectAnimator.ofFloat(tabSelector,"x", tabSelector.getX(), selectedTabPosition);
            animator.setDuration(ANIMATION_DURATION);
            animator.start();
        } else {
            tabSelector.setTranslationX(selectedTabPosition);
        }
    }

    /**
     * Maps a Tab constant to a new fragment of the matching class. Any other value falls through
     * to a VIN fragment.
     */
    private PelvizoFragment createFragmentForTab(@Tab int tab) {
        switch (tab) {
            case Tab.BY_VIN:
                return new AddVehicleFragmentEnterAVin();
            case Tab.BY_CONTACT_INFO:
                return new AddVehicleFragmentUpdateContactInfo();
            case Tab.BY_MODEL:
                return new AddVehicleFragmentEnterAModel();
            case Tab.NOT_SIGNED_IN:
                return new AddVehicleFragmentNotSignedIn();
        }
        return new AddVehicleFragmentEnterAVin();
    }
}
