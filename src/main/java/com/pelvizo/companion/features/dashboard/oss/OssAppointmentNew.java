/*
 * Holds the state of one dealer service appointment, either a new booking or an edit of an
 * existing one, and drives the asynchronous chain that identifies the vehicle and matches the
 * signed-in app user to a dealer customer record. Host screens fill in services, advisor,
 * transportation, mileage and times through getters and setters that all write into one request
 * object, newApptRequest. The lookup chain runs checkVehicleInfo, then a customer query by VIN,
 * then either getCustomerMatch followed by verification, or a query by the user's email followed
 * by verification or a fallback to the app's own profile. The callbacks share ossCurrentVehicle,
 * ossCurrentUserPreview and ossCurrentUser, and every ending branch hides the full-page progress
 * before telling ossHost which screen to show.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreviewList;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSLink;
import com.obdaren.fcaclient.data.oss.OSSMatchedCustomer;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSMiniCustomer;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.data.oss.OSSVehicleLinks;
import com.obdaren.fcaclient.data.oss.OSSVerifyUserResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;
import java.util.Date;

public class OssAppointmentNew {
    public static final String APPOINTMENT_INFO = "key_appointment_info";

    /**
     * Non-null only when editing an existing appointment; isEditingAppt and getAppointmentID both
     * depend on it.
     */
    private OSSApptInfo apptInfo;
    private PelvizoApp pelvizoApp;
    private UserManagerInterface currentUser;
    private VehicleManagerInterface currentVehicle;
    /**
     * Dealer that every client call is sent to; its dealer id is cached in dealerOSSId at
     * construction, and its pilot flag is read fresh on each call.
     */
    private PelvizoDealer mOSSDealer;

    private PelvizoDealer favDealer;
    private PelvizoDealer mNearestDealer;
    /**
     * Whether the year, make and model details have been set.
     */
    private boolean mIsDetailsSet = false;

    /**
     * Whether the transmission, engine and drive train details have been set.
     */
    private boolean mIsTransmissionEngineDriveTrainDetailsSets = false;
    /**
     * Manufacturer, year and model details, set by setYMMManufacturerYearModel or by the second
     * constructor; getCustomerMatch and getSpecificCarModelInformation send them to the client.
     */
    private int mYMMBrand;
    private String mYMMManufacturer;
    private int mManufacturerId;
    private String mYMMYear;
    private String mYMMModel;


    private String mYMMTransmission;
    private String mYMMEngine;
    private String mYMMDriveTrain;

    /**
     * Set by checkVehicleInfo (VehicleType 1), getSpecificCarModelInformation (VehicleType 3) or
     * the second constructor; getCustomerMatch reads VehicleType from it, so it must be non-null
     * before that method runs.
     */
    OSSVehicle ossCurrentVehicle;
    /**
     * Dealer customer record that the flow ends with, either returned by a verification or
     * matching call or built from the app user's profile; the host reads it after
     * showAccountDetailsFragment.
     */
    OSSCustomer ossCurrentUser;
    /**
     * First preview from the latest customer query; whether it has an email hint decides between
     * email-based and phone-based verification.
     */
    OSSCustomerPreview ossCurrentUserPreview;
    OSSDealerDepartment ossDealerDepartment;

    /**
     * Request being built; each constructor creates it empty, and all the appointment getters and
     * setters below read or write it directly.
     */
    private OSSBookApptRequest newApptRequest;
    private VehicleManagerInterface mUserSelectedVehicle;
    private OSSHostInterface ossHost;
    private ToolbarFragmentActivity activity;


    private FCAOSSClient fcaossClient;

    private String dealerOSSId;
    /**
     * VIN used for the vehicle lookup, the customer query, the vehicle link and the VIN-based
     * verification calls.
     */
    private String mVIN;

    private int fcaEnvironment;


    /**
     * Constructor used with a host. The dealer must be non-null because its id is read at once.
     * With an existing appointment it seeds the request and starts the vehicle lookup straight
     * away, so construction already shows progress and makes network calls; for a new booking
     * nothing is fetched until setUserSelectedVehicle or setVIN is called.
     */
    public OssAppointmentNew(OSSHostInterface ossHost, ToolbarFragmentActivity activity, OSSApptInfo appt, PelvizoDealer ossDealer) {
        this.ossHost = ossHost;
        this.activity = activity;
        this.apptInfo = appt;
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();
        mOSSDealer = ossDealer;
        dealerOSSId = mOSSDealer.getOSSDealerId();
        newApptRequest = new OSSBookApptRequest();
        fcaEnvironment = pelvizoApp.getFCAEnvironment();
        fcaossClient = FCAOSSClient.getInstance();


        // Transportation, advisor and time go into both the original and the current slots, so the
        // request carries the values before editing alongside whatever the user changes them to.
        if (appt != null) {
            newApptRequest.setOriginalTransportationOption(appt.getTransportationOptions());
            newApptRequest.setTransportation(appt.getTransportationOptions());
            newApptRequest.setOriginalAdvisor(appt.getAdvisor());
            newApptRequest.setAdvisor(appt.getAdvisor());
            newApptRequest.setServices(appt.getServices());
            newApptRequest.setCustomer(appt.getCustomer());
            newApptRequest.setCustomerConcernsInfo(appt.getCustomerConcernsInfo());
            newApptRequest.setMileage(appt.getMileage());
            newApptRequest.setOriginalTime(appt.getScheduledTime());
            newApptRequest.setScheduledTime(appt.getScheduledTime());
        }


        // The VIN comes from the app user's current vehicle, not from the appointment, and
        // checkVehicleInfo then runs the full identification chain.
        if (appt != null) {
            mVIN = pelvizoApp.getCurrentUser().getCurrentVehicle().getVIN();
            checkVehicleInfo();
        }


    }

    /**
     * Constructor for a vehicle that is already known: it stores the vehicle, and when editing it
     * seeds the request and the model-detail fields from that vehicle; it starts no lookup and
     * assigns no host. When editing, the vehicle's year, model, transmission, engine and train
     * must all be non-null because their names are read.
     */
    public OssAppointmentNew(ToolbarFragmentActivity activity, OSSApptInfo appt, PelvizoDealer ossDealer, OSSVehicle ossVehicle) {
        this.activity = activity;
        this.apptInfo = appt;
        pelvizoApp = PelvizoApp.getInstance();
        mOSSDealer = ossDealer;
        dealerOSSId = mOSSDealer.getOSSDealerId();
        newApptRequest = new OSSBookApptRequest();
        fcaEnvironment = pelvizoApp.getFCAEnvironment();
        fcaossClient = FCAOSSClient.getInstance();
        ossCurrentVehicle = ossVehicle;
        if (appt != null) {
            ossCurrentUser = appt.getCustomer();
            newApptRequest.setOriginalTransportationOption(appt.getTransportationOptions());
            newApptRequest.setTransportation(appt.getTransportationOptions());
            newApptRequest.setOriginalAdvisor(appt.getAdvisor());
            newApptRequest.setAdvisor(appt.getAdvisor());
            // The preview vehicle is built from the same names that are copied into the
            // model-detail fields just below, keeping the request vehicle and those fields in
            // agreement.
            OSSCustomerPreview.Vehicle vehicle = new OSSCustomerPreview.Vehicle(ossVehicle, activity, this.fcaEnvironment, dealerOSSId, mOSSDealer.getOssPilotFlag(), ossVehicle.manufacturerId,
                    ossVehicle.getYear().getName(), ossVehicle.getModel().getName(),
                    ossVehicle.getTransmission().getName(), ossVehicle.getEngine().getName(), ossVehicle.getTrain().getName());
            newApptRequest.setVehicle(vehicle);
            mManufacturerId = ossVehicle.manufacturerId;
            mYMMYear = ossVehicle.getYear().getName();
            mYMMModel = ossVehicle.getModel().getName();
            mYMMTransmission = ossVehicle.getTransmission().getName();
            mYMMEngine = ossVehicle.getEngine().getName();
            mYMMDriveTrain = ossVehicle.getTrain().getName();
            newApptRequest.setServices(appt.getServices());
            newApptRequest.setCustomer(appt.getCustomer());
            newApptRequest.setCustomerConcernsInfo(appt.getCustomerConcernsInfo());
            newApptRequest.setMileage(appt.getMileage());
            newApptRequest.setOriginalTime(appt.getScheduledTime());
            newApptRequest.setScheduledTime(appt.getScheduledTime());
        }
    }

    /**
     * True only when the instance was constructed with an existing appointment.
     */
    public boolean isEditingAppt() {
        return apptInfo != null;
    }


    /**
     * Returns the dealer given to the constructor, exactly as getNearestDealer does.
     */
    public PelvizoDealer getFavDealer() {
        return mOSSDealer;
    }

    public PelvizoDealer getNearestDealer() {
        return mOSSDealer;
    }


    public OSSVehicle getOssCurrentVehicle() {
        return ossCurrentVehicle;
    }

    public void setOssCurrentVehicle(OSSVehicle ossCurrentVehicle) {
        this.ossCurrentVehicle = ossCurrentVehicle;
    }

    public OSSCustomerPreview getOssCurrentUserPreview() {
        return ossCurrentUserPreview;
    }

    public OSSCustomer getOssCurrentUser() {
        return ossCurrentUser;
    }

    public void setOssCurrentUser(OSSCustomer ossCurrentUser) {
        this.ossCurrentUser = ossCurrentUser;
    }

    public OSSDealerDepartment getOssDealerDepartment() {
        return ossDealerDepartment;
    }

    public void setOssDealerDepartment(OSSDealerDepartment ossDealerDepartment) {
        this.ossDealerDepartment = ossDealerDepartment;
    }

    public void setApptRequestVehicle(OSSCustomerPreview.Vehicle vehicle) {
        newApptRequest.setVehicle(vehicle);
    }

    public void setApptRequestCustomer(OSSCustomer customer) {
        newApptRequest.setCustomer(customer);
    }

    public void setApptRequestMileage(OSSMileage mileage) {
        newApptRequest.setMileage(mileage);
    }

    public OSSSelectedServicesSorted getApptRequestServices() {
        return newApptRequest.getServices();
    }

    public void setApptRequestServices(OSSSelectedServicesSorted services) {
        newApptRequest.setServices(services);
    }

    /**
     * Returns null while no services container exists yet.
     */
    public OSSServicesPriceSummary getApptRequestedServicesSummary() {
        if (newApptRequest.getServices() != null)
            return newApptRequest.getServices().getSummary();
        else
            return null;
    }

    /**
     * Creates an empty services container on first use, so a price summary can be stored before
     * any service has been chosen.
     */
    public void setApptRequestedServicesSummary(OSSServicesPriceSummary summary) {
        if (newApptRequest.getServices() == null)
            newApptRequest.setServices(new OSSSelectedServicesSorted());
        newApptRequest.getServices().setSummary(summary);
    }


    public String getApptCustomerConcernsInfo() {
        return newApptRequest.getCustomerConcernsInfo();
    }

    /**
     * Writes the same concerns field that getApptCustomerConcernsInfo reads.
     */
    public void setApptCustomerConcernsComment(String comment) {
        newApptRequest.setCustomerConcernsInfo(comment);
    }

    public void setApptAdvisor(OSSAdvisor advisor) {
        newApptRequest.setAdvisor(advisor);
    }

    public OSSAdvisor getApptAdvisor() {
        return newApptRequest.getAdvisor();
    }

    public void setApptTransportationOption(OSSTransportation transportation) {
        newApptRequest.setTransportation(transportation);
    }

    public OSSTransportation getApptTransportationOption() {
        return newApptRequest.getTransportationOption();
    }

    /**
     * The original values describe the appointment before editing, while setApptDate,
     * setApptAdvisor and setApptTransportationOption hold the user's current choices; the request
     * carries both sets.
     */
    public void setOriginalApptDate(Date date) {
        newApptRequest.setOriginalTime(date);
    }

    public Date getOriginalApptDate() {
        return newApptRequest.getOriginalTime();
    }

    public void setOriginalTransportationOption(OSSTransportation transportation) {
        newApptRequest.setOriginalTransportationOption(transportation);
    }

    public OSSTransportation getOriginalTransportationOption() {
        return newApptRequest.getOriginalTransportationOption();
    }

    public void setOriginalAdvisor(OSSAdvisor advisor) {
        newApptRequest.setOriginalAdvisor(advisor);
    }

    public OSSAdvisor getOriginalAdvisor() {
        return newApptRequest.getOriginalAdvisor();
    }

    public void setApptDate(Date newAppointTime) {
        newApptRequest.setScheduledTime(newAppointTime);
    }

    public Date getApptDate() {
        return newApptRequest.getScheduledTime();
    }

    /**
     * Returns the live request held by this object, so changes made through it affect what the
     * setters here have built.
     */
    public OSSBookApptRequest getApptRequestObject() {
        return newApptRequest;
    }


    public VehicleManagerInterface getUserSelectVehicle() {
        return mUserSelectedVehicle;
    }

    /**
     * The vehicle must be non-null since its VIN is read at once; storing it also lets
     * checkVehicleInfo copy its company-car flag onto the looked-up vehicle before the customer
     * query starts.
     */
    public void setUserSelectedVehicle(VehicleManagerInterface userSelectedVehicle) {
        this.mUserSelectedVehicle = userSelectedVehicle;
        mVIN = this.mUserSelectedVehicle.getVIN();
        checkVehicleInfo();
    }

    /**
     * Skips the vehicle lookup and goes straight to the customer query by VIN, so whatever vehicle
     * is already held in ossCurrentVehicle is used if getCustomerMatch runs later.
     */
    public void setVIN(String vin) {
        mVIN = vin;

        getCustomerHintInfo();
    }


    /**
     * Handles verification by last name plus email or phone, started from verifyEmailCallback. A
     * valid result stores the customer and opens account details; an invalid result or a failure
     * opens the non-valid VIN screen. Screen changes run inside the hide listener, so they happen
     * only once the progress has been taken down.
     */
    private FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> getUserForNewVinCallback = new FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException>() {

        @Override
        public void start() {

        }

        @Override
        public void success(final OSSVerifyUserResponse result) {
            // When the activity is gone or stopped nothing is done, leaving the progress as it is
            // and showing no screen.
            if (isValidActivity()) {

                if (result.isValid()) {
                    activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            ossCurrentUser = result.getCustomer();
                            ossHost.showAccountDetailsFragment();
                        }
                    });
                } else {
                    activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            ossHost.showNonValidVINFragment();
                        }
                    });
                }
            }
        }


        @Override
        public void failure(FCAClientException e) {
            if (isValidActivity()) {
                activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        ossHost.showNonValidVINFragment();
                    }
                });
            }
        }

        @Override
        public void complete() {

        }
    };


    /**
     * Handles VIN-based verification after getCustomerMatch has found a customer. It works like
     * getUserForNewVinCallback except that invalid results and failures open the non-valid account
     * identification screen instead of the non-valid VIN screen.
     */
    private FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> validateUserCallback = new FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException>() {

        @Override
        public void start() {

        }

        @Override
        public void success(final OSSVerifyUserResponse result) {
            if (isValidActivity()) {

                if (result.isValid()) {
                    activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            ossCurrentUser = result.getCustomer();
                            ossHost.showAccountDetailsFragment();
                        }
                    });
                } else {
                    activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            ossHost.showNonValidAccountIdentifyFragment();
                        }
                    });
                }
            }
        }


        @Override
        public void failure(FCAClientException e) {
            if (isValidActivity()) {
                activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        ossHost.showNonValidAccountIdentifyFragment();
                    }
                });
            }
        }

        @Override
        public void complete() {

        }
    };


    /**
     * Handles the customer query by the app user's email, reached when the VIN query found nobody.
     * A found preview decides between email-plus-last-name and phone-plus-last-name verification,
     * with the result going to getUserForNewVinCallback; an empty or null list, or a failure,
     * falls back to bookWithFCAInfo.
     */
    private FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> verifyEmailCallback = new FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException>() {

        @Override
        public void start() {
        }

        @Override
        public void success(final OSSCustomerPreviewList customerPreviewList) {
            if ((customerPreviewList != null)
                    && customerPreviewList.getCustomerPreviews() != null
                    && !customerPreviewList.getCustomerPreviews().isEmpty()) {

                // Only the first preview is used, and any others are ignored.
                ossCurrentUserPreview = customerPreviewList.getCustomerPreviews().get(0);
                if (ossCurrentUserPreview.getEmailHint() != null) {
                    fcaossClient.verifyUserByEmailAndLastNameFromOSSLink(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId, mOSSDealer.getOssPilotFlag(),
                            pelvizoApp.getCurrentUser().getUserLastName(),
                            pelvizoApp.getCurrentUser().getUserEmail(),
                            customerPreviewList.getCustomerPreviews().get(0).getCustomerVerificationLink(),
                            getUserForNewVinCallback);
                } else {
                    // The phone comes from getPhoneFromUser, which tries home, then mobile, then
                    // work, and falls back to an empty string.
                    fcaossClient.verifyUserByPhoneAndLastNameFromOSSLink(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId, mOSSDealer.getOssPilotFlag(),
                            pelvizoApp.getCurrentUser().getUserLastName(), getPhoneFromUser(),
                            customerPreviewList.getCustomerPreviews().get(0).getCustomerVerificationLink(),
                            getUserForNewVinCallback);
                }
            } else {
                bookWithFCAInfo();
            }
        }

        @Override
        public void failure(FCAClientException e) {
            bookWithFCAInfo();
        }

        @Override
        public void complete() {

        }
    };


    /**
     * Handles the customer query by VIN. A found preview supplies the vehicle for the request and
     * leads to getCustomerMatch; an empty or null list, or a failure, retries the query with the
     * user's email. The progress shown in start stays up through the whole chain until an ending
     * branch hides it.
     */
    private FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> matchCustomerOrAttemptToVerify = new FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException>() {

        @Override
        public void start() {
            activity.showFullPageProgress();
        }

        @Override
        public void success(final OSSCustomerPreviewList customerPreviewList) {
            if ((customerPreviewList == null ||
                    customerPreviewList.getCustomerPreviews() == null) || customerPreviewList.getCustomerPreviews().isEmpty()) {
                OssAppointmentNew.this.getCustomerListByQuery(pelvizoApp.getCurrentUser().getUserEmail(), verifyEmailCallback);
            } else {
                // getCustomerMatch reads this preview's email hint and verification link, so it
                // has to be stored before that call.
                ossCurrentUserPreview = customerPreviewList.getCustomerPreviews().get(0);
                newApptRequest.setVehicle(ossCurrentUserPreview.getVehicle());
                getCustomerMatch();
            }
        }

        @Override
        public void failure(FCAClientException e) {
            OssAppointmentNew.this.getCustomerListByQuery(pelvizoApp.getCurrentUser().getUserEmail(), verifyEmailCallback);
        }

        @Override
        public void complete() {

        }
    };


    /**
     * Gates UI work in callbacks that may arrive after the screen has stopped.
     */
    private boolean isValidActivity() {
        return (activity != null && !activity.isStopped());
    }

    private void getCustomerHintInfo() {
        getCustomerListByQuery(mVIN, matchCustomerOrAttemptToVerify);
    }

    /**
     * Shows the general error dialog, whose OK button dismisses it and sends the activity back;
     * does nothing when the activity is not valid.
     */
    public void showGenericErrorMessage() {
        if (isValidActivity()) {
            AlertDialogUtil.showDefaultDialog(activity, null,
                    activity.getString(R.string.OSS_General_Error_Body), activity.getString(R.string.App_Button_Ok), null,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.goBack();
                        }
                    }, null, pelvizoApp.getCurrentBrand(), false);
        }
    }

    /**
     * Builds a minimal customer from the app profile. The phone starts as an empty string, so it
     * is never null. A null number is skipped and an empty one leaves phone empty for the next
     * try; for example, home null, mobile "" and work "555" give "" after the first two steps and
     * "555" after the third.
     */
    private OSSMiniCustomer generateCustomerFromFCAInfo() {

        UserManagerInterface currentUser = pelvizoApp.getCurrentUser();
        String phone = "";

        if (currentUser.getUserHomePhoneNumber() != null) {
            phone = currentUser.getUserHomePhoneNumber();
        }

        if (phone.isEmpty() && currentUser.getUserMobilePhoneNumber() != null) {
            phone = currentUser.getUserMobilePhoneNumber();
        }

        if (phone.isEmpty() && currentUser.getUserWorkPhoneNumber() != null) {
            phone = currentUser.getUserWorkPhoneNumber();
        }

        return new OSSMiniCustomer(currentUser.getUserFirstName(), currentUser.getUserLastName(), currentUser.getUserEmail(), phone);
    }

    /**
     * Sends a matching request pairing the profile-based customer with a single vehicle link built
     * from mVIN, the model-detail fields and ossCurrentVehicle.VehicleType. A null result opens
     * the non-valid account identification screen; otherwise the returned customer is stored and
     * verified with the VIN plus its email or phone through the preview's verification link, and
     * validateUserCallback handles the outcome.
     */
    private void getCustomerMatch() {

        ArrayList<OSSLink> links = new ArrayList<>();
        links.add(fcaossClient.createVehicleRel(mVIN, activity, fcaEnvironment,
                dealerOSSId, mOSSDealer.getOssPilotFlag(),
                ossCurrentVehicle.VehicleType, mManufacturerId, mYMMYear,
                mYMMModel, mYMMTransmission, mYMMEngine, mYMMDriveTrain));


        OSSMatchedCustomer customer = new OSSMatchedCustomer(generateCustomerFromFCAInfo(), new OSSVehicleLinks(links));

        fcaossClient.getMatchedCustomer(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId, mOSSDealer.getOssPilotFlag(), customer,
                new FCAAsyncCallback<OSSCustomer, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(final OSSCustomer result) {
                        // The null branch checks only that the activity is non-null, not that it
                        // is running, before hiding progress.
                        if (result == null) {
                            if (activity != null) {
                                activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                    @Override
                                    public void onTryHideSuccessful() {
                                        ossHost.showNonValidAccountIdentifyFragment();
                                    }
                                });
                            }
                            return;
                        }
                        ossCurrentUser = result;

                        // The preview's email hint chooses the method, while the email or phone
                        // value itself comes from the matched customer record.
                        if (ossCurrentUserPreview.getEmailHint() != null) {
                            fcaossClient.verifyUserByEmailFromOSSLink(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId, mOSSDealer.getOssPilotFlag(),
                                    mVIN, result.getEmail(),
                                    ossCurrentUserPreview.getCustomerVerificationLink(),
                                    validateUserCallback);
                        } else {
                            fcaossClient.verifyUserByPhoneFromOSSLink(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId, mOSSDealer.getOssPilotFlag(),
                                    mVIN, result.getPhoneNumber(), ossCurrentUserPreview.getCustomerVerificationLink(),
                                    validateUserCallback);
                        }
                    }


                    @Override
                    public void failure(FCAClientException e) {
                        if (isValidActivity()) {
                            activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    ossHost.showNonValidAccountIdentifyFragment();
                                }
                            });
                        }
                    }

                    @Override
                    public void complete() {

                    }
                });
    }


    /**
     * Fallback when the dealer has no customer for the user: builds a new customer with the
     * profile's first name, last name and email, without a phone, and opens account details. When
     * the activity is not valid, nothing happens.
     */
    private void bookWithFCAInfo() {
        if (isValidActivity()) {
            activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    ossCurrentUser = new OSSCustomer();
                    OSSMiniCustomer customer = generateCustomerFromFCAInfo();
                    ossCurrentUser.setFirstName(customer.firstName);
                    ossCurrentUser.setLastName(customer.lastName);
                    ossCurrentUser.setEmail(customer.email);
                    ossHost.showAccountDetailsFragment();
                }
            });

        }
    }

    /**
     * Takes the last path segment of the appointment link; for example, an href ending in
     * "/appointments/123" gives "123". String.split drops trailing empty strings, so a trailing
     * slash still yields "123", and an href with no slash is returned whole. Returns null when not
     * editing.
     */
    public String getAppointmentID() {
        String appointmentID = null;
        if (null != apptInfo) {
            String[] separated = apptInfo.getAppointmentLink().getHref().split("/");
            appointmentID = separated[separated.length - 1];
        }
        return appointmentID;
    }

    /**
     * Looks up the vehicle by mVIN, showing progress when the call starts. On success it stores
     * the vehicle and continues with the customer query by VIN; on failure it opens the non-valid
     * VIN screen.
     */
    private void checkVehicleInfo() {
        fcaossClient.getVehicleInfoByVIN(fcaEnvironment, activity, activity.getLoggingTag(),
                dealerOSSId, mOSSDealer.getOssPilotFlag(), mVIN,
                new FCAAsyncCallback<OSSVehicle, FCAClientException>() {
                    @Override
                    public void start() {
                        activity.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSVehicle result) {
                        ossCurrentVehicle = result;
                        // The company-car flag is false when no vehicle was selected, as happens
                        // when editing through the first constructor.
                        ossCurrentVehicle.isCompanyCar = mUserSelectedVehicle != null && mUserSelectedVehicle.isCompanyCar();
                        // VehicleType is 1 here and 3 for vehicles found by model details in
                        // getSpecificCarModelInformation; getCustomerMatch passes this value into
                        // the vehicle link.
                        ossCurrentVehicle.VehicleType = 1;
                        getCustomerHintInfo();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        if (isValidActivity()) {

                            activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    ossHost.showNonValidVINFragment();
                                }
                            });

                        }
                    }

                    @Override
                    public void complete() {

                    }

                });
    }

    /**
     * Unlike generateCustomerFromFCAInfo, this treats null and empty the same at each step and
     * turns null into an empty string only at the end. For example, home "" and mobile "555" give
     * "555", while home "" with mobile and work both null gives "".
     */
    private String getPhoneFromUser() {
        String phone = pelvizoApp.getCurrentUser().getUserHomePhoneNumber();
        if (phone == null || phone.isEmpty()) {
            phone = pelvizoApp.getCurrentUser().getUserMobilePhoneNumber();
        }

        if (phone == null || phone.isEmpty()) {
            phone = pelvizoApp.getCurrentUser().getUserWorkPhoneNumber();
        }

        if (phone == null) {
            phone = "";
        }

        return phone;
    }

    /**
     * Adds the environment, dealer id and pilot flag to the query; the callback passed in decides
     * the next step.
     */
    private void getCustomerListByQuery(String query, FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> callback) {
        fcaossClient.getCustomerListByQuery(fcaEnvironment, activity, activity.getLoggingTag(),
                dealerOSSId, mOSSDealer.getOssPilotFlag(), query, callback);
    }


    /**
     * These flags only record what the host screens have set; nothing in this class acts on them.
     */
    void setYMMDetailsSet(boolean isDetailsSet) {
        mIsDetailsSet = isDetailsSet;
    }

    boolean isYMMDetailsSet() {
        return mIsDetailsSet;
    }

    /**
     * The OEM code is stored as the brand value returned by getYMMBrand.
     */
    void setYMMManufacturerYearModel(int manufacturerId, String manufacturer, String year, String model, int oemCode) {
        mManufacturerId = manufacturerId;
        mYMMManufacturer = manufacturer;
        mYMMYear = year;
        mYMMModel = model;
        mYMMBrand = oemCode;
    }

    int getYMMMaufacturerId() {
        return mManufacturerId;
    }

    String getYMMManufacturer() {
        return mYMMManufacturer;
    }

    String getYMMYear() {
        return mYMMYear;
    }

    String getYMMModel() {
        return mYMMModel;
    }

    int getYMMBrand() {
        return mYMMBrand;
    }

    void setYMMTransmissionEngineDriveTrain(String transmission, String engine, String driveTrain) {
        mYMMTransmission = transmission;
        mYMMEngine = engine;
        mYMMDriveTrain = driveTrain;
    }

    String getYMMTransmission() {
        return mYMMTransmission;
    }

    String getYMMEngine() {
        return mYMMEngine;
    }

    String getYMMDriveTrain() {
        return mYMMDriveTrain;
    }

    /**
     * A setter despite its name; it pairs with isTransmissionEngineDriveTrainDataSet.
     */
    void isTransmissionEngineDriveTrainDataEdit(boolean isTransmissionEngineDriveTrainDetailsSets) {
        mIsTransmissionEngineDriveTrainDetailsSets = isTransmissionEngineDriveTrainDetailsSets;
    }

    boolean isTransmissionEngineDriveTrainDataSet() {
        return mIsTransmissionEngineDriveTrainDetailsSets;
    }

    /**
     * Fetches a vehicle from the model details when no VIN is used. Integer.valueOf throws
     * NumberFormatException before any call is made if mYMMYear is null or not numeric. On success
     * it builds the customer from the profile, including a phone that tries home, then mobile,
     * then work and can end up null, and opens account details. Both failure and complete hide the
     * progress.
     */
    public void getSpecificCarModelInformation() {
        fcaossClient.getSpecificCarModelInformation(pelvizoApp.getFCAEnvironment(), activity, activity.getLoggingTag(),
                dealerOSSId, mOSSDealer.getOssPilotFlag(), mManufacturerId, Integer.valueOf(mYMMYear),
                mYMMModel, mYMMTransmission, mYMMEngine, mYMMDriveTrain,
                new FCAAsyncCallback<OSSVehicle, FCAClientException>() {
                    @Override
                    public void start() {
                        activity.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSVehicle result) {
                        ossCurrentVehicle = result;
                        ossCurrentVehicle.VehicleType = 3;
                        // The returned vehicle's manufacturer id is overwritten with the one the
                        // user chose, and getCustomerMatch relies on the same value.
                        ossCurrentVehicle.manufacturerId = mManufacturerId;
                        OSSCustomer customer = new OSSCustomer();
                        customer.setFirstName (PelvizoApp.getInstance().getCurrentUser().getUserFirstName());
                        customer.setLastName(PelvizoApp.getInstance().getCurrentUser().getUserLastName());
                        String phone = PelvizoApp.getInstance().getCurrentUser().getUserHomePhoneNumber();
                        // TextUtils.isEmpty already returns true for null, so the null test
                        // changes nothing.
                        if (phone == null || TextUtils.isEmpty(phone)) {
                            phone = PelvizoApp.getInstance().getCurrentUser().getUserMobilePhoneNumber();
                        }
                        if (phone == null || TextUtils.isEmpty(phone)) {
                            phone = PelvizoApp.getInstance().getCurrentUser().getUserWorkPhoneNumber();
                        }
                        customer.setPhone(phone);
                        customer.setEmail(PelvizoApp.getInstance().getCurrentUser().getUserEmail());
                        setOssCurrentUser(customer);
                        activity.hideFullPageProgress();
                        ossHost.showAccountDetailsFragment();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        activity.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        activity.hideFullPageProgress();
                    }
                });
    }

}
