/*
 * Offers home screen that sends an analytics event for the offers section when its view is
 * created, then sets up the host toolbar with a title and a hamburger icon and no back button. As
 * the host's navigation drawer listener, getClickedNavigationDrawerItem maps drawer indices 0 to
 * 13 to actions. Each action is posted 300 ms later on a new Handler, and most of them start an
 * activity with a slide-up transition. onCreate captures the app singleton, and the sign-out
 * action uses it when it runs, so onCreate must run before drawer clicks are handled.
 */
package com.pelvizo.companion.features.offers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.NavigationUtil;

/**
 *  Offers home screen.
 */
public class OffersFragmentHome extends MainActivityFragment implements View.OnClickListener, MainActivity.NavigationDrawerListener {

    /**
     * App singleton set in onCreate; the sign-out runnable calls it to read the user at the moment
     * it runs.
     */
    PelvizoApp pelvizoApp;
    /**
     * Snapshot of the user taken once in onCreate; it does not change if the signed-in user
     * changes later.
     */
    UserManagerInterface currentUser;

    /**
     * The user is read once here. The sign-out branch reads pelvizoApp.getCurrentUser() again when
     * it runs, so it does not depend on this field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        this.currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The payload is built and sent inside onCreateView, so the event fires each time the view
        // is recreated, not just once per fragment instance.
        final ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionOffers");
        data.put("subsection", "subSectionOffers");

        // The event name "subsection" is paired with section "sectionOffers" and subsection
        // "subSectionOffers"; the sign-out path below sends the same event name with different
        // values.
        AnalyticsUtil.adobeTrackAction("subsection", data);

        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // attaching it here as well would add it to the container twice.
        return inflater.inflate(R.layout.fragment_offers_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar setup happens after super.onViewCreated through the inherited callback; the back
        // button is hidden, so no label or click listener is passed.
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.your_pelvizo_offer), getString(R.string.your_pelvizo_offer_heading), true);
        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.hamburger_icon), null);

    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshData runs on every resume, including the first display and each return from an
        // activity started from the drawer.
        refreshData();
    }

    private void refreshData() {
        PelvizoApp.getInstance().getCurrentBrand();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

        }
    }

    @Override
    public void getClickedNavigationDrawerItem(int i) {
        // Each case posts its work 300 ms later on a Handler tied to the calling thread's looper,
        // so this method returns at once and the action runs on that thread later. An index
        // outside 0 to 13 matches no case and does nothing.
        switch (i) {
            case 0:     //Your Garage
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // overridePendingTransition has to follow startActivity directly to apply
                        // to that launch; here it slides the new screen up while the current one
                        // stays in place.
                        Intent yourGarageIntent = new Intent(activity, YourGarageActivity.class);
                        startActivity(yourGarageIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 1:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Index 1 starts no activity itself; it asks the host activity for
                        // location permission with argument 0.
                        activity.askForLocationPermission(0);
                    }
                },300L);
                break;
            case 2:     //Your Account
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent yourAccountIntent = new Intent(activity, YourAccountActivity.class);
                        startActivity(yourAccountIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 3:     //Company cars
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent companyCarIntent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(companyCarIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 4:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Index 4 opens FingerprintAuthenticationActivity, even though the local
                        // variable is named optionsIntent.
                        Intent optionsIntent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(optionsIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 5:     //FAQ
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent faqIntent = new Intent(activity, FAQActivity.class);
                        startActivity(faqIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 6:     //Customer Care
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent customerCareIntent = new Intent(activity, CustomerCareActivity.class);
                        // Only this drawer action adds a launch-type extra, set to
                        // CustomerCareActivity.LAUNCH_TYPE_HOME.
                        customerCareIntent.putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME);
                        startActivity(customerCareIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 7:   //Accidents
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent docIntent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(docIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 8:     //Manage Uconnect
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent documentActivity = new Intent(activity, UConnectActivity.class);
                        startActivity(documentActivity);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 9:     //Legal info
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent legalIntent = new Intent(activity, LegalInfoActivity.class);
                        // Indices 9 and 10 both open LegalInfoActivity and differ only in which
                        // boolean extra is set to true: "fragment_type_legal_info" here,
                        // "fragment_type_privacy" for index 10.
                        legalIntent.putExtra("fragment_type_legal_info", true);
                        startActivity(legalIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 10:    //Privacy Policy
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent legalIntent = new Intent(activity, LegalInfoActivity.class);
                        legalIntent.putExtra("fragment_type_privacy", true);
                        startActivity(legalIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                },300L);
                break;
            case 11:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                },300L);
                break;
            case 12:    //Sign Out
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Non-guest users get a confirmation dialog before they are signed out;
                        // guest users go straight to the landing flow in the else branch.
                        if (!pelvizoApp.getCurrentUser().isGuestUser()) {
                            // The SignOut_Title string is used for both the dialog title and the
                            // positive button label.
                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.SignOut_Title, R.string.SignOut_Body, R.string.SignOut_Title, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed first. The sign-out event is logged
                                    // before signOutToLanding navigates away, so the event is sent
                                    // while this fragment's activity is still in use.
                                    dialog.dismiss();
                                    final ArrayMap<String, String> data = new ArrayMap<>();
                                    data.put("section", "sectionOptions");
                                    data.put("subsection", "subSectionSignOut");

                                    AnalyticsUtil.adobeTrackAction("subsection", data);

                                    NavigationUtil.signOutToLanding(getActivity());
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only dismisses the dialog, and the user stays signed
                                    // in.
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }
                },300L);
                break;
            case 13:     //Environment changer
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the other cases, this one uses getActivity() and sets no custom
                        // transition, so the default animation applies.
                        Intent documentActivity = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(documentActivity);
                    }
                },300L);
                break;
        }
    }
}
