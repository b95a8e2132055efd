/*
 * Hosts the service-appointment booking flow inside a tab. scheduleOSS builds one OSSAppointment
 * that holds the booking state, and most getters and setters here only forward to it, so the
 * flow's fragments read and write that single object through this host. The show methods push each
 * step's fragment onto the inherited page stack under its own tag. confirmedAppointment unwinds
 * that stack back to the page whose tag was given to scheduleOSS. scheduleOSS must run before any
 * forwarding method, because appointment stays null until then.
 */
package com.pelvizo.companion.base;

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
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSAppointment;
import com.pelvizo.companion.features.more.dealer.oss.OSSConfirmationFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSFragmentAccountDetails;
import com.pelvizo.companion.features.more.dealer.oss.OSSFragmentDate;
import com.pelvizo.companion.features.more.dealer.oss.OSSFragmentNonValidAccount;
import com.pelvizo.companion.features.more.dealer.oss.OSSFragmentNonValidAccountVerify;
import com.pelvizo.companion.features.more.dealer.oss.OSSFragmentNonValidVIN;
import com.pelvizo.companion.features.more.dealer.oss.OSSFragmentServices;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.NavigationUtil;

import java.util.Date;

public abstract class OSSTabManager extends TabManager implements OSSHostInterface {

	/**
	 * Each step fragment is added under one of these fixed tags, so pages can be told apart on the
	 * stack and found again by tag when TabManager.rebuildFragmentDeque restores the stack.
	 */
	private static final String TAG_NON_VALID_VIN = "oss_fragment_tag_non_valid_vin";
	private static final String TAG_NON_VALID_ACCOUNT_IDENTIFY = "oss_fragment_tag_non_valid_account_identify";
	private static final String TAG_NON_VALID_ACCOUNT = "oss_fragment_tag_non_valid_account";
	private static final String TAG_ACCOUNT_DETAILS = "oss_fragment_tag_account_details";
	private static final String TAG_SERVICES = "oss_fragment_tag_services";
	private static final String TAG_CONFIRMATION = "oss_fragment_tag_confirmation";
	private static final String TAG_DATE = "oss_fragment_tag_date";
	/**
	 * Holds all booking state for the flow; created by scheduleOSS and dereferenced by every
	 * forwarding method, which therefore fails if scheduleOSS has not run yet.
	 */
	private OSSAppointment appointment;
	/**
	 * Tag of the page that confirmedAppointment pops back to; it is set per flow by scheduleOSS
	 * rather than taken from getHomeFragmentTag.
	 */
	private String homeFragmentTag;


	/***** Lifecycle *****/

	public OSSTabManager(ToolbarFragmentActivity activity) {
		super(activity);
	}

	/***** Public Methods *****/

	protected void scheduleOSS(String serializedAppointment, String homeFragmentTag) {

		// Stored first so that confirmedAppointment can later find the page this flow started
		// from.
		this.homeFragmentTag = homeFragmentTag;

		// Show the company car service appointment disclaimer
		if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().isCompanyCar()) {
			// The dialog does not block: the method goes on and builds the appointment while the
			// dialog is still showing. The first button only dismisses it; the second dismisses it
			// and then switches the app to another navigation tab through NavigationUtil.
			AlertDialogUtil.showDefaultDialog(this.activity,
					R.string.company_car_service_appointment_disclaimer_title,
					R.string.company_car_service_appointment_disclaimer_body,
					R.string.App_Button_Ok,
					R.string.company_car_service_appointment_disclaimer_view_more,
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
							NavigationUtil.goToNavigationTab(
									6, "tag_fragment_company_car", activity, false);
						}
					});
		}

		// Stays null when no serialized appointment is given or when parsing fails, so both cases
		// build the appointment with null info.
		OSSApptInfo apptInfo = null;
		if (serializedAppointment != null) {
			try {
				apptInfo = OSSApptInfo.deserialize(serializedAppointment);
			} catch (Exception e) {
				// The app instance is checked before logging; a parse failure is only logged and
				// not rethrown, so the flow continues.
				if (PelvizoApp.getInstance() != null)
					PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
			}
		}

		// A new OSSAppointment replaces any earlier one, so calling scheduleOSS again discards the
		// previous flow's selections.
		appointment = new OSSAppointment(this, activity, apptInfo, null);
	}

	@Override
	public void showNonValidVINFragment() {
		// Pushes a new fragment instance with state loss disallowed, so commit() is used.
		// goForwardToPage does nothing while the activity is stopped, and the other show methods
		// below work the same way.
		goForwardToPage(new OSSFragmentNonValidVIN(),
				TAG_NON_VALID_VIN,false);
	}

	@Override
	public void showNonValidAccountIdentifyFragment() {
		goForwardToPage(new OSSFragmentNonValidAccountVerify(),
				TAG_NON_VALID_ACCOUNT_IDENTIFY,false);
	}

	@Override
	public void showNonValidAccountFragment() {
		goForwardToPage(new OSSFragmentNonValidAccount(),
				TAG_NON_VALID_ACCOUNT,false);
	}

	@Override
	public void showAccountDetailsFragment() {
		goForwardToPage(new OSSFragmentAccountDetails(),
				TAG_ACCOUNT_DETAILS,false);
	}

	@Override
	public void showServicesFragment() {
		goForwardToPage(new OSSFragmentServices(),
				TAG_SERVICES,false);
	}

	@Override
	public void showDateFragment() {
		goForwardToPage(new OSSFragmentDate(),
				TAG_DATE,false);
	}

	@Override
	public void showConfirmationFragment() {
		goForwardToPage(new OSSConfirmationFragment(),
				TAG_CONFIRMATION, false);
	}

	//Geting methods
	@Override
	public PelvizoDealer getFavDealer() {
		// From here on, each getter and setter passes straight through to the shared appointment,
		// so every step fragment sees the values that earlier steps set.
		return appointment.getFavDealer();
	}

	@Override
	public OSSVehicle getOssCurrentVehicle() {
		return appointment.getOssCurrentVehicle();
	}

	@Override
	public void setOssCurrentVehicle(OSSVehicle currentVehicle) {
       // nothing to do here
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
	public void setOssCurrentUser(OSSCustomer customer) {
		appointment.setOssCurrentUser(customer);
	}

	@Override
	public OSSDealerDepartment getOssDealerDepartment() {
		return appointment.getOssDealerDepartment();
	}

	@Override
	public void setOssDealerDepartment(OSSDealerDepartment department) {
		appointment.setOssDealerDepartment(department);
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
	public void setApptRequestedServicesSummary(OSSServicesPriceSummary summary) {
		appointment.setApptRequestedServicesSummary(summary);
	}

	@Override
	public String getApptCustomerConcernsComment() {
		// The comment getter returns the appointment's concerns info value.
		return appointment.getApptCustomerConcernsInfo();
	}

	@Override
	public void setApptCustomerConcernsComment(String apptCustomerConcernsComment) {
		appointment.setApptCustomerConcernsComment(apptCustomerConcernsComment);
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
	public void setApptTransportationOption(OSSTransportation option) {
		appointment.setApptTransportationOption(option);
	}

	@Override
	public OSSTransportation getApptTransportationoption() {
		return appointment.getApptTransportationOption();
	}

	@Override
	public void setApptDate(Date apptDate) {
		appointment.setApptDate(apptDate);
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
	public void showGenericErrorMessage(DialogInterface.OnClickListener onSuccessAction) {
		appointment.showGenericErrorMessage();
	}

	@Override
	public void confirmedAppointment() {
		//go back to services/Service Appointment fragment
		while(!fragments.peek().getTag().equals(homeFragmentTag)) {
			goBack(false, 0, 0);
		}
	}

	@Override
	public boolean isEditingAppointment() {
		// Edit state and appointment id both come from the appointment built in scheduleOSS.
		return appointment.isEditingAppt();
	}

	@Override
	public String getAppointmentId() {
		return appointment.getAppointmentID();
	}

	@Override
	public void setOriginalTransportationOption(OSSTransportation option) {
		// The original transportation, advisor and date each have their own setters and getters on
		// the appointment, apart from setApptTransportationOption, setApptAdvisor and setApptDate,
		// so both the original and the new value can be held at once.
		appointment.setOriginalTransportationOption(option);
	}

	@Override
	public OSSTransportation getOriginalTransportationOption() {
		return appointment.getOriginalTransportationOption();
	}

	@Override
	public void setOriginalAdvisor(OSSAdvisor originalAdvisor) {
		appointment.setOriginalAdvisor(originalAdvisor);
	}

	@Override
	public OSSAdvisor getOriginalAdvisor() {
		return appointment.getOriginalAdvisor();
	}

	@Override
	public void setOriginalApptDate(Date date) {
		appointment.setOriginalApptDate(date);
	}

	@Override
	public Date getOriginalApptDate() {
		return appointment.getOriginalApptDate();
	}

	@Override
	public PelvizoDealer getNearestDealer() {
		//TODO:add support for nearest dealer
		return null;
	}

	@Override
	public VehicleManagerInterface getUserSelectedVehicle() {
		//TODO:add support for SelectedVehicle
		return null;
	}

	@Override
	public String getYMMYear() {
		//TODO:add support for getYMMYear
		return null;
	}

	@Override
	public String getYMMModel() {
		//TODO:add support for getYMMModel
		return null;
	}

	@Override
	public String getYMMManufacturer() {
		//TODO:add support for getYMMManufacturer
		return null;
	}

	@Override
	public int getYMMBrand() {
		//TODO:add support for getYMMBrand
		return 0;
	}

	@Override
	public void setSelectVehicleYMMManufacturerYearModel(int brandId, String year, String manufacturer, String model,int selectedBrand) {
		//TODO:add support for setSelectVehicleYMMManufacturerYearModel
	}

	@Override
	public boolean getSelectedVehicleYMMDetails() {
		//TODO:add support for getSelectedVehicleYMMDetails
		return false;
	}

	@Override
	public void setSelectedVehicleYMMDetailSet(boolean selectedVehicleYmmDetailsAlreadyPopulated) {
		//TODO:add support for setSelectedVehicleYMMDetailSet
	}

	@Override
	public int getManufacturerId() {
		//TODO:add support for getManufacturerId
		return 0;
	}

	@Override
	public void setTransmissionEngineDriveTrain(String transmission, String engine, String driveTrain) {
		//TODO:add support for setTransmissionEngineDriveTrain
	}


	@Override
	public boolean isTransmissionEngineDriveTrainDataSet() {
		//TODO:add support for isTransmissionEngineDriveTrainDataSet
		return false;
	}

	@Override
	public String getTransmission() {
		//TODO:add support for getTransmission
		return null;
	}

	@Override
	public String getEngine() {
		//TODO:add support for getEngine
		return null;
	}

	@Override
	public String getDriveTrain() {
		//TODO:add support for getDriveTrain
		return null;
	}

	@Override
	public void isEditTransmissionEngineDriveTrainData(boolean isEditTransmissionEngineDriveTrainData) {
		//TODO:add support for isEditTransmissionEngineDriveTrainData
	}
}
