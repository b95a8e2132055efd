/*
 * Routes navigation for the more tab. Menu and child-page callbacks each build a fragment and push
 * it with goForwardToPage, while goToPage lets outside code jump to a named page after first
 * resetting to the home page. Pages that need location (dealer, accident report editor, collision
 * shop) first go through PermissionsManager with a request code, and onRequestPermissionResult
 * finishes the navigation for that code. Two fields, searchForDealer and editReportTime, carry
 * intent across that two-step path: they are set before the permission request and cleared when
 * its result is handled. Accident report routing also depends on the saved reports read through
 * userManager.
 */
package com.pelvizo.companion.features.more;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.OSSTabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentCreateEditReport;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentListReports;
import com.pelvizo.companion.features.more.account.MoreFragmentAccountTabs;
import com.pelvizo.companion.features.more.account.UpdateAccountInformationBaseFragment;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarContact;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarGlassReplacement;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarHome;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarTireRepair;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompayCarAccidentReporting;
import com.pelvizo.companion.features.more.customercare.MoreFragmentContactCustomerCare;
import com.pelvizo.companion.features.more.customercare.MoreFragmentCustomerCare;
import com.pelvizo.companion.features.more.dealer.CollisionShopActivity;
import com.pelvizo.companion.features.more.dealer.MoreFragmentDealer;
import com.pelvizo.companion.features.more.faqs.MoreFragmentFAQ;
import com.pelvizo.companion.features.more.fingerprint.MoreFragmentFingerprintAuth;
import com.pelvizo.companion.features.more.garage.MoreFragmentGarage;
import com.pelvizo.companion.features.more.garage.vehicle.edit.MoreFragmentEditVehicle;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalContainer;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalInfo;
import com.pelvizo.companion.features.more.uconnect.MoreFragmentUConnect;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;

import java.util.ArrayList;

/**
 * Acts as the single callback target for every child page of this tab, so a page never navigates
 * by itself; it calls one of these methods and the tab decides which fragment to push, pop or
 * switch to.
 */
public class MoreTab extends OSSTabManager implements
        MoreFragmentHome.MenuCallback,
        MoreFragmentAccidentCreateEditReport.CreateReportCallback,
        MoreFragmentAccidentListReports.EditReportCallback,
        UpdateAccountInformationBaseFragment.Callback,
        MoreFragmentCompanyCarHome.Callback,
        MoreFragmentCompayCarAccidentReporting.Callback,
        MoreFragmentContactCustomerCare.Callback,
        MoreFragmentCustomerCare.Callback,
        MoreFragmentDealer.DealerCallback,
        MoreFragmentGarage.Callback,
        MoreFragmentEditVehicle.Callback,
        MoreFragmentLegalInfo.Callback {

    /**
     * Request codes are how onRequestPermissionResult tells the three location requests apart, so
     * each must stay distinct; a duplicated value would send one feature's result into another
     * feature's branch.
     */
    public static final int REQUEST_PERMISSION_AA_CREATE_LOCATION = 1;
    public static final int REQUEST_PERMISSION_DEALER_LOCATION = 2;
    public static final int REQUEST_PERMISSION_COLLISION_SHOP_LOCATION = 3;

    /**
     * Tags name each pushed fragment and are also the page names accepted by both goToPage
     * overloads; createReportOnGoBack matches live fragments against TAG_FRAGMENT_AA_LIST by tag.
     */
    public static final String TAG_FRAGMENT_AA_LIST = "tag_fragment_more_aa_list";
    public static final String TAG_FRAGMENT_AA_CREATE = "tag_fragment_more_aa_create";
    public static final String TAG_FRAGMENT_ACCOUNT = "tag_fragment_account";
    public static final String TAG_FRAGMENT_HOME = "tag_fragment_more_home";
    public static final String TAG_FRAGMENT_DEALER = "tag_fragment_more_dealer";
    public static final String TAG_FRAGMENT_DEALER_SEARCH = "tag_fragment_more_dealer_search";
    public static final String TAG_FRAGMENT_GARAGE = "tag_fragment_garage";
    public static final String TAG_FRAGMENT_COMPANY_CAR = "tag_fragment_company_car";
    public static final String TAG_FRAGMENT_COMPANY_CAR_ACCIDENT_REPORTING = "tag_fragment_company_car_accident_reporting";
    public static final String TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR = "tag_fragment_company_car_tire_repair";
    public static final String TAG_FRAGMENT_COMPANY_CAR_GLASS_REPAIR = "tag_fragment_company_car_glass_repair";
    public static final String TAG_FRAGMENT_COMPANY_CAR_CONTACT = "tag_fragment_company_car_contact";
    public static final String TAG_FRAGMENT_CUSTOMERCARE = "tag_fragment_customercare";
    public static final String TAG_FRAGMENT_CUSTOMERCARE_FORM = "tag_fragment_customercare_form";
    public static final String TAG_FRAGMENT_LEGALINFO = "tag_fragment_legalinfo";
    public static final String TAG_FRAGMENT_LEGALINFO_TERMS = "tag_fragment_legalinfo_terms";
    public static final String TAG_FRAGMENT_LEGALINFO_ABOUT = "tag_fragment_legalinfo_terms";
    public static final String TAG_FRAGMENT_LEGALINFO_PRIVACY = "tag_fragment_legalinfo_terms";
    public static final String TAG_FRAGMENT_ADD_VEHICLE = "tag_fragment_add_vehicle";
    public static final String TAG_EDIT_VEHICLE = "tag_fragment_edit_vehicle";
    public static final String TAG_UCONNECT_MORE_FRAGMENT = "tag_fragment_uconnect_from_moremenu";
    public static final String TAG_FRAGMENT_FAQ = "tag_fragment_faq";
    public static final String TAG_OSS_MAKE_APPOINTMENT = "tag_oss_make_appointment";
    public static final String TAG_FRAGMENT_FINGERPRINT_AUTH = "tag_fragment_fingerprint_auth";
    /**
     * Returned from getFragmentDequeKey as this tab's key for its fragment deque.
     */
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_more";

    /**
     * Date of the report being edited, in epoch milliseconds, or 0 when a new report is to be
     * created. It is set by editReportOnClickReport, then read and reset to 0 in the AA create
     * branch of onRequestPermissionResult, so a later "add report" does not reopen the old one.
     */
    long editReportTime;

    /**
     * Captured once at construction; both accident-report routing methods read the saved reports
     * through this reference.
     */
    private UserManagerInterface userManager;

    /**
     * Set only by goToPage for TAG_FRAGMENT_DEALER_SEARCH and consumed in the dealer permission
     * result, where it becomes the start_dealer_searching argument and is then reset to false so a
     * plain dealer visit does not start a search.
     */
    private boolean searchForDealer = false;

    public MoreTab(ToolbarFragmentActivity activityToolbarFragment) {
        super(activityToolbarFragment);
        userManager = pelvizoApp.getCurrentUser();
    }

    @Override
    public Object getTab() {
        return 6;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        return new MoreFragmentHome();
    }

    /**
     * PAGE NAVIGATION. ADDITIONAL ARGUMENTS
     */

    /**
     * Navigates to a page / screen given the tag of the page. Required additional data provided
     * by the bundle specific to the page. This method should be used sparingly when some info needs
     * to be passed to a page.
     * @param pageTag tag associated with page to navigate to
     * @param data bundle with info specific to the page passed in
     */
    @Override
    public void goToPage(String pageTag, Bundle data) {
        // A null bundle falls back to the single-argument overload. For example,
        // goToPage(TAG_EDIT_VEHICLE, null) reaches case 6 there, which only logs that a VIN is
        // needed, leaving the user on the home page.
        if (data == null) {
            goToPage(pageTag);
            return;
        }

        // First go to home
        goBackToHome(false);
        // Runs the queued back-to-home transaction now so the pages pushed below land on top of
        // home rather than on whatever stack was showing.
        fragmentManager.executePendingTransactions();

        // Next go to the appropriate page
        int pageTagConst;
        // Maps the tag to a small integer first, then dispatches on it; only three tags are
        // supported with a bundle, and any other tag logs and stops after the reset to home.
        switch (pageTag) {
            case TAG_FRAGMENT_CUSTOMERCARE_FORM:
                pageTagConst = 1;
                break;
            case TAG_EDIT_VEHICLE:
                pageTagConst = 2;
                break;
            case TAG_OSS_MAKE_APPOINTMENT:
                pageTagConst = 3;
                break;
            default:
                pageTagConst = -1;
        }
        switch (pageTagConst) {
            case 1: {
                PelvizoFragment garageFragment = new MoreFragmentCustomerCare();
                // Pushes the customer care page first and flushes it, so the form added next sits
                // above it and back navigation from the form returns to customer care.
                goForwardToPage(garageFragment, TAG_FRAGMENT_CUSTOMERCARE, true, 0, 0);
                fragmentManager.executePendingTransactions();
                PelvizoFragment fragment = new MoreFragmentContactCustomerCare();
                fragment.setArguments(data);
                // The caller's bundle becomes the form's arguments as-is.
                goForwardToPage(fragment, TAG_FRAGMENT_CUSTOMERCARE_FORM,true);
                break;
            }
            // Use arguments to pass info to the edit vehicle page.
            // You will need to use MoreFragmentEditVehicle.VIN_KEY to pass the vehicle vin.
            case 2: {
                // Without a VIN the edit page cannot be opened, so this returns early; the earlier
                // reset to home has already happened, so the user ends up on home.
                if (!data.containsKey("vin_key")) {
                    log("must provide a bundle with vin using MoreFragmentEditVehicle.VIN_KEY");
                    return;
                }
                // first go to garage
                PelvizoFragment garageFragment = new MoreFragmentGarage();
                // Garage goes under the edit page so that going back from editing lands in the
                // garage list.
                goForwardToPage(garageFragment, TAG_FRAGMENT_GARAGE, true, 0, 0);

                // then go to edit vehicle
                fragmentManager.executePendingTransactions();
                PelvizoFragment editVehicle = new MoreFragmentEditVehicle();
                // The whole caller bundle, including the vin_key entry checked above, is handed to
                // the edit page.
                editVehicle.setArguments(data);
                goForwardToPage(editVehicle, TAG_EDIT_VEHICLE, true);
                break;
            }
            // Use this for Make appointment. From pelvizo home, you can specify an optional dealerprovision
            // to have the correct schedule appointment link. The key is
            // "key_appointment_info" and a string input
            case 3:
                // Starts the dealer location permission request; the dealer page itself is only
                // pushed later in onRequestPermissionResult.
                onClickMenuDealer();
                // Passes the optional appointment info string, which may be null if the key is
                // absent, along with the dealer tag.
                scheduleOSS(data.getString("key_appointment_info"), TAG_FRAGMENT_DEALER);
                break;
            default:
                log("no support for going to page " + pageTag);
                return;
        }
    }

    /**
     * Navigates to a page / screen given the tag of the page. To navigate to a page with required
     * additionaly data, use the goToPage(String pageTag, Bundle data) instead of this.
     * @param pageTag tag associated with the page to navigate to
     */
    @Override
    public void goToPage(String pageTag) {
        // First go to home
        goBackToHome(false);
        // Flushes the return to home so each target page below is pushed onto a stack holding only
        // the home page.
        fragmentManager.executePendingTransactions();

        // Next go to appropriate page
        int pageTagConst;
        switch (pageTag) {
            case TAG_FRAGMENT_DEALER:
                pageTagConst = 1;
                break;
            case TAG_FRAGMENT_DEALER_SEARCH:
                pageTagConst = 2;
                break;
            case TAG_FRAGMENT_ADD_VEHICLE:
                pageTagConst = 3;
                break;
            case TAG_FRAGMENT_GARAGE:
                pageTagConst = 4;
                break;
            case TAG_OSS_MAKE_APPOINTMENT:
                pageTagConst = 5;
                break;
            case TAG_EDIT_VEHICLE:
                pageTagConst = 6;
                break;
            case TAG_FRAGMENT_COMPANY_CAR:
                pageTagConst = 7;
                break;
            case TAG_FRAGMENT_AA_LIST:
                pageTagConst = 8;
                break;
            default:
                pageTagConst = -1;
        }
        switch (pageTagConst) {
            case 1:
                onClickMenuDealer();
                break;
            case 2:
                // Must be set before onClickMenuDealer, because the flag is read when the
                // permission result arrives, not here.
                searchForDealer = true;
                onClickMenuDealer();
                break;
            case 3:
                // first go to garage
                PelvizoFragment garageFragment = new MoreFragmentGarage();
                // Garage is pushed and flushed before the add-vehicle screen opens, so the garage
                // is what shows underneath it.
                goForwardToPage(garageFragment, TAG_FRAGMENT_GARAGE, true, 0, 0);

                // then go to add vehicle
                fragmentManager.executePendingTransactions();
                // Unlike the other cases, add-vehicle is opened through NavigationUtil with the
                // activity instead of a fragment pushed by this tab.
                NavigationUtil.goToAddVehicle(activity);
                break;
            case 4:
                onClickMenuGarage();
                break;
            // Use this for Make appointment. From pelvizo home, you can just call this and you'll have
            // a default schedule provision
            case 5:
                onClickMenuDealer();
                // Same as case 5 of the bundle overload but with no appointment info, since
                // scheduleOSS() passes null.
                scheduleOSS();
                break;
            case 6:
                // Editing a vehicle needs its VIN, so use goToPage(String pageTag, Bundle data)
                log("going to edit vehicle page requires bundle with vehicle VIN");
                break;
            case 7:
                onClickMenuCompanyCar();
                break;
            case 8:
                // Routes through the same report check as the menu item, so this lands on either
                // the report list or the report editor.
                onClickMenuAccident();
                break;
            default:
                log("no support for going to page " + pageTag);
        }
    }

    /**
     * ACTIVITY CALLBACKS ============================================================
     */

    @Override
    public void onClickMenuUconnect() {
        PelvizoFragment fragment = new MoreFragmentUConnect();
        // The false flag here and in the other menu items differs from the true passed for garage,
        // dealer, edit-vehicle and report-editor pages; it is forwarded unchanged to
        // goForwardToPage.
        goForwardToPage(fragment, TAG_UCONNECT_MORE_FRAGMENT, false);
    }

    @Override
    public void onClickMenuAccount() {
        PelvizoFragment fragment = new MoreFragmentAccountTabs();
        goForwardToPage(fragment, TAG_FRAGMENT_ACCOUNT, false);
    }

    @Override
    public void onClickMenuCompanyCar() {
        PelvizoFragment fragment = new MoreFragmentCompanyCarHome();
        goForwardToPage(fragment, TAG_FRAGMENT_COMPANY_CAR, false);
    }

    @Override
    public void onClickFAQ() {
        PelvizoFragment fragment = new MoreFragmentFAQ();
        goForwardToPage(fragment, TAG_FRAGMENT_FAQ, false);
    }

    @Override
    public void onClickFingerprint() {
        PelvizoFragment fragment = new MoreFragmentFingerprintAuth();
        goForwardToPage(fragment, TAG_FRAGMENT_FINGERPRINT_AUTH,  false);
    }

    @Override
    public void onGarageGoBack() {
        goBack(false);
    }

    @Override
    public void onEditVehicleGoBack(boolean fromToolbar) {
        // A toolbar back uses the two-argument goBack; any other back uses the overload with two
        // extra zero arguments.
        if (fromToolbar) {
            goBack(false);
        } else {
            goBack(false, 0, 0);
        }
    }

    @Override
    public void onLegalInfoAboutClicked() {
        PelvizoFragment fragment = new MoreFragmentLegalContainer();
        Bundle args = new Bundle();
        // Content type ABOUT loads the about JSON. The terms page below uses TERMS.
        args.putInt(MoreFragmentLegalContainer.ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.ABOUT);
        args.putString("legal_container_arg_json_file", "json/about.json");
        fragment.setArguments(args);
        // Both legal container pages are pushed under the same terms tag.
        goForwardToPage(fragment, TAG_FRAGMENT_LEGALINFO_TERMS, false);
    }

    @Override
    public void onLegalInfoTermsClicked() {
        PelvizoFragment fragment = new MoreFragmentLegalContainer();
        Bundle args = new Bundle();
        args.putInt(MoreFragmentLegalContainer.ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.TERMS);
        args.putString("legal_container_arg_json_file", "json/terms_of_use.json");
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_LEGALINFO_TERMS, false);
    }

    @Override
    public void onGarageEditVehicle(String vin) {
        PelvizoFragment editVehicle = new MoreFragmentEditVehicle();
        Bundle bundle = new Bundle();
        // Uses the same "vin_key" key that goToPage(String, Bundle) checks for, so both routes
        // hand the edit page its VIN the same way.
        bundle.putString("vin_key", vin);
        editVehicle.setArguments(bundle);
        goForwardToPage(editVehicle,  TAG_EDIT_VEHICLE, true);
    }

    @Override
    public VehicleManagerInterface getUserSelectedVehicle() {
        return null;
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    public void onClickMenuAccident() {

        ArrayList<AccidentReport> reports = userManager.getAccidentReports();

        // No saved reports (null or empty) skips the list and goes straight to the editor, which
        // still passes through the location permission request.
        if (reports == null || reports.isEmpty()) {
            goToCreateEditReport();
        } else {
            PelvizoFragment fragment = new MoreFragmentAccidentListReports();
            goForwardToPage(fragment, TAG_FRAGMENT_AA_LIST, false);
        }
    }

    @Override
    public void onClickMenuLegal() {
        PelvizoFragment legal = new MoreFragmentLegalInfo();
        goForwardToPage(legal,TAG_FRAGMENT_LEGALINFO, false);
    }

    @Override
    public void onClickMenuDealer() {
        // The dealer page is not pushed here; it is pushed in onRequestPermissionResult under
        // REQUEST_PERMISSION_DEALER_LOCATION once the request completes.
        PermissionsManager.getPermission(
                activity,
                REQUEST_PERMISSION_DEALER_LOCATION,
                R.string.FindADealer_Header_Title,
                R.string.App_Permission_Location_Body,
                new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}
        );
    }

    @Override
    public void onClickMenuGarage() {
        PelvizoFragment garageFragment = new MoreFragmentGarage();
        goForwardToPage(garageFragment, TAG_FRAGMENT_GARAGE, true);
    }

    @Override
    public void onClickMenuCustomerCare() {
        PelvizoFragment customerCare = new MoreFragmentCustomerCare();
        goForwardToPage(customerCare, TAG_FRAGMENT_CUSTOMERCARE, false);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results can arrive while the activity is shutting down; returning early avoids pushing
        // fragments or starting an activity on a finishing activity.
        if (activity.isFinishing()) {
            return;
        }

        switch (requestCode) {
            case REQUEST_PERMISSION_AA_CREATE_LOCATION :
                Bundle args = new Bundle();
                // A nonzero editReportTime means an existing report was chosen. For example, with
                // editReportTime 5000 the editor gets arg_existing_report_date 5000 and the field
                // goes back to 0; with 0 the bundle stays empty and the editor opens for a new
                // report.
                if (editReportTime != 0) {
                    args.putLong("arg_existing_report_date",
                            editReportTime);
                    editReportTime = 0;
                }
                // This branch does not look at grantResults, so the editor opens whether or not
                // location was granted.
                PelvizoFragment fragmentCreate = new MoreFragmentAccidentCreateEditReport();
                fragmentCreate.setArguments(args);
                goForwardToPage(fragmentCreate, TAG_FRAGMENT_AA_CREATE, true);
                break;
            case REQUEST_PERMISSION_DEALER_LOCATION :

                Bundle searchDealerBundle = new Bundle();

                // Location search permissions
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    searchDealerBundle.putBoolean(
                            "location_search_arg_location_permissions_granted",
                            true);
                } else {
                    searchDealerBundle.putBoolean(
                            "location_search_arg_location_permissions_granted",
                            false);

                }

                // Search for dealers if the dealer search page was requested
                searchDealerBundle.putBoolean(
                        "start_dealer_searching",
                        searchForDealer);

                PelvizoFragment fragmentDealer = new MoreFragmentDealer();
                fragmentDealer.setArguments(searchDealerBundle);
                // The dealer page always opens; whether it may use location is passed in the
                // bundle rather than blocking navigation.
                goForwardToPage(fragmentDealer,TAG_FRAGMENT_DEALER, true);
                searchForDealer = false;
                break;

            // Collision shop start new activity
            case REQUEST_PERMISSION_COLLISION_SHOP_LOCATION: {
                // The collision shop is a separate activity, so the grant flag travels as an
                // Intent extra instead of fragment arguments.
                Intent myIntent = new Intent(activity, CollisionShopActivity.class);

                // Location search permissions
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myIntent.putExtra("location_search_arg_location_permissions_granted",
                            true);
                } else {
                    myIntent.putExtra("location_search_arg_location_permissions_granted",
                            false);

                }
                activity.startActivity(myIntent);
                break;
            }
        }
    }

    @Override
    public void onBackFromForm() {
        goBack(false);
    }

    @Override
    public void onHomeFromForm() {
        goBackToHome(false);
    }

    @Override
    public void onEnterForm() {
        PelvizoFragment fragment = new MoreFragmentContactCustomerCare();
        // Pushes a fresh form with no arguments, unlike goToPage, which gives the form the
        // caller's bundle.
        goForwardToPage(fragment, TAG_FRAGMENT_CUSTOMERCARE_FORM, false);
    }

    @Override
    public void goHomeFromAccount() {
        goBackToHome(false);
    }

    @Override
    public void companyCarAccidentReportingClicked() {
        MoreFragmentCompayCarAccidentReporting fragmentCompayCarAccidentReporting =
                new MoreFragmentCompayCarAccidentReporting();
        goForwardToPage(fragmentCompayCarAccidentReporting,
                TAG_FRAGMENT_COMPANY_CAR_ACCIDENT_REPORTING, false);
    }

    @Override
    public void companyCarTireRepairClicked() {
        MoreFragmentCompanyCarTireRepair moreFragmentCompanyCarTireRepair =
                new MoreFragmentCompanyCarTireRepair();
        goForwardToPage(moreFragmentCompanyCarTireRepair,
                TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR, false);
    }

    @Override
    public void companyCarWindshieldRepairClicked() {
        MoreFragmentCompanyCarGlassReplacement fragmentCompanyCarGlassReplacement =
                new MoreFragmentCompanyCarGlassReplacement();
        goForwardToPage(fragmentCompanyCarGlassReplacement,
                TAG_FRAGMENT_COMPANY_CAR_GLASS_REPAIR, false);
    }

    @Override
    public void companyCarContactInfoClicked() {
        MoreFragmentCompanyCarContact fragmentCompanyCarContact =
                new MoreFragmentCompanyCarContact();
        goForwardToPage(fragmentCompanyCarContact,
                TAG_FRAGMENT_COMPANY_CAR_CONTACT, false);
    }

    @Override
    public void companyCarScheduleServiceClicked() {
        // No action.
    }

    @Override
    public void clickedSeeDetails() {
        // Opens the same tire repair page as companyCarTireRepairClicked, under the same tag.
        MoreFragmentCompanyCarTireRepair fragment = new MoreFragmentCompanyCarTireRepair();
        goForwardToPage(fragment, TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR, false);
    }

    @Override
    public void scheduleOSS() {
        // Default scheduling with no appointment info; the dealer tag is passed as the second
        // argument.
        scheduleOSS(null, TAG_FRAGMENT_DEALER);
    }

    @Override
    public void createReportOnGoBack() {
        //if there are reports, go to aa list only if it's not already in the stack
        //otherwise, just go back
        ArrayList<AccidentReport> reports = userManager.getAccidentReports();
        // With no saved reports there is no list to return to, so this is a plain back step.
        if (reports == null || reports.isEmpty()) {
            goBack(false);
        } else {
            boolean hasListReportsInStack = false;
            // Scans the current fragment stack by tag to decide whether the report list is already
            // underneath the editor.
            for (PelvizoFragment fragment : fragments) {
                if (fragment.getTag().equals(MoreTab.TAG_FRAGMENT_AA_LIST)) {
                    hasListReportsInStack = true;
                    break;
                }
            }
            if (hasListReportsInStack) {
                // Returning to an existing list avoids stacking a second copy of it.
                goBack(false); //if it is already in the stack, go back
            } else {
                PelvizoFragment fragment = new MoreFragmentAccidentListReports();
                // The list was never shown, for example when the editor was opened straight from
                // the menu with no reports and one was then saved, so the list replaces the editor
                // through switchToPage.
                switchToPage(fragment, TAG_FRAGMENT_AA_LIST, false);
            }
        }

    }

    @Override
    public void createReportOnClickRepairShop() {
        PermissionsManager.getPermission(
                activity,
                REQUEST_PERMISSION_COLLISION_SHOP_LOCATION,
                R.string.FindACollisionShop_Header_Title,
                R.string.App_Permission_Location_Body,
                new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}
        );
    }

    @Override
    public void editReportOnClickReport(AccidentReport report) {
        // report date in epoch milliseconds
        editReportTime = report.getDate().getTime();
        goToCreateEditReport();
    }

    @Override
    public void editReportOnAddReport() {
        // editReportTime is left as is, which is 0 unless an earlier edit value was not yet
        // consumed, so this normally opens the editor for a new report.
        goToCreateEditReport();
    }

    @Override
    public void dealerOnGoBack() {
        // Leaving the dealer page goes straight back to the tab's home page rather than one step
        // back.
        goBackToHome(false, 0, 0);
    }

    private void goToCreateEditReport() {
        // All paths into the accident report editor go through this request; the editor is pushed
        // in the REQUEST_PERMISSION_AA_CREATE_LOCATION branch of onRequestPermissionResult.
        PermissionsManager.getPermission(
                activity,
                REQUEST_PERMISSION_AA_CREATE_LOCATION,
                R.string.AccidentEditor_Header_Title,
                R.string.App_Permission_Location_Body,
                new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}
        );
    }
}
