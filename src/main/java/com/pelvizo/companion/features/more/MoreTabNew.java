/*
 * Routes navigation for the More tab. The home menu fragment and the pages it opens report clicks
 * through the callback interfaces this class implements. Most callbacks push a fragment onto the
 * tab's stack, pop back, or start a separate activity with Intent extras. Deep links arrive
 * through the two goToPage overloads, which first reset the stack to the home page and flush that
 * pop before pushing the target. Three screens need location, so they first issue a permission
 * request and are only built later in onRequestPermissionResult, chosen by request code. The
 * fields editReportTime and searchForDealer carry a choice from the click that asked for
 * permission to that later result, and both are reset once used.
 */
package com.pelvizo.companion.features.more;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragment;
import com.pelvizo.companion.features.dashboard.oss.OssSearchDealerFragment;
import com.pelvizo.companion.features.dashboard.oss.OssSelectDealerFragment;
import com.pelvizo.companion.features.dashboard.oss.OssTabManagerNew;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentCreateEditReport;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentListReports;
import com.pelvizo.companion.features.more.account.MoreFragmentAccountTabs;
import com.pelvizo.companion.features.more.account.UpdateAccountInformationBaseFragment;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarContact;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarGlassReplacement;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarHome;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarScheduleService;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarTireRepair;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompayCarAccidentReporting;
import com.pelvizo.companion.features.more.customercare.MoreFragmentContactCustomerCare;
import com.pelvizo.companion.features.more.customercare.MoreFragmentCustomerCare;
import com.pelvizo.companion.features.more.dealer.CollisionShopFragment;
import com.pelvizo.companion.features.more.dealer.MoreFragmentDealer;
import com.pelvizo.companion.features.more.faqs.MoreFragmentFAQ;
import com.pelvizo.companion.features.more.fingerprint.MoreFragmentFingerprintAuth;
import com.pelvizo.companion.features.more.garage.MoreFragmentGarage;
import com.pelvizo.companion.features.more.garage.vehicle.edit.MoreFragmentEditVehicle;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalContainer;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalInfo;
import com.pelvizo.companion.features.more.pickuup_dropoff.PickUpDropOffFragment;
import com.pelvizo.companion.features.more.uconnect.MoreFragmentUConnect;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;

import java.util.ArrayList;

/**
 * Implements the callback interfaces of the fragments it hosts, so each child screen reports its
 * clicks and back presses to this one object, which then decides the next page. The base class
 * gets the home page from createHomeFragment and reads the home tag and deque key through the
 * overrides below.
 */
public class MoreTabNew extends OssTabManagerNew implements OssLocationSearchFragment.OssLocationSearchCallback, OssSearchDealerFragment.DealerCallback,OssSelectDealerFragment.Callback, MoreFragmentHomeNew.MenuCallback, MoreFragmentAccidentCreateEditReport.CreateReportCallback,
        MoreFragmentAccidentListReports.EditReportCallback, UpdateAccountInformationBaseFragment.Callback, MoreFragmentCompanyCarHome.Callback, MoreFragmentCompanyCarScheduleService.Callback,
        MoreFragmentCompayCarAccidentReporting.Callback, MoreFragmentContactCustomerCare.Callback, MoreFragmentCustomerCare.Callback, MoreFragmentDealer.DealerCallback, MoreFragmentGarage.Callback, MoreFragmentEditVehicle.Callback, MoreFragmentLegalInfo.Callback, PickUpDropOffFragment.PickUpDropOffCallback {
    /**
     * Tags passed to goForwardToPage and matched by the goToPage switches. createReportOnGoBack
     * also compares fragment tags with TAG_FRAGMENT_AA_LIST, so the tag used when a page is pushed
     * is how that page is found later.
     */
    public static final String TAG_FRAGMENT_HOME =                                  "tag_fragment_more_home";

    public static final String TAG_FRAGMENT_AA_LIST =                               "tag_fragment_more_aa_list";
    public static final String TAG_FRAGMENT_AA_CREATE =                             "tag_fragment_more_aa_create";
    public static final String TAG_FRAGMENT_DEALER =                                "tag_fragment_more_dealer";
    public static final String TAG_FRAGMENT_DEALER_SEARCH =                         "tag_fragment_more_dealer_search";
    public static final String TAG_FRAGMENT_GARAGE =                                "tag_fragment_garage";
    public static final String TAG_EDIT_VEHICLE =                                   "tag_fragment_edit_vehicle";
    public static final String TAG_FRAGMENT_COMPANY_CAR =                           "tag_fragment_company_car";
    public static final String TAG_FRAGMENT_ADD_VEHICLE =                           "tag_fragment_add_vehicle";
    public static final String TAG_FRAGMENT_CUSTOMERCARE =                          "tag_fragment_customercare";
    public static final String TAG_FRAGMENT_CUSTOMERCARE_FORM =                     "tag_fragment_customercare_form";
    public static final String TAG_FRAGMENT_LEGALINFO =                             "tag_fragment_legalinfo";
    public static final String TAG_FRAGMENT_LEGALINFO_ABOUT =                       "tag_fragment_legalinfo_terms";
    public static final String TAG_FRAGMENT_LEGALINFO_TERMS =                       "tag_fragment_legalinfo_terms";
    public static final String TAG_FRAGMENT_LEGALINFO_PRIVACY =                     "tag_fragment_legalinfo_terms";
    public static final String TAG_FRAGMENT_ACCOUNT =                               "tag_fragment_account";
    public static final String TAG_UCONNECT_MORE_FRAGMENT =                         "tag_fragment_uconnect_from_moremenu";
    public static final String TAG_FRAGMENT_COMPANY_CAR_SCHEDULE_SERVICE=           "tag_fragment_company_car_schedule_service";
    public static final String TAG_FRAGMENT_COMPANY_CAR_ACCIDENT_REPORTING =        "tag_fragment_company_car_accident_reporting";
    public static final String TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR =               "tag_fragment_company_car_tire_repair";
    public static final String TAG_FRAGMENT_COMPANY_CAR_GLASS_REPAIR =              "tag_fragment_company_car_glass_repair";
    public static final String TAG_FRAGMENT_COMPANY_CAR_CONTACT =                   "tag_fragment_company_car_contact";
    public static final String TAG_FRAGMENT_FINGERPRINT_AUTH =                      "tag_fragment_fingerprint_auth";
    public static final String TAG_FRAGMENT_FAQ =                                   "tag_fragment_faq";
    public static final String TAG_OPEN_CERTIFIED_SHOP =                            "tag_open_certified_shop";
    public static final String TAG_OPEN_DEALER_SEARCH_SCREEN =                      "tag_open_dealer_search";

    private static final String TAG_FRAGMENT_NEW_OSS =                              "tag_fragment_oss";
    public static final String TAG_OSS_MAKE_APPOINTMENT =                           "tag_oss_make_appointment";
    public static final String  TAG_OSS_OPEN_SELECT_DEALER ="tag_oss_open_select_dealer";
    public static final String TAG_OSS_EDIT_APPOINTMENT =                           "tag_oss_edit_appointment";

    private static final String TAG_FRAGMENT_OSS_SEARCH_DEALER =                    "tag_fragment_oss_search_dealer";
    public static final String TAG_OPEN_PICKUP_DROPOFF =                            "tag_open_pickup_dropoff";
    public static final String KEY_FRAGMENT_DEQUE =                                 "key_fragment_deque_more";
    
    /**
     * Request codes handed to PermissionsManager. onRequestPermissionResult switches on them to
     * pick the screen to open, so the three values must stay distinct. Any other code reaches the
     * empty default case and opens nothing.
     */
    public static final int REQUEST_PERMISSION_AA_CREATE_LOCATION =                 1;
    public static final int REQUEST_PERMISSION_DEALER_LOCATION =                    2;
    public static final int REQUEST_PERMISSION_COLLISION_SHOP_LOCATION =            3;

    /**
     * Read once, when the object is built. Field initializers run after super(act) returns, so
     * pelvizoApp must already be usable at that point. goToPage with args calls getCurrentUser()
     * again instead of using this field.
     */
    private UserManagerInterface userManager =                                         pelvizoApp.getCurrentUser();

    /**
     * Holds the date in milliseconds of the accident report chosen for editing, or 0 for a new
     * report. editReportOnClickReport sets it before the permission request, and
     * onRequestPermissionResult reads it once and clears it. For example, a report dated 1500 ms
     * puts 1500 under arg_existing_report_date, and the next add-report click then opens an empty
     * editor.
     */
    long editReportTime;

    @Override
    public Object getTab() {
        return 6;
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    /**
     * Says whether the dealer screen should start searching as soon as it opens. The dealer-search
     * deep link and openFindDealer set it just before the location request.
     * onRequestPermissionResult copies it into the dealer screen's arguments and then resets it,
     * so a plain menu click afterwards opens the screen without a search.
     */
    private boolean searchForDealer = false;
    public MoreTabNew(final ToolbarFragmentActivity act) {
        super(act);
    }

    /**
     * Builds a new home menu page on each call; that page reports its menu clicks back here
     * through MenuCallback.
     */
    public PelvizoFragment createHomeFragment() {
        return new MoreFragmentHomeNew();
    }

    @Override
    public void goToPage(String page, Bundle args) {
        // A null bundle is handed to the one-argument overload, so the cases below can read args
        // without checks. Pages that need args, such as TAG_EDIT_VEHICLE, only log in that
        // overload.
        if (args == null) {
            goToPage(page);
            return;
        }

        // Pops to the home page and runs that pop at once, so the pushes below sit directly on top
        // of home and not on whatever page was open. Without executePendingTransactions the pop
        // could run after the new push.
        goBackToHome(false);
        fragmentManager.executePendingTransactions();

        switch (page) {
            case TAG_EDIT_VEHICLE:
                // The key must match the one onGarageEditVehicle writes. Without it nothing is
                // pushed and the tab stays on home.
                if (!args.containsKey("vin_key")) {
                    log("must provide a bundle with vin using MoreFragmentEditVehicle.VIN_KEY");
                    break;
                }
                // The garage is pushed and committed first, so going back from the editor lands on
                // the garage and not on home.
                goForwardToPage(new MoreFragmentGarage(), TAG_FRAGMENT_GARAGE, true, 0, 0);
                fragmentManager.executePendingTransactions();
                PelvizoFragment fragment = new MoreFragmentEditVehicle();
                fragment.setArguments(args);
                goForwardToPage(fragment, TAG_EDIT_VEHICLE, true);
                break;
            case TAG_OPEN_CERTIFIED_SHOP:
                // Opened in a separate activity with the caller's extras forwarded. fragment_type
                // 5 is the same value used for the collision shop screen in
                // onRequestPermissionResult.
                activity.startActivity(new Intent(activity, YourDealerActivity.class).putExtras(args).putExtra("fragment_type", 5));
                break;
            case TAG_FRAGMENT_CUSTOMERCARE_FORM:
                // The form's page casts its host to the customer care activity, which hosts it.
                activity.startActivity(new Intent(activity, CustomerCareActivity.class).putExtras(args).putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_FEEDBACK_FORM));
                break;
            case TAG_OSS_MAKE_APPOINTMENT:
                // Passes the appointment string from args, together with the user's preferred
                // dealer read fresh from the app, to the inherited three-argument scheduleOSS.
                scheduleOSS(args.getString("key_appointment_info"), TAG_FRAGMENT_HOME, pelvizoApp.getCurrentUser().getPreferredDealer());
                break;
            case TAG_OSS_EDIT_APPOINTMENT:
                // Reads the same args key as the make-appointment case, but goes through the
                // inherited edit entry point and passes no dealer.
                openVehicleContactInfoForEditAppointment(args.getString("key_appointment_info"), TAG_FRAGMENT_HOME);
                break;
            default:
                log("no support for going to page " + page);
                break;
        }
    }

    /**
     * Deep-link entry without arguments. Like the other overload, it first resets to home and
     * flushes the pop, then dispatches to the same handlers a menu click would use.
     */
    public void goToPage(String page) {
        goBackToHome(false);
        fragmentManager.executePendingTransactions();

        switch (page) {
            case TAG_FRAGMENT_GARAGE:
                onClickMenuGarage();
                break;
            case TAG_EDIT_VEHICLE:
                log("going to edit vehicle page requires bundle with vehicle VIN");
                break;
            case TAG_FRAGMENT_DEALER:
                onClickMenuDealer();
                break;
            case TAG_FRAGMENT_AA_LIST:
                onClickMenuAccident();
                break;
            case TAG_FRAGMENT_DEALER_SEARCH:
                // Set before the permission request, so the dealer screen built in
                // onRequestPermissionResult starts a search as soon as it opens.
                searchForDealer = true;
                onClickMenuDealer();
                break;
            case TAG_OSS_MAKE_APPOINTMENT:
                onClickMenuDealer();
                scheduleOSS();
                break;
            case TAG_FRAGMENT_ADD_VEHICLE:
                // The garage goes on the stack and is committed first, and the add-vehicle flow is
                // started from NavigationUtil on top of it.
                goForwardToPage(new MoreFragmentGarage(), TAG_FRAGMENT_GARAGE, true, 0, 0);
                fragmentManager.executePendingTransactions();
                NavigationUtil.goToAddVehicle(activity);
                break;
            case TAG_FRAGMENT_COMPANY_CAR:
                onClickMenuCompanyCar();
                break;
            // These two handlers post their push to run later, so by the time it runs, the reset
            // to home done above has already been flushed.
            case TAG_OSS_OPEN_SELECT_DEALER:
                onClickNewScheduleService();
                break;
            case TAG_OPEN_PICKUP_DROPOFF:
                onClickPickUpDropOffCard();
                break;
            case TAG_OPEN_DEALER_SEARCH_SCREEN:
                // Opens the dealer search directly, without a permission request, and reports
                // location permission as not granted.
                onClickFindAnotherDealer(false);
                break;

            default:
                log("no support for going to page " + page);
                break;
        }
    }

    /* Dealer Callback */

    public void dealerOnGoBack() {
        // Returns all the way to the home page instead of one step back.
        goBackToHome(Boolean.FALSE, 0, 0);
    }

    /* Menu callback  */

    public void onClickMenuGarage() {
        // Pushes a new garage page on each call; the garage comes back through onGarageEditVehicle
        // and onGarageGoBack.
        goForwardToPage(new MoreFragmentGarage(), TAG_FRAGMENT_GARAGE, true);
    }

    public void onClickMenuDealer() {
    	// Does not open the dealer page itself. The result under
    	// REQUEST_PERMISSION_DEALER_LOCATION builds it, using whatever searchForDealer holds at
    	// that moment.
    	PermissionsManager.getPermission(activity, REQUEST_PERMISSION_DEALER_LOCATION, R.string.FindADealer_Header_Title, R.string.App_Permission_Location_Body,
    			new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }
    
    public void onClickMenuCustomerCare() {
        activity.startActivity(new Intent(activity, CustomerCareActivity.class).putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME));
    }

    public void onClickMenuAccident() {
    	// With no saved reports (a null or empty list) the list page would be blank, so the user
    	// goes straight to the editor through its permission request. Otherwise the list page is
    	// pushed.
    	ArrayList<AccidentReport> savedAccidentReports =       userManager.getAccidentReports();
        if (savedAccidentReports == null || savedAccidentReports.isEmpty())
            goToCreateEditReport();
        else
            goForwardToPage(new MoreFragmentAccidentListReports(), TAG_FRAGMENT_AA_LIST, Boolean.FALSE);
    }
    
    public void onClickMenuLegal() {
        // The legal entries open the same activity and differ only in which boolean extra is set.
        activity.startActivity(new Intent(activity, LegalInfoActivity.class).putExtra("fragment_type_legal_info", true));
    }

    public void onClickMenuPrivacyPolicy() {
        activity.startActivity(new Intent(activity, LegalInfoActivity.class).putExtra("fragment_type_privacy", true));
    }


    public void onClickMenuUconnect() {
        activity.startActivity(new Intent(activity, UConnectActivity.class));
    }

    public void onClickMenuAccount() {
        goForwardToPage(new MoreFragmentAccountTabs(), TAG_FRAGMENT_ACCOUNT, Boolean.FALSE);
    }
    public void onClickMenuCompanyCar() {
        activity.startActivity(new Intent(activity, CompanyCarActivity.class));
    }

    public void onClickFAQ() {
        activity.startActivity(new Intent(activity, FAQActivity.class));
    }

    public void onClickFingerprint() {
        goForwardToPage(new MoreFragmentFingerprintAuth(), TAG_FRAGMENT_FINGERPRINT_AUTH, Boolean.FALSE);
    }


    /* Garage Callback */

    @Override
    public void onGarageGoBack() {
        goBack(Boolean.FALSE);
    }

    @Override
    public void onEditVehicleGoBack(boolean backToGarage) {
        if (backToGarage)
            goBack(Boolean.FALSE);
        else
            goBack(Boolean.FALSE, 0, 0);
    }

    @Override
    public void onLegalInfoAboutClicked() {
        // Builds a legal container page whose args hold a content type and a JSON asset path.
        // onLegalInfoTermsClicked does the same with the terms type and the terms file.
        MoreFragmentLegalContainer legalInfoFragment = new MoreFragmentLegalContainer();
        Bundle args = new Bundle();
        args.putInt(MoreFragmentLegalContainer.ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.ABOUT);
        args.putString("legal_container_arg_json_file", "json/about.json");
        legalInfoFragment.setArguments(args);
        goForwardToPage(legalInfoFragment, TAG_FRAGMENT_LEGALINFO_TERMS,Boolean.FALSE);
    }

    @Override
    public void onLegalInfoTermsClicked() {
        MoreFragmentLegalContainer legalInfoFragment = new MoreFragmentLegalContainer();
        Bundle args = new Bundle();
        args.putInt(MoreFragmentLegalContainer.ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.TERMS);
        args.putString("legal_container_arg_json_file", "json/terms_of_use.json");
        legalInfoFragment.setArguments(args);
        goForwardToPage(legalInfoFragment, TAG_FRAGMENT_LEGALINFO_TERMS,Boolean.FALSE);
    }

    @Override
    public void onGarageEditVehicle(String vin) {
        // Writes the VIN under vin_key, the key that goToPage checks before it pushes the editor.
        PelvizoFragment fragment = new MoreFragmentEditVehicle();
        Bundle args = new Bundle();
        args.putString("vin_key", vin);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_EDIT_VEHICLE, Boolean.TRUE);
    }

    /* Accident Report Callback */
    
    public void createReportOnGoBack () {
    	// Chooses the back target from the saved reports at the moment of the back press. With
    	// none saved, it takes one step back. Otherwise it scans the tab's fragments for a list
    	// page. If one is found, goBack is used; if not, switchToPage replaces the editor with a
    	// new list page. For example, saving the first report from an empty state leaves home and
    	// then the editor, no list is found, and the editor is swapped for the list.
    	ArrayList<AccidentReport> savedAccidentReports = userManager.getAccidentReports();
        if (savedAccidentReports == null || savedAccidentReports.isEmpty())
            goBack(Boolean.FALSE);
        else {
        	boolean listReportFragmentFound = false;
        	
        	for (PelvizoFragment fragment : fragments) {
        		if (fragment.getTag().equals(TAG_FRAGMENT_AA_LIST)) {
        			listReportFragmentFound = true;
        			break;
        		}
        	}

        	if (listReportFragmentFound) goBack(Boolean.FALSE);
        	else switchToPage(new MoreFragmentAccidentListReports(), TAG_FRAGMENT_AA_LIST, Boolean.FALSE);
        }
    }
    
    public void createReportOnClickRepairShop() {
    	// Like the editor and dealer entries, this screen opens only from
    	// onRequestPermissionResult, here under REQUEST_PERMISSION_COLLISION_SHOP_LOCATION.
    	PermissionsManager.getPermission(activity, REQUEST_PERMISSION_COLLISION_SHOP_LOCATION, R.string.FindACollisionShop_Header_Title, R.string.App_Permission_Location_Body,
    			new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }
    
    /* List edit report Callback*/
    
    public void editReportOnClickReport (AccidentReport report) {
    	// Stores the report's date before the permission request, because the editor is built
    	// later in onRequestPermissionResult and receives the date there as
    	// arg_existing_report_date.
    	editReportTime = report.getDate().getTime();
        goToCreateEditReport();
    }


    @Override
    public void editReportOnAddReport() {
        // Opens a blank editor as long as editReportTime is 0, which holds because the result
        // handler clears it each time it uses it.
        goToCreateEditReport();

    }

    /* Edit report */
    
    private void goToCreateEditReport () {
    	// Shared by the menu entry and by the list's open-report and add-report actions. The
    	// editor page itself is pushed in onRequestPermissionResult.
    	PermissionsManager.getPermission(activity, REQUEST_PERMISSION_AA_CREATE_LOCATION, R.string.AccidentEditor_Header_Title, R.string.App_Permission_Location_Body,
    			new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result can arrive while the activity is closing. In that case no page is pushed, and
        // editReportTime and searchForDealer keep their values.
        if (activity.isFinishing())
            return;

        switch (requestCode) {
            // The editor opens whatever the grant outcome is; grantResults is not read for this
            // request code.
            case REQUEST_PERMISSION_AA_CREATE_LOCATION:
                Bundle args = new Bundle();
                // 0 means a new report. A non-zero time is passed once and then cleared, so it
                // cannot carry into a later create.
                if (editReportTime != 0) {
                    args.putLong("arg_existing_report_date", editReportTime);
                    editReportTime = 0;
                }
                PelvizoFragment frag = new MoreFragmentAccidentCreateEditReport();
                frag.setArguments(args);
                goForwardToPage(frag, TAG_FRAGMENT_AA_CREATE, Boolean.TRUE);
                break;

            case REQUEST_PERMISSION_DEALER_LOCATION:
                Bundle searchDealerBundle = new Bundle();
                // An empty grantResults array, which Android returns when the request is
                // cancelled, counts as not granted. Only the first entry is checked, which is
                // coarse location given the order in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    searchDealerBundle.putBoolean("location_search_arg_location_permissions_granted", true);
                }
                else {
                	searchDealerBundle.putBoolean("location_search_arg_location_permissions_granted", false);
                }
                searchDealerBundle.putBoolean("start_dealer_searching", searchForDealer);

                PelvizoFragment newFragment = new OssSearchDealerFragment();
                newFragment.setArguments(searchDealerBundle);
                goForwardToPage(newFragment, TAG_FRAGMENT_DEALER, Boolean.TRUE);
                // Reset after use, so the next plain dealer menu click does not start a search.
                searchForDealer = false;
                break;

            // The collision shop screen opens in the dealer activity with the grant flag.
            case REQUEST_PERMISSION_COLLISION_SHOP_LOCATION:
                Intent resultIntent = new Intent(activity, YourDealerActivity.class);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    resultIntent.putExtra("location_search_arg_location_permissions_granted", true);
                else
                    resultIntent.putExtra("location_search_arg_location_permissions_granted", false);

                // The screen opens whether or not permission was granted; the flag carries the
                // actual outcome.
                activity.startActivity(resultIntent.putExtra("fragment_type", 5));
                break;

            default:
                break;
        }

    }

    /* Companycar Callback */

    @Override
    public void onBackFromForm() {
        // Back from a form pops one page, while onHomeFromForm returns straight to the menu.
        goBack(Boolean.FALSE);
    }

    @Override
    public void onHomeFromForm() {
        goBackToHome(Boolean.FALSE);
    }

    @Override
    public void onEnterForm() {
        // Pushes the contact form inside this tab under the form tag.
        goForwardToPage(new MoreFragmentContactCustomerCare(), TAG_FRAGMENT_CUSTOMERCARE_FORM, Boolean.FALSE);
    }

    @Override
    public void goHomeFromAccount() {
        goBackToHome(Boolean.FALSE);
    }
    @Override
    public void companyCarScheduleServiceClicked() {
        // Each company car option pushes its own page under its own tag.
        goForwardToPage(new MoreFragmentCompanyCarScheduleService(), TAG_FRAGMENT_COMPANY_CAR_SCHEDULE_SERVICE, Boolean.FALSE);
    }

    @Override
    public void companyCarAccidentReportingClicked() {
        goForwardToPage(new MoreFragmentCompayCarAccidentReporting(), TAG_FRAGMENT_COMPANY_CAR_ACCIDENT_REPORTING, Boolean.FALSE);
    }

    @Override
    public void companyCarTireRepairClicked() {
        goForwardToPage(new MoreFragmentCompanyCarTireRepair(), TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR, Boolean.FALSE);
    }

    @Override
    public void companyCarWindshieldRepairClicked() {
        goForwardToPage(new MoreFragmentCompanyCarGlassReplacement(), TAG_FRAGMENT_COMPANY_CAR_GLASS_REPAIR, Boolean.FALSE);
    }

    @Override
    public void companyCarContactInfoClicked() {
        goForwardToPage(new MoreFragmentCompanyCarContact(), TAG_FRAGMENT_COMPANY_CAR_CONTACT, Boolean.FALSE);
    }

    @Override
    public void clickedSeeDetails() {
        // Shows the same tire repair page as companyCarTireRepairClicked.
        goForwardToPage(new MoreFragmentCompanyCarTireRepair(), TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR, Boolean.FALSE);
    }

    @Override
    public void openFindDealer() {
        // Follows the same path as the dealer-search deep link: set the flag first, then make the
        // location request.
        searchForDealer = true;
        onClickMenuDealer();
    }

    @Override
    public void onClickNewScheduleService() {
        // Posted with a 2 ms delay on the current thread's looper, so the push runs after the
        // caller has returned. When reached from goToPage, the reset to home has already been
        // flushed by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goForwardToPage(new OssSelectDealerFragment(), TAG_FRAGMENT_NEW_OSS, false);

            }
        }, 2);
    }

    @Override
    public void onClickPickUpDropOffCard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Deferred in the same way as onClickNewScheduleService.
                goForwardToPage(new PickUpDropOffFragment(), TAG_OPEN_PICKUP_DROPOFF, false);
            }
        }, 2);
    }

    @Override
    public void onBackBtnClicked(boolean b) {
        // The flag decides which goBack overload goBackToDashboard uses.
        goBackToDashboard(b);
    }


    /* PickupAndDropOff callbacks */
    private void goBackToDashboard(boolean back) {
        // Same branching as onEditVehicleGoBack: true uses the plain goBack overload, false the
        // overload given two zero ints.
        if (back)
            goBack(Boolean.FALSE);
        else
            goBack(Boolean.FALSE, 0, 0);
    }

    @Override
    public void scheduleOSS() {
    }

    @Override
    public VehicleManagerInterface getUserSelectedVehicle() {
        return null;
    }


    public void onOpenSelectVehicleFragment(PelvizoDealer dealer) {
        // Dealer-driven entries pass null appointment info, unlike the make-appointment deep link,
        // and pass the chosen dealer instead of the preferred one.
        scheduleOSS(null, TAG_FRAGMENT_HOME, dealer);
    }

    @Override
    public void onClickFindAnotherDealer(boolean locationPermissionsGranted) {
        // Find-another-dealer and select-another-dealer build the same search page, with the
        // search started at once and the caller's permission outcome passed on. Only this one adds
        // pudo_filter.
        Bundle searchDealerBundle = new Bundle();
        searchDealerBundle.putBoolean("location_search_arg_location_permissions_granted", locationPermissionsGranted);
        searchDealerBundle.putBoolean("start_dealer_searching", true);
        searchDealerBundle.putBoolean("pudo_filter", true);

        PelvizoFragment newFragment = new OssSearchDealerFragment();
        newFragment.setArguments(searchDealerBundle);
        // Pushed under the search tag, not TAG_FRAGMENT_DEALER, which is the tag of the dealer
        // page opened from the menu.
        goForwardToPage(newFragment, TAG_FRAGMENT_OSS_SEARCH_DEALER, Boolean.TRUE);
    }

    @Override
    public void onClickSelectAnotherDealer(boolean locationPermissionsGranted) {
        Bundle searchDealerBundle = new Bundle();
        searchDealerBundle.putBoolean("location_search_arg_location_permissions_granted", locationPermissionsGranted);
        searchDealerBundle.putBoolean("start_dealer_searching", true);

        PelvizoFragment newFragment = new OssSearchDealerFragment();
        newFragment.setArguments(searchDealerBundle);
        goForwardToPage(newFragment, TAG_FRAGMENT_OSS_SEARCH_DEALER, Boolean.TRUE);
    }

    @Override
    public void openSelectVehicleViaDealerDetail(PelvizoDealer selectedDealer) {
        // Selection from the detail view and selection from the listing take the same route as
        // onOpenSelectVehicleFragment.
        scheduleOSS(null, TAG_FRAGMENT_HOME, selectedDealer);
    }

    @Override
    public void openSelectVehicleViaDealerListing(PelvizoDealer selectedDealer) {
        scheduleOSS(null, TAG_FRAGMENT_HOME, selectedDealer);
    }


}
