/*
 * Declares what a scheduling host must offer. That covers moving between the flow's pages, the
 * dealer, vehicle and customer chosen so far, and the year, make and model details of a vehicle
 * picked without a VIN. It also covers the appointment request being filled in and the starting
 * values of an appointment being edited. Pages call the show methods to move on and the setters to
 * record each choice. Most values have a getter paired with their setter, so a later page can read
 * what an earlier one stored.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.content.DialogInterface;

import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.Date;

/**
 * The host of an online service scheduling flow: the tab (OSSTabManager, OssTabManagerNew) or the
 * activity (OssManager) that owns the appointment being built and moves between its pages. Every
 * page reads and writes the appointment through this interface.
 */
public interface OSSHostInterface {

    /* Pages */

    void showNonValidVINFragment();

    void showNonValidAccountIdentifyFragment();

    void showNonValidAccountFragment();

    void showAccountDetailsFragment();

    void showServicesFragment();

    void showDateFragment();

    void showConfirmationFragment();

    /**
     * Pops backPressedCount pages off the flow. The tags are not used.
     */
    void removeFragmentToSpecificFragment(String[] tags, int backPressedCount);

    /**
     * Unwinds the flow back to the page it was started from.
     */
    void confirmedAppointment();

    /**
     * The listener is handed over for the error message's button.
     */
    void showGenericErrorMessage(DialogInterface.OnClickListener onClickListener);

    /* Dealer, vehicle and customer */

    PelvizoDealer getFavDealer();

    PelvizoDealer getNearestDealer();

    VehicleManagerInterface getUserSelectedVehicle();

    OSSVehicle getOssCurrentVehicle();

    void setOssCurrentVehicle(OSSVehicle vehicle);

    OSSCustomerPreview getOssCurrentUserPreview();

    OSSCustomer getOssCurrentUser();

    void setOssCurrentUser(OSSCustomer customer);

    OSSDealerDepartment getOssDealerDepartment();

    void setOssDealerDepartment(OSSDealerDepartment department);

    /* Year, make and model of a vehicle picked without a VIN */

    void setSelectVehicleYMMManufacturerYearModel(int manufacturerId, String manufacturer, String year, String model, int brand);

    /**
     * These five getters read back the values that setSelectVehicleYMMManufacturerYearModel takes
     * in a single call.
     */
    int getManufacturerId();

    String getYMMManufacturer();

    String getYMMYear();

    String getYMMModel();

    int getYMMBrand();

    /**
     * This flag is kept apart from the five year, make and model values and has its own getter,
     * getSelectedVehicleYMMDetails.
     */
    void setSelectedVehicleYMMDetailSet(boolean set);

    boolean getSelectedVehicleYMMDetails();

    /**
     * The three strings are set together and read back through getTransmission, getEngine and
     * getDriveTrain.
     */
    void setTransmissionEngineDriveTrain(String transmission, String engine, String driveTrain);

    boolean isTransmissionEngineDriveTrainDataSet();

    void isEditTransmissionEngineDriveTrainData(boolean edit);

    String getTransmission();

    String getEngine();

    String getDriveTrain();

    /* The appointment request */

    OSSBookApptRequest getApptRequestObject();

    /**
     * The request takes the vehicle in its OSSCustomerPreview.Vehicle form, while the flow's own
     * current vehicle is an OSSVehicle.
     */
    void setApptRequestVehicle(OSSCustomerPreview.Vehicle vehicle);

    void setApptRequestCustomer(OSSCustomer customer);

    void setApptRequestMileage(OSSMileage mileage);

    OSSSelectedServicesSorted getApptRequestServices();

    void setApptRequestServices(OSSSelectedServicesSorted selectedServices);

    OSSServicesPriceSummary getApptRequestedServicesSummary();

    void setApptRequestedServicesSummary(OSSServicesPriceSummary summary);

    String getApptCustomerConcernsComment();

    void setApptCustomerConcernsComment(String comment);

    OSSAdvisor getApptAdvisor();

    void setApptAdvisor(OSSAdvisor advisor);

    OSSTransportation getApptTransportationoption();

    void setApptTransportationOption(OSSTransportation option);

    Date getApptDate();

    void setApptDate(Date date);

    /* Editing an existing appointment */

    boolean isEditingAppointment();

    String getAppointmentId();

    /**
     * The Original methods hold an edited appointment's starting transportation, advisor and date.
     * They sit beside the values set through the Appt methods.
     */
    OSSTransportation getOriginalTransportationOption();

    void setOriginalTransportationOption(OSSTransportation option);

    OSSAdvisor getOriginalAdvisor();

    void setOriginalAdvisor(OSSAdvisor advisor);

    Date getOriginalApptDate();

    void setOriginalApptDate(Date date);
}
