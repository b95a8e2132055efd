/*
 * Drives the online service-appointment flow for a tab. One of two entry methods, scheduleOSS or
 * openVehicleContactInfoForEditAppointment, records the home tag and builds a fresh
 * OssAppointmentNew from an optional serialized appointment info. The fragments then call back
 * through the host and callback interfaces. Almost every such call is a one-line pass-through to
 * that shared appointment object, and the show and open methods push new pages under fixed tags.
 * An entry method must run first, since appointment is null until then and every delegating call
 * would throw a NullPointerException.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;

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
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleFragmentWhereToFindVin;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.NavigationUtil;

import java.util.Date;

public abstract class OssTabManagerNew extends TabManager implements
		OssSelectVehicleFragment.Callback, OssSelectVehicleYMMFragment.Callback, OssTransDriveEngineFragment.Callback,
		OSSHostInterface {
	/**
	 * Tags under which goForwardToPage registers each page. The public ones are visible to other
	 * classes; the private ones are used only inside this class.
	 */
	private static final String TAG_FRAGMENT_SELECT_VEHICLE = "Oss_fragment_select_vehicle";
	private static final String TAG_FRAGMENT_SELECT_VEHICLE_YMM = "Oss_fragment_select_vehicle_ymm";
	private static final String TAG_FRAGMENT_SELECT_VEHICLE_TRANS_ENGINE_DRIVE = "Oss_fragment_select_vehicle_trans_engine_drive";
	public static final String TAG_FRAGMENT_SERVICE_REPAIR = "tag_fragment_service_repair";
	public static final String TAG_FRAGMENT_DATE_TIME = "tag_fragment_date_time";
	public static final String TAG_FRAGMENT_BOOK_APPT = "tag_fragment_book_appt";
	public static final String TAG_FRAGMENT_VEHICLE_CONTACT_INFO = "tag_fragment_vehicle_contact_info";
	private static final String TAG_FRAGMENT_FIND_MY_VIN = "tag_fragment_find_my_vin";

	private static final String TAG_FRAGMENT_NON_VALID_VIN = "oss_fragment_tag_non_valid_vin";
	private static final String TAG_FRAGMENT_NON_VALID_ACCOUNT_IDENTIFY = "oss_fragment_tag_non_valid_account_identify";
	private static final String TAG_FRAGMENT_NON_VALID_ACCOUNT = "oss_fragment_tag_non_valid_account";

	/**
	 * Written by both entry methods from the caller's argument. Nothing else in this class assigns
	 * it.
	 */
	private String homeFragmentTag;

	/**
	 * Holds all flow state that the delegating methods read and write. Each entry call replaces it
	 * with a new instance, so values from an earlier flow are not carried into the next.
	 */
	private OssAppointmentNew appointment;

	public OssTabManagerNew(ToolbarFragmentActivity activity) {
		super(activity);
	}

	/**
	 * A parse failure is logged and the flow carries on with null info, so the appointment is
	 * built without it. Only a null string opens vehicle selection. A non-null string pushes no
	 * page here, even when it fails to parse.
	 */
	protected void scheduleOSS(String inOssApptInfo, String inHomeFragmentTag, PelvizoDealer dealer) {
		homeFragmentTag = inHomeFragmentTag;

		OSSApptInfo ossAppInfo = null;
		if (inOssApptInfo != null) {
			try {
				ossAppInfo = OSSApptInfo.deserialize(inOssApptInfo);
			} catch (Exception e) {
				// PelvizoApp.getInstance() may return null, so logging is skipped rather than
				// risking a NullPointerException inside the catch block.
				if (null != PelvizoApp.getInstance())
					PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
			}
		}
		// Passes this manager as the first argument, unlike the edit entry, which takes the dealer
		// only from its parameter.
		appointment = new OssAppointmentNew( this, activity, ossAppInfo, dealer );

		if (inOssApptInfo == null) {
			// Example: scheduleOSS(null, "home", dealer) gives an appointment with null info and
			// opens the select-vehicle page. A valid serialized string gives an appointment built
			// from the parsed info, and no page is pushed.
			goForwardToPage(new OssSelectVehicleFragment(), TAG_FRAGMENT_SELECT_VEHICLE, false);
		}
	}

	/**
	 * Every show method creates a new fragment instance on each call and hands it to
	 * goForwardToPage under that page's own tag.
	 */
	@Override
	public void showNonValidVINFragment() {
		goForwardToPage( new OssNonValidVINFragment(), TAG_FRAGMENT_NON_VALID_VIN, false);
		
	}

	@Override
	public void showNonValidAccountIdentifyFragment() {
		goForwardToPage( new OssNonValidAccountVerifyFragment(), TAG_FRAGMENT_NON_VALID_ACCOUNT_IDENTIFY, false);
	}

	@Override
	public void showNonValidAccountFragment() {
		goForwardToPage( new OssNonValidAccountFragment(), TAG_FRAGMENT_NON_VALID_ACCOUNT, false);
		
	}

	@Override
	public void showAccountDetailsFragment() {
		goForwardToPage( new OssVehicleContactInfoFragment(), TAG_FRAGMENT_VEHICLE_CONTACT_INFO, false);
	}

	@Override
	public void showServicesFragment() {
		goForwardToPage( new OssServiceRepairFragment(), TAG_FRAGMENT_SERVICE_REPAIR, false);
	}

	@Override
	public void showDateFragment() {
		goForwardToPage( new OssDateTimeFragment(), TAG_FRAGMENT_DATE_TIME, false);
	}

	@Override
	public void showConfirmationFragment() {
		goForwardToPage( new OssBookApptFragment(), TAG_FRAGMENT_BOOK_APPT, false);
	}

	/**
	 * Dealer, vehicle and customer accessors read straight from appointment. This manager keeps no
	 * copy of its own.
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
	public void setOssCurrentUser(OSSCustomer ossCurrentUser) {
		appointment.setOssCurrentUser( ossCurrentUser );
	}

	@Override
	public OSSDealerDepartment getOssDealerDepartment() {
		return appointment.getOssDealerDepartment();
	}

	@Override
	public void setOssDealerDepartment(OSSDealerDepartment serviceDepartment) {
		appointment.setOssDealerDepartment( serviceDepartment );
	}

	/**
	 * The setApptRequest setters pass vehicle, customer, mileage and services through to
	 * appointment. getApptRequestObject later returns the request object appointment exposes.
	 */
	@Override
	public void setApptRequestVehicle(OSSCustomerPreview.Vehicle vehicle) {
		appointment.setApptRequestVehicle(vehicle);
	}

	@Override
	public void setApptRequestCustomer(OSSCustomer customer) {
		appointment.setApptRequestCustomer( customer );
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
	public void setApptRequestServices(OSSSelectedServicesSorted selectedServicesSorted) {
		appointment.setApptRequestServices( selectedServicesSorted );
	}

	@Override
	public OSSServicesPriceSummary getApptRequestedServicesSummary() {
		return appointment.getApptRequestedServicesSummary();
	}

	@Override
	public void setApptRequestedServicesSummary( OSSServicesPriceSummary summary) {
		appointment.setApptRequestedServicesSummary( summary );
	}

	@Override
	public String getApptCustomerConcernsComment() {
		// Reads appointment's getApptCustomerConcernsInfo, while the setter below writes through
		// setApptCustomerConcernsComment.
		return appointment.getApptCustomerConcernsInfo();
	}

	@Override
	public void setApptCustomerConcernsComment(String customerConcernsComment) {
		appointment.setApptCustomerConcernsComment( customerConcernsComment );
	}

	@Override
	public void setApptAdvisor(OSSAdvisor advisor) {
		appointment.setApptAdvisor( advisor );
	}

	@Override
	public OSSAdvisor getApptAdvisor() {
		return appointment.getApptAdvisor();
	}

	@Override
	public void setApptTransportationOption(OSSTransportation transportationOption) {
		appointment.setApptTransportationOption( transportationOption );
	}

	@Override
	public OSSTransportation getApptTransportationoption() {
		return appointment.getApptTransportationOption();
	}

	@Override
	public void setApptDate(Date date) {
		appointment.setApptDate( date );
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
	public void showGenericErrorMessage( DialogInterface.OnClickListener listener) {
		appointment.showGenericErrorMessage();
	}

	@Override
	public void confirmedAppointment() {
		// Pops the pages above homeFragmentTag (set by scheduleOSS or
		// openVehicleContactInfoForEditAppointment; the tab's home) in one transaction, so the
		// pages between are not re-created on the way.
		goBackToHome(false, 0, 0);
	}

	@Override
	public boolean isEditingAppointment() {
		return appointment.isEditingAppt();
	}

	@Override
	public String getAppointmentId() {
		return appointment.getAppointmentID();
	}

	/**
	 * The original transportation, advisor and date accessors are separate calls on appointment
	 * from the current ones above. This class keeps both sets side by side and does not copy one
	 * into the other.
	 */
	@Override
	public OSSTransportation getOriginalTransportationOption() {
		return appointment.getOriginalTransportationOption();
	}

	@Override
	public void setOriginalTransportationOption(OSSTransportation transportationOption) {
		appointment.setOriginalTransportationOption( transportationOption );
	}

	@Override
	public OSSAdvisor getOriginalAdvisor() {
		return appointment.getOriginalAdvisor();
	}

	@Override
	public void setOriginalAdvisor(OSSAdvisor advisor) {
		appointment.setOriginalAdvisor( advisor );
	}

	@Override
	public Date getOriginalApptDate() {
		return appointment.getOriginalApptDate();
	}

	@Override
	public void setOriginalApptDate(Date date) {
		appointment.setOriginalApptDate( date );
	}

	/**
	 * Returns whatever the garage path last passed to setUserSelectedVehicle, which may be null.
	 */
	@Override
	public VehicleManagerInterface getUserSelectedVehicle() {
		return appointment.getUserSelectVehicle();
	}

	@Override
	public void openFindMyVin() {
		// Opens the add-vehicle VIN help page under this flow's own tag.
		goForwardToPage(new AddVehicleFragmentWhereToFindVin(), TAG_FRAGMENT_FIND_MY_VIN, false);
	}

	@Override
	public void openSelectVehicleYMMFragment() {
		goForwardToPage(new OssSelectVehicleYMMFragment(), OssTabManagerNew.TAG_FRAGMENT_SELECT_VEHICLE_YMM, false);
	}

	/**
	 * A company car first gets a disclaimer dialog. OK only dismisses it, while the view-more
	 * button dismisses it and then goes to navigation tab 6 with the company-car tag.
	 */
	@Override
	public void openVehicleContactInfoFragmentFromGarage( VehicleManagerInterface vehicle) {
		// A null vehicle skips the disclaimer check but is still stored below.
		if( vehicle != null ){
			if( vehicle.isCompanyCar()){
				// The Android dialog is shown without blocking, so the vehicle is stored right
				// away, whichever button is pressed later.
				AlertDialogUtil.showDefaultDialog(activity, R.string.company_car_service_appointment_disclaimer_title, R.string.company_car_service_appointment_disclaimer_body, R.string.App_Button_Ok, R.string.company_car_service_appointment_disclaimer_view_more, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						NavigationUtil.goToNavigationTab(6, "tag_fragment_company_car", activity, false);
					}

				});
			}
		}
		// The only step on this path. No page is pushed here.
		appointment.setUserSelectedVehicle( vehicle );
	}

	@Override
	public void openVehicleContactInfoFragmentFromScan(String vin) {
		// The scan path only hands the VIN to appointment. This method opens no page.
		appointment.setVIN( vin );
	}

	@Override
	public void openVehicleContactInfoFragmentViaYMM() {
		// The year-make-model path asks appointment for the specific model information. This
		// method pushes no page itself.
		appointment.getSpecificCarModelInformation();
	}

	@Override
	public void openTransDriveEngineFragment(String brandName, String year, String model) {
		goForwardToPage(new OssTransDriveEngineFragment(), OssTabManagerNew.TAG_FRAGMENT_SELECT_VEHICLE_TRANS_ENGINE_DRIVE, false);
	}

	/**
	 * Forwards to TabManager's implementation with the tags and count unchanged.
	 */
	@Override
	public void removeFragmentToSpecificFragment(String[] tags, int backPressedCount) {
		super.removeFragmentToSpecificFragment(tags, backPressedCount);
	}

	/**
	 * Stores the year-make-model selection in appointment. getManufacturerId and the getYMM
	 * getters below read these values back from it.
	 */
	@Override
	public void setSelectVehicleYMMManufacturerYearModel(int ymmManuf, String ymmManufBrand, String year, String model,int ymmBrand){
		appointment.setYMMManufacturerYearModel( ymmManuf, ymmManufBrand, year, model, ymmBrand);
	}
	
	@Override
	public int getManufacturerId(){
		// Calls appointment's getYMMMaufacturerId, spelled as it stands there.
		return appointment.getYMMMaufacturerId();
	}

	@Override
	public String getYMMManufacturer(){
		return appointment.getYMMManufacturer();
	}
	
	@Override
	public String getYMMYear(){
		return appointment.getYMMYear();
	}
	
	@Override
	public String getYMMModel(){
		return appointment.getYMMModel();
	}

	@Override
	public int getYMMBrand(){
		return appointment.getYMMBrand();
	}

	@Override
	public void setSelectedVehicleYMMDetailSet( boolean set){
		// Records in appointment whether the year-make-model details are set.
		// getSelectedVehicleYMMDetails returns that flag.
		appointment.setYMMDetailsSet( set );
	}
	 
	@Override
	public boolean getSelectedVehicleYMMDetails(){
		return appointment.isYMMDetailsSet();
	}
	
	@Override
	public void setTransmissionEngineDriveTrain(String transmission, String engine, String driveTrain){
		// Stores the three strings together. getTransmission, getEngine and getDriveTrain each
		// read one of them back from appointment.
		appointment.setYMMTransmissionEngineDriveTrain( transmission,  engine,  driveTrain );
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
	public void isEditTransmissionEngineDriveTrainData(boolean isEdit) {
		// Passes the edit flag to appointment's isTransmissionEngineDriveTrainDataEdit. The method
		// returns nothing despite its name.
		appointment.isTransmissionEngineDriveTrainDataEdit( isEdit );
	}

	@Override
	public boolean isTransmissionEngineDriveTrainDataSet(){
		return appointment.isTransmissionEngineDriveTrainDataSet();
	}

	@Override
	public void setOssCurrentVehicle(OSSVehicle ossCurrentVehicle) {
		appointment.setOssCurrentVehicle( ossCurrentVehicle );
	}

	/**
	 * Edit entry point. Unlike scheduleOSS, it takes the dealer and vehicle from the guest values
	 * on pelvizoApp and uses the constructor without the host. It always opens the account details
	 * page, even when inOssApptInfo is null or fails to parse.
	 */
	protected void openVehicleContactInfoForEditAppointment(String inOssApptInfo, String inHomeFragmentTag) {
		// Overwrites any home tag left from an earlier flow.
		homeFragmentTag = inHomeFragmentTag;

		OSSApptInfo ossAppInfo = null;
		// The try block is the whole body of this unbraced if, so a null string skips straight to
		// building the appointment.
		if (inOssApptInfo != null)
			try {
				ossAppInfo = OSSApptInfo.deserialize(inOssApptInfo);
			} catch (Exception e) {
				if (null != PelvizoApp.getInstance())
					PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
			}
		// Replaces any earlier appointment. The guest dealer and guest vehicle are read from
		// pelvizoApp when this line runs.
		appointment = new OssAppointmentNew(activity, ossAppInfo, pelvizoApp.getGuestDealer(), pelvizoApp.getGuestVehicle());
		// Pushes the account details page the same way the show method does, under the
		// vehicle-contact-info tag.
		showAccountDetailsFragment();
	}

}
