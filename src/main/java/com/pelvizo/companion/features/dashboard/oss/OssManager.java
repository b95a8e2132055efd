/*
 * Runs a multi-page appointment-booking flow inside one activity, keeping its own page stack in an
 * ArrayDeque whose head is the page on screen. The two entry points, scheduleOSS and
 * openVehicleContactInfoForEditAppointment, build the shared OssAppointmentNew object and push the
 * first page. Pages then call back through the callback interfaces, which either store data on
 * that appointment object or push the next page with goForwardToPage. Going forward detaches the
 * current page and adds the new one. Going back removes the top page and reattaches the one below,
 * and finishes the activity when no page is left. The dealer search is reached through a location
 * permission request, and its result handler builds the search page's arguments.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.SelectDealerNPickUpDropOffListener;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleFragmentWhereToFindVin;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;
import java.util.Date;

/**
 * Subclasses must also implement Listener, which supplies the container view id and the home page
 * tag that back navigation will not pop past. Without it the constructor throws a
 * ClassCastException.
 */
public abstract class OssManager extends ToolbarFragmentActivity implements
        OssSelectVehicleFragmentNew.Callback,
        OssSelectVehicleYMMFragmentNew.Callback,
        OssTransDriveEngineFragmentNew.Callback,
        SelectDealerNPickUpDropOffListener,
        OSSHostInterface{

    /**
     * Request code for the dealer-location permission. onRequestPermissionsResult compares against
     * the literal 2, so the two must stay equal.
     */
    public static final int REQUEST_PERMISSION_DEALER_LOCATION = 2;

    /**
     * Support fragment manager taken once at construction; every page transaction in this class
     * goes through it.
     */
    protected FragmentManager fragmentManager;
    /**
     * Own page stack: the head (peekFirst) is the page on screen. Older pages lie behind it
     * detached but not removed, so their instances survive until they are popped.
     */
    protected ArrayDeque<PelvizoFragment> fragments;
    protected PelvizoApp pelvizoApp;
    /**
     * Both activity and listener point at this same object; listener is its Listener view, used
     * for the container id and the home tag.
     */
    protected ToolbarFragmentActivity activity;
    protected Listener listener;

    /**
     * Used for toggling the dealer search
     * */
    private boolean mSearchForDealer;
    /**
     * Set by onClickFindAnotherDealer and read when the permission result arrives. A value of 1
     * adds the pudo_filter argument to the dealer search page; any other value leaves that
     * argument out.
     */
    private int mTypeOfLocationPermissionAsked;

    /** Appointment Request Object */
    private OssAppointmentNew appointment;

    public static final String TAG_FRAGMENT_VEHICLE_CONTACT_INFO = "tag_fragment_vehicle_contact_info";
    public static final String TAG_FRAGMENT_SERVICE_REPAIR = "tag_fragment_service_repair";
    public static final String TAG_FRAGMENT_DATE_TIME = "tag_fragment_date_time";
    public static final String TAG_FRAGMENT_BOOK_APPT = "tag_fragment_book_appt";
    private static final String TAG_FRAGMENT_FIND_MY_VIN = "tag_fragment_find_my_vin";
    public static final String TAG_FRAGMENT_COMPANY_CAR = "tag_fragment_company_car";


    // oss-specific TAGS
    private static final String TAG_FRAGMENT_NON_VALID_ACCOUNT_IDENTIFY = "oss_fragment_tag_non_valid_account_identify";
    private static final String TAG_FRAGMENT_NON_VALID_ACCOUNT = "oss_fragment_tag_non_valid_account";
    private static final String TAG_FRAGMENT_NON_VALID_VIN = "oss_fragment_tag_non_valid_vin";
    private static final String TAG_FRAGMENT_SELECT_VEHICLE = "Oss_fragment_select_vehicle";
    private static final String TAG_FRAGMENT_SELECT_VEHICLE_TRANS_ENGINE_DRIVE = "Oss_fragment_select_vehicle_trans_engine_drive";
    private static final String TAG_FRAGMENT_SEARCH_DEALER = "Oss_fragment_search_dealer";
    private static final String TAG_FRAGMENT_SELECT_VEHICLE_YMM = "Oss_fragment_select_vehicle_ymm";

    /**
     * Tag of the page that confirmedAppointment unwinds to. It is separate from
     * listener.getHomeFragmentTag(), which is the tag the goBack methods refuse to pop.
     */
    private String homeFragmentTag;

    /**
     * The cast to Listener is wrapped so that any failure surfaces as a ClassCastException
     * carrying the original message.
     */
    public OssManager() {
        try {
            this.activity = this;
            this.listener = (Listener) this.activity;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
        this.fragmentManager = activity.getSupportFragmentManager();
        this.fragments = new ArrayDeque<>();
        pelvizoApp = PelvizoApp.getInstance();
    }

    /**
     * OSS, Book an appointment work flow
     *
     * When we call this method we are entering the OSS work flow
     */
    protected void scheduleOSS(String serializedApptInfo, String homeFragmentTag, PelvizoDealer dealer) {

        // setting homeFragmentTag
        this.homeFragmentTag = homeFragmentTag;

        // creating serializedApptObject
        OSSApptInfo serializedApptObject = null;

        // A null string means a new booking. A string that fails to deserialize is logged and
        // leaves serializedApptObject null, so the appointment is still built, just without stored
        // info.
        if (serializedApptInfo != null) {
            try {
                serializedApptObject = OSSApptInfo.deserialize(serializedApptInfo);
            } catch (Exception e) {
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
                }
            }
        }

        // Initialize appointment object
        appointment = new OssAppointmentNew(this, activity, serializedApptObject, dealer);

        // Only a new booking pushes the vehicle selection page here, tagged with homeFragmentTag
        // so that confirmedAppointment unwinds to it. When a string was passed, even one that
        // failed to parse, this method pushes no page.
        if (serializedApptInfo == null){
            goForwardToPage(new OssSelectVehicleFragmentNew(), homeFragmentTag, false);
        }
    }

    /**
     * Each show method pushes a fresh page instance with its own tag and a normal commit. Calling
     * one twice stacks two copies.
     */
    @Override
    public void showNonValidVINFragment() {
        goForwardToPage(new OssNonValidVINFragmentNew(), TAG_FRAGMENT_NON_VALID_VIN, false);
    }

    @Override
    public void showNonValidAccountIdentifyFragment() {
        goForwardToPage(new OssNonValidAccountVerifyFragmentNew(), TAG_FRAGMENT_NON_VALID_ACCOUNT_IDENTIFY, false);
    }

    @Override
    public void showNonValidAccountFragment() {
        goForwardToPage(new OssNonValidAccountFragmentNew(), TAG_FRAGMENT_NON_VALID_ACCOUNT, false);
    }

    @Override
    public void showAccountDetailsFragment() {
        goForwardToPage(new OssVehicleContactInfoFragmentNew(), TAG_FRAGMENT_VEHICLE_CONTACT_INFO, false);
    }

    @Override
    public void showServicesFragment() {
        goForwardToPage(new OssServiceRepairFragmentNew(), TAG_FRAGMENT_SERVICE_REPAIR, false);
    }

    @Override
    public void showDateFragment() {
        goForwardToPage(new OssDateTimeFragmentNew(), TAG_FRAGMENT_DATE_TIME, false);
    }

    @Override
    public void showConfirmationFragment() {
        goForwardToPage(new OssBookApptFragmentNew(), TAG_FRAGMENT_BOOK_APPT, false);
    }

    /**
     * The accessors from here on only forward to appointment, so scheduleOSS or
     * openVehicleContactInfoForEditAppointment must run first. Before that appointment is null,
     * and any call throws a NullPointerException.
     */
    @Override
    public PelvizoDealer getFavDealer() {
        return appointment.getFavDealer();
    }

    @Override
    public PelvizoDealer getNearestDealer() {
        return appointment.getNearestDealer();
    }

    @Override
    public OSSVehicle getOssCurrentVehicle() {
        return appointment.getOssCurrentVehicle();
    }

    @Override
    public OSSCustomerPreview getOssCurrentUserPreview() {
        return appointment.getOssCurrentUserPreview();
    }

    @Override
    public OSSCustomer getOssCurrentUser() {
        return appointment.getOssCurrentUser();
    }

    @Override
    public void setOssCurrentUser(OSSCustomer ossCurrentUserProfile) {
        appointment.setOssCurrentUser(ossCurrentUserProfile);
    }

    @Override
    public OSSDealerDepartment getOssDealerDepartment() {
        return appointment.getOssDealerDepartment();
    }

    @Override
    public void setOssDealerDepartment(OSSDealerDepartment mOssDealerDepartment) {
        appointment.setOssDealerDepartment(mOssDealerDepartment);
    }

    @Override
    public void setApptRequestVehicle(OSSCustomerPreview.Vehicle vehicle) {
        appointment.setApptRequestVehicle(vehicle);
    }

    @Override
    public void setApptRequestCustomer(OSSCustomer customer) {
        appointment.setApptRequestCustomer(customer);
    }

    @Override
    public void setApptRequestMileage(OSSMileage mileage) {
        appointment.setApptRequestMileage(mileage);
    }

    @Override
    public OSSSelectedServicesSorted getApptRequestServices() {
        return appointment.getApptRequestServices();
    }

    @Override
    public void setApptRequestServices(OSSSelectedServicesSorted selectedServices) {
        appointment.setApptRequestServices(selectedServices);
    }

    @Override
    public OSSServicesPriceSummary getApptRequestedServicesSummary() {
        return appointment.getApptRequestedServicesSummary();
    }

    @Override
    public void setApptRequestedServicesSummary(OSSServicesPriceSummary apptRequestedServicesSummary) {
        appointment.setApptRequestedServicesSummary(apptRequestedServicesSummary);
    }

    @Override
    public String getApptCustomerConcernsComment() {
        return appointment.getApptCustomerConcernsInfo();
    }

    @Override
    public void setApptCustomerConcernsComment(String comment) {
        appointment.setApptCustomerConcernsComment(comment);
    }

    @Override
    public void setApptAdvisor(OSSAdvisor advisor) {
        appointment.setApptAdvisor(advisor);
    }

    @Override
    public OSSAdvisor getApptAdvisor() {
        return appointment.getApptAdvisor();
    }

    @Override
    public void setApptTransportationOption(OSSTransportation transportationOption) {
        appointment.setApptTransportationOption(transportationOption);
    }

    @Override
    public OSSTransportation getApptTransportationoption() {
        return appointment.getApptTransportationOption();
    }

    @Override
    public void setApptDate(Date date) {
        appointment.setApptDate(date);
    }

    @Override
    public Date getApptDate() {
        return appointment.getApptDate();
    }

    @Override
    public OSSBookApptRequest getApptRequestObject() {
        return appointment.getApptRequestObject();
    }

    @Override
    public void showGenericErrorMessage(DialogInterface.OnClickListener listener) {
        appointment.showGenericErrorMessage();
    }

    /***
     *
     * we finished scheduling or editing an appointment
     *
     * pop all fragments until we get to home fragment
     */
    @Override
    public void confirmedAppointment() {

        // Pops with goBack(false, 0, 0), meaning no custom animation, until the top tag equals
        // homeFragmentTag. The loop also ends when goBack returns false: the top is the listener's
        // home page, or the activity is stopped. Example: stack [book, date, services, contact,
        // home] pops four times and stops at home.
        while (!fragments.peek().getTag().equals(homeFragmentTag)) {
            if (!goBack(false, 0, 0)) {
                break;
            }
        }
    }

    @Override
    public boolean isEditingAppointment() {
        return appointment.isEditingAppt();
    }

    @Override
    public String getAppointmentId() {
        return appointment.getAppointmentID();
    }

    @Override
    public OSSTransportation getOriginalTransportationOption() {
        return appointment.getOriginalTransportationOption();
    }

    @Override
    public void setOriginalTransportationOption(OSSTransportation originalTransportationOption) {
        appointment.setOriginalTransportationOption(originalTransportationOption);
    }

    @Override
    public OSSAdvisor getOriginalAdvisor() {
        return appointment.getOriginalAdvisor();
    }

    @Override
    public void setOriginalAdvisor(OSSAdvisor originalAdvisor) {
        appointment.setOriginalAdvisor(originalAdvisor);
    }

    @Override
    public Date getOriginalApptDate() {
        return appointment.getOriginalApptDate();
    }

    @Override
    public void setOriginalApptDate(Date originalApptDate) {
        appointment.setOriginalApptDate(originalApptDate);
    }


    @Override
    public VehicleManagerInterface getUserSelectedVehicle() {
        return appointment.getUserSelectVehicle();
    }

    //===============================================================
    // Select fragment new Callback
    //===============================================================
    @Override
    public void openFindMyVin() {
        goForwardToPage(new AddVehicleFragmentWhereToFindVin(), TAG_FRAGMENT_FIND_MY_VIN, false);

    }

    @Override
    public void openSelectVehicleYMMFragment() {
        goForwardToPage(new OssSelectVehicleYMMFragmentNew(), TAG_FRAGMENT_SELECT_VEHICLE_YMM, false);
    }

    @Override
    public void openVehicleContactInfoFragmentFromGarage(final VehicleManagerInterface vehicle) {

        // A null vehicle does nothing. A company car is stored only when the dialog's first
        // listener runs; the second listener opens CompanyCarActivity instead and leaves the
        // selection unset.
        if (vehicle != null) {
            // if it's a company car -> show custom dialog
            if (vehicle.isCompanyCar()) {

                AlertDialogUtil.showDefaultDialog(activity, R.string.company_car_service_appointment_disclaimer_title,
                        R.string.company_car_service_appointment_disclaimer_body,
                        R.string.App_Button_Ok,
                        R.string.company_car_service_appointment_disclaimer_view_more,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                appointment.setUserSelectedVehicle(vehicle);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Slides the new activity in from the right, matching the forward
                                // page transition.
                                Intent intent = new Intent(activity,
                                        CompanyCarActivity.class);
                                startActivity(intent);
                                activity
                                        .overridePendingTransition(
                                                R.anim.page_transition_enter_from_right,
                                                R.anim.page_transition_exit_to_left);

                            }
                        }
                );

            } else {
                appointment.setUserSelectedVehicle(vehicle);
            }
        }

    }

    @Override
    public void openVehicleContactInfoFragmentFromScan(String vin) {

        // Pushes no page itself; the VIN is only handed to appointment.
        appointment.setVIN(vin);
    }

    @Override
    public void openVehicleContactInfoFragmentViaYMM() {

        appointment.getSpecificCarModelInformation();
    }

    @Override
    public void openTransDriveEngineFragment(String manufacturer, String year, String model) {
        goForwardToPage(new OssTransDriveEngineFragmentNew(), TAG_FRAGMENT_SELECT_VEHICLE_TRANS_ENGINE_DRIVE, false);
    }

    @Override
    public void removeFragmentToSpecificFragment(String[] tags, int backPressedCount) {

        // test to make sure first fragment exists
        if (fragments.peekFirst() != null) {

            // check to make sure first fragment is not the homeFragment
            if (!fragments.peekFirst().getTag().equals(listener.getHomeFragmentTag())) {

                // Only the top page at the start is compared with the listener's home tag. Pages
                // exposed during the loop are not checked, so the count alone decides how far to
                // unwind.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

                if (activity != null && !activity.isStopped()) {

                    // Each pass is its own transaction that removes the head and attaches the page
                    // below. A count of 0 or less pops nothing. The count must be smaller than the
                    // stack size, because removeFirst on an empty ArrayDeque throws
                    // NoSuchElementException. Example: stack [D, C, B, A] with count 2 removes D,
                    // then C, and leaves B current.
                    for (int i = 0; i < backPressedCount; i++) {

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // Uses the forward animation pair, unlike goBack, which uses the
                        // left-entering pair.
                        transaction.setCustomAnimations(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                        transaction.remove(fragments.removeFirst());
                        transaction.attach(fragments.peekFirst());
                        transaction.commit();
                        fragments.peekFirst().setIsCurrentFragment(true);
                    }
                }
            }
        }

    }

    // Callback for Select Vehicle YMM Fragment

    @Override
    public void setSelectVehicleYMMManufacturerYearModel(int manufacturerId,
                                                         String manufacturer, String year, String model, int brand) {

        // The YMM values and the transmission, engine and drive values are kept on appointment.
        // The getters return whatever was last stored there.
        appointment.setYMMManufacturerYearModel(manufacturerId, manufacturer,
                year, model, brand);

    }

    @Override
    public int getManufacturerId() {
        return appointment.getYMMMaufacturerId();
    }

    @Override
    public String getYMMManufacturer() {
        return appointment.getYMMManufacturer();
    }

    @Override
    public String getYMMYear() {
        return appointment.getYMMYear();
    }

    @Override
    public String getYMMModel() {
        return appointment.getYMMModel();
    }

    @Override
    public int getYMMBrand() {
        return appointment.getYMMBrand();
    }

    @Override
    public void setSelectedVehicleYMMDetailSet(boolean isSet) {
        appointment.setYMMDetailsSet(isSet);
    }

    @Override
    public boolean getSelectedVehicleYMMDetails() {
        return appointment.isYMMDetailsSet();
    }

    @Override
    public void setTransmissionEngineDriveTrain(String trans, String engine,
                                                String drive) {
        appointment.setYMMTransmissionEngineDriveTrain(trans, engine, drive);
    }

    @Override
    public String getTransmission() {
        return appointment.getYMMTransmission();
    }

    @Override
    public String getEngine() {
        return appointment.getYMMEngine();
    }

    @Override
    public String getDriveTrain() {
        return appointment.getYMMDriveTrain();
    }

    @Override
    public void isEditTransmissionEngineDriveTrainData(boolean edit) {
        appointment.isTransmissionEngineDriveTrainDataEdit(edit);
    }

    @Override
    public boolean isTransmissionEngineDriveTrainDataSet() {
        return appointment.isTransmissionEngineDriveTrainDataSet();
    }

    @Override
    public void setOssCurrentVehicle(OSSVehicle mOssVehicle) {
        appointment.setOssCurrentVehicle(mOssVehicle);
    }


    /**
     * called to edit an appointment
     */
    protected void openVehicleContactInfoForEditAppointment(String serializedApptInfo, String homeFragmentTag) {

        // setting homeFragmentTag
        this.homeFragmentTag = homeFragmentTag;

        // creating serializedApptObject
        OSSApptInfo serializedApptObject = null;

        // Unlike scheduleOSS, this path builds the appointment from the guest dealer and guest
        // vehicle held by pelvizoApp. It always pushes the contact info page, even when
        // deserialization failed and the stored info is null.
        if (serializedApptInfo != null) {
            try {
                serializedApptObject = OSSApptInfo.deserialize(serializedApptInfo);
            } catch (Exception e) {
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
                }
            }
        }

        // Initialize appointment object
        appointment = new OssAppointmentNew(activity, serializedApptObject, pelvizoApp.getGuestDealer(), pelvizoApp.getGuestVehicle());


        // time to edit the appointment
        showAccountDetailsFragment();

    }

    @Override
    public void onClickFindAnotherDealer(boolean searchForDealer, int locationPermissionRequest) {
        // Both values wait for the permission result, because the search page's arguments are
        // built in that callback, not here.
        mSearchForDealer = searchForDealer;
        mTypeOfLocationPermissionAsked = locationPermissionRequest;
        askForLocationPermission();
    }

    @Override
    public void onOpenSelectVehicleFragment(PelvizoDealer selectedDealer) {
        // Restarts the flow as a new booking with the chosen dealer. TAG_FRAGMENT_SELECT_VEHICLE
        // becomes both homeFragmentTag and the tag of the pushed vehicle page.
        scheduleOSS(null,TAG_FRAGMENT_SELECT_VEHICLE, selectedDealer );
    }

    /**
     * This method is used to ask for the location permissions needed for the dealer search
     */
    private void askForLocationPermission() {

        int resTextTitle = R.string.FindADealer_Header_Title;
        int resTextBody = R.string.App_Permission_Location_Body;
        // Coarse is listed first, and the result handler reads only the first grant result.
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        // if we don't have both location permissions, request both and handle the result in a callback
        PermissionsManager.getPermission(this,
                REQUEST_PERMISSION_DEALER_LOCATION, resTextTitle, resTextBody, permissions);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Literal 2 matches REQUEST_PERMISSION_DEALER_LOCATION; other request codes reach only the
        // superclass.
        if (requestCode == 2) {
            Bundle extras = new Bundle();
            // Only grantResults[0] sets the flag. An empty array, as Android delivers when the
            // request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted, search for dealers
                extras.putBoolean("location_search_arg_location_permissions_granted", true);
            } else {
                extras.putBoolean("location_search_arg_location_permissions_granted", false);
            }

            // Carries the searchForDealer value stored by onClickFindAnotherDealer.
            extras.putBoolean("start_dealer_searching", mSearchForDealer);
            if (mTypeOfLocationPermissionAsked == 1) {
                extras.putBoolean("pudo_filter", true);
            }

            OssSearchDealerFragmentNew ossSearchDealerFragmentNew = new OssSearchDealerFragmentNew();
            ossSearchDealerFragmentNew.setArguments(extras);

            // The search page is pushed whether or not permission was granted. State loss is
            // allowed so that a commit made after the activity state was saved does not throw
            // IllegalStateException.
            goForwardToPage(ossSearchDealerFragmentNew, TAG_FRAGMENT_SEARCH_DEALER, true);

        }
    }

    //------------------------------------------------------------ CONTROL FLOW/SCREEN TRANSITIONS ------------------------------------------------

    //===============================================================
    @Override
    public void goBack() {
        // Back with a normal commit and the left-entering animation pair.
        goBack(false);
    }

    //===============================================================
    public boolean goBack(boolean allowStateLoss) {
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    //===============================================================
    public boolean goBackHardware(boolean allowStateLoss) {
        // The top page gets the first say: if preventFragmentPop(1) returns true, the press counts
        // as handled and nothing is popped.
        if (fragments.peekFirst() != null && fragments.peekFirst().preventFragmentPop(1)) {
            return true;
        }
        return goBack(allowStateLoss, R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    //===============================================================
    public boolean goBack(boolean allowStateLoss, int enterAnimation, int exitAnimation) {
        PelvizoFragment fragment = fragments.peekFirst();
        // Refuses on an empty stack or when the top is the listener's home page. A false result
        // tells callers nothing was popped.
        if (fragment != null && !fragment.getTag().equals(listener.getHomeFragmentTag())) {
            return popTopFragment(allowStateLoss, enterAnimation, exitAnimation);
        } else {
            return false;
        }
    }

    //===============================================================
    // Removes the top fragment; finishes the activity when no fragment is left.
    private boolean popTopFragment(boolean allowStateLoss, int enterAnimation, int exitAnimation) {
        // The keyboard is hidden before the stopped check, so this happens even when no pop
        // follows.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        // When the activity is stopped, the stack is left untouched and false is returned.
        if (activity != null && !activity.isStopped()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimation, exitAnimation);
            transaction.remove(fragments.removeFirst());

            // Popping the last page finishes the activity, and the removal is still committed.
            if (fragments.peekFirst() != null) {
                transaction.attach(fragments.peekFirst());
            } else {
                activity.finish();
            }

            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }

            // The current flag moves to the newly exposed page only after the commit has been
            // issued.
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(true);
            }

            return true;
        }
        return false;
    }

    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss) {
        goForwardToPage(fragment, tag, allowStateLoss, R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
    }


    //===============================================================
    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss, int enterAnimation, int exitAnimation) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        // When the activity is stopped, the new page is dropped: nothing is added and the stack is
        // unchanged.
        if (activity != null && !activity.isStopped()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(enterAnimation, exitAnimation);
            if (fragments.peekFirst() != null) {
                // Detaching rather than removing keeps the old page's instance, so popTopFragment
                // can attach it again.
                transaction.detach(fragments.peekFirst());
            }
            // The tag given here is what getTag() later returns for the home-page comparisons.
            transaction.add(listener.getFragmentContainer(), fragment, tag);
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }

            // The flags flip before addFirst, so peekFirst still refers to the old page at this
            // point.
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(false);
            }
            fragment.setIsCurrentFragment(true);
            fragments.addFirst(fragment);
        }
    }

    //===============================================================
    public static interface Listener {
        /**
         * Tag of the page that goBack never pops; each page's tag is compared with it by equals.
         */
        public String getHomeFragmentTag();

        /**
         * @return id of the view that is used to replace fragments.
         */
        public int getFragmentContainer();
    }
}
