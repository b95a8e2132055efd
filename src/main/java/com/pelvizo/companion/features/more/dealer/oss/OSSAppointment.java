/*
 * Holds the state of one dealer service appointment being booked or edited, and runs the account
 * lookup that must finish before booking. The constructor optionally prefills a single request
 * object from an existing appointment, then starts an asynchronous chain. The chain looks up the
 * vehicle by VIN and searches customer previews by VIN. Depending on the results, it either
 * matches and verifies the customer, searches by email and verifies by last name, or builds a
 * customer from the app profile. Every branch that ends the chain hides the full-page progress and
 * then tells the host which screen to show. Screens then read and fill the request through the
 * getters and setters.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.content.DialogInterface;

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
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;
import java.util.Date;

public class OSSAppointment {
    public static final String APPOINTMENT_INFO = "key_appointment_info";

    private OSSHostInterface ossHost;
    private ToolbarFragmentActivity activity;

    private PelvizoApp pelvizoApp;
    private VehicleManagerInterface mUserSelectedVehicle;
    private UserManagerInterface currentUser;
    private VehicleManagerInterface currentVehicle;
    private PelvizoDealer favDealer;
    /**
     * Becomes "-1" when the user has no preferred dealer. In that case checkVehicleInfo stops at
     * the generic error dialog, so no request is sent with this value.
     */
    private String dealerOSSId;
    /**
     * Non-null only when an existing appointment is being edited. isEditingAppt and
     * getAppointmentID both depend on this.
     */
    private OSSApptInfo apptInfo;
    /**
     * The four package-private fields below are filled as the lookup chain progresses. The vehicle
     * comes from the VIN lookup, the preview from the first customer search hit, and the customer
     * from verification, matching or the profile fallback. The department is set only through its
     * setter.
     */
    OSSVehicle ossCurrentVehicle;
    OSSCustomer ossCurrentUser;
    OSSCustomerPreview ossCurrentUserPreview;
    OSSDealerDepartment ossDealerDepartment;
    /**
     * The single request that every appointment setter writes into. getApptRequestObject returns
     * this same instance, so later edits stay visible to whoever holds it.
     */
    private OSSBookApptRequest newApptRequest;

    /* fca client instances */
    private FCAOSSClient fcaossClient;
    private int fcaEnvironment;

    /**
     * Reads user, vehicle and dealer from the app singleton before anything else, because the
     * lookup chain started at the end reads these fields. The userSelectedVehicle argument is only
     * stored; every lookup uses the profile's current vehicle instead.
     */
    public OSSAppointment(OSSHostInterface ossHost, ToolbarFragmentActivity activity, OSSApptInfo apptInfo, VehicleManagerInterface userSelectedVehicle) {
        this.ossHost = ossHost;
        this.activity = activity;
        this.apptInfo = apptInfo;
        this.pelvizoApp = PelvizoApp.getInstance();
        this.currentUser = pelvizoApp.getCurrentUser();
        this.currentVehicle = currentUser.getCurrentVehicle();
        this.favDealer = currentUser.getPreferredDealer();
        this.dealerOSSId = favDealer == null ? "-1" : favDealer.getOSSDealerId();
        this.newApptRequest = new OSSBookApptRequest();
        this.fcaEnvironment = pelvizoApp.getFCAEnvironment();
        this.fcaossClient = FCAOSSClient.getInstance();
        this.mUserSelectedVehicle = userSelectedVehicle;

        /* when editing an existing appointment, prefill the request from it */
        if (this.apptInfo != null) {
            // Each original/current pair starts out equal. The plain setters below change only the
            // current side, while the original side changes only through the setOriginal* methods.
            // Vehicle is not prefilled here; it comes from the customer preview or
            // setApptRequestVehicle.
            this.newApptRequest.setOriginalTransportationOption(apptInfo.getTransportationOptions());
            this.newApptRequest.setTransportation(apptInfo.getTransportationOptions());

            this.newApptRequest.setOriginalAdvisor(apptInfo.getAdvisor());
            this.newApptRequest.setAdvisor(apptInfo.getAdvisor());

            this.newApptRequest.setServices(apptInfo.getServices());
            this.newApptRequest.setCustomer(apptInfo.getCustomer());

            this.newApptRequest.setCustomerConcernsInfo(this.apptInfo.getCustomerConcernsInfo());
            this.newApptRequest.setMileage(this.apptInfo.getMileage());

            this.newApptRequest.setOriginalTime(this.apptInfo.getScheduledTime());
            this.newApptRequest.setScheduledTime(this.apptInfo.getScheduledTime());
        }

        // Must run last, since its callbacks use dealerOSSId, favDealer, currentVehicle and
        // newApptRequest.
        this.checkVehicleInfo();

    }

    public VehicleManagerInterface getUserSelectVehicle(){
        return mUserSelectedVehicle;
    }

    /**
     * Responses arrive asynchronously, possibly after the screen has stopped. The callbacks check
     * this before touching the progress view or host navigation, and skip all UI work otherwise.
     */
    private boolean isValidActivity() {
        return activity != null && !activity.isStopped();
    }

    public boolean isEditingAppt() {
        return apptInfo != null;
    }

    public PelvizoDealer getFavDealer() {
        return favDealer;
    }

    public OSSVehicle getOssCurrentVehicle() {
        return ossCurrentVehicle;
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
        this.newApptRequest.setVehicle(vehicle);
    }

    public void setApptRequestCustomer(OSSCustomer customer) {
        this.newApptRequest.setCustomer(customer);
    }

    public void setApptRequestMileage(OSSMileage mileage) {
        this.newApptRequest.setMileage(mileage);
    }

    public OSSSelectedServicesSorted getApptRequestServices() {
        return this.newApptRequest.getServices();
    }

    public void setApptRequestServices(OSSSelectedServicesSorted selectedServices) {
        this.newApptRequest.setServices(selectedServices);
    }

    /**
     * Returns null when no services have been selected yet, instead of failing on a missing
     * services container.
     */
    public OSSServicesPriceSummary getApptRequestedServicesSummary() {
        OSSServicesPriceSummary service = null;
        if (this.newApptRequest.getServices() != null) {
            service = this.newApptRequest.getServices().getSummary();
        }
        return service;
    }

    /**
     * Creates an empty services container when none exists, so a price summary can be stored
     * before any services are chosen.
     */
    public void setApptRequestedServicesSummary(OSSServicesPriceSummary servicesPriceSummary) {
        if (this.newApptRequest.getServices() == null) {
            this.newApptRequest.setServices(new OSSSelectedServicesSorted());
        }
        this.newApptRequest.getServices().setSummary(servicesPriceSummary);
    }

    public String getApptCustomerConcernsInfo() {
        return this.newApptRequest.getCustomerConcernsInfo();
    }

    public void setApptCustomerConcernsComment(String concernsComment) {
        this.newApptRequest.setCustomerConcernsInfo(concernsComment);
    }

    public void setApptAdvisor(OSSAdvisor advisor) {
        this.newApptRequest.setAdvisor(advisor);
    }

    public OSSAdvisor getApptAdvisor() {
        return this.newApptRequest.getAdvisor();
    }

    public void setApptTransportationOption(OSSTransportation transportation) {
        this.newApptRequest.setTransportation(transportation);
    }

    public OSSTransportation getApptTransportationOption() {
        return this.newApptRequest.getTransportationOption();
    }

    public void setOriginalApptDate(Date originalDate) {
        this.newApptRequest.setOriginalTime(originalDate);
    }

    public Date getOriginalApptDate() {
        return this.newApptRequest.getOriginalTime();
    }

    public void setOriginalTransportationOption(OSSTransportation transportation) {
        this.newApptRequest.setOriginalTransportationOption(transportation);
    }

    public OSSTransportation getOriginalTransportationOption() {
        return this.newApptRequest.getOriginalTransportationOption();
    }

    public void setOriginalAdvisor(OSSAdvisor originalAdvisor) {
        this.newApptRequest.setOriginalAdvisor(originalAdvisor);
    }

    public OSSAdvisor getOriginalAdvisor() {
        return this.newApptRequest.getOriginalAdvisor();
    }

    public void setApptDate(Date date) {
        this.newApptRequest.setScheduledTime(date);
    }

    public Date getApptDate() {
        return this.newApptRequest.getScheduledTime();
    }


    public OSSBookApptRequest getApptRequestObject() {
        return this.newApptRequest;
    }

    /**
     * Picks the first non-empty phone number in the order home, mobile, work, skipping nulls. For
     * example, home "" with mobile null and work "w" yields "w". If all three are null or empty,
     * the phone stays "", never null. Name and email are passed through as the profile returns
     * them.
     */
    private OSSMiniCustomer generateCustomerFromFCAInfo() {
        UserManagerInterface currentUser = this.pelvizoApp.getCurrentUser();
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
        return new OSSMiniCustomer(
                currentUser.getUserFirstName(),
                currentUser.getUserLastName(),
                currentUser.getUserEmail(),
                phone
        );
    }

    /**
     * Handles verification by last name plus email or phone after an email search. On a valid
     * result it stores the returned customer, then opens account details. An invalid result or a
     * failure leads to the non-valid VIN screen. The customer is assigned inside the hide
     * listener, just before the host switches screens, so the account screen can read it through
     * getOssCurrentUser.
     */
    private FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> getUserForNewVinCallback = new FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException>() {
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
                            ossHost.showNonValidVINFragment();
                        }
                    });
                }
            }
        }

        @Override
        public void failure(FCAClientException exception) {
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
     * Same flow as getUserForNewVinCallback, used after a VIN-based customer match. The only
     * difference is that an invalid result or failure leads to the non-valid account identify
     * screen instead of the VIN screen.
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
        public void failure(FCAClientException exception) {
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
     * Handles the VIN customer search. start shows the full-page progress, which stays up across
     * the chained requests until some branch hides it.
     */
    private FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> matchCustomerOrAttemptToVerify = new FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException>() {
        @Override
        public void start() {
            activity.showFullPageProgress();
        }

        @Override
        public void success(OSSCustomerPreviewList customerPreviewList) {
            // With no preview for this VIN, it falls back to searching by the profile email,
            // continuing in verifyEmailCallback. A failed request takes the same path.
            if (customerPreviewList.getCustomerPreviews() == null || customerPreviewList.getCustomerPreviews().isEmpty()) {
                getCustomerListByQuery(pelvizoApp.getCurrentUser().getUserEmail(), verifyEmailCallback);
            } else {
                // Only the first preview is used. Its vehicle goes into the request, and
                // getCustomerMatch later reads this preview's email hint and verification link, so
                // this field must be set before that call.
                ossCurrentUserPreview = customerPreviewList.getCustomerPreviews().get(0);
                newApptRequest.setVehicle(ossCurrentUserPreview.getVehicle());
                getCustomerMatch();
            }
        }


        @Override
        public void failure(FCAClientException exception) {
            getCustomerListByQuery(pelvizoApp.getCurrentUser().getUserEmail(), verifyEmailCallback);
        }

        @Override
        public void complete() {
        }
    };

    /**
     * First step after the vehicle lookup. It searches customers by the current VIN and continues
     * in matchCustomerOrAttemptToVerify.
     */
    private void getCustomerHintInfo() {
        getCustomerListByQuery(currentVehicle.getVIN(), this.matchCustomerOrAttemptToVerify);
    }

    /**
     * Handles the email-based customer search. An empty list, a null list or a failure falls back
     * to bookWithFCAInfo, so the user can still book with profile data.
     */
    private FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> verifyEmailCallback = new FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException>() {
        @Override
        public void start() {

        }

        @Override
        public void success(OSSCustomerPreviewList customerPreviewList) {
            if (customerPreviewList == null || customerPreviewList.getCustomerPreviews() == null || customerPreviewList.getCustomerPreviews().isEmpty()) {
                bookWithFCAInfo();
            } else {
                ossCurrentUserPreview = customerPreviewList.getCustomerPreviews().get(0);
                // The first preview's email hint decides the channel. With a hint, it verifies by
                // last name plus profile email; without one, by last name plus the phone from
                // getPhoneFromUser. Both use the preview's verification link and finish in
                // getUserForNewVinCallback.
                if (ossCurrentUserPreview.getEmailHint() != null) {
                    fcaossClient.verifyUserByEmailAndLastNameFromOSSLink(
                            fcaEnvironment,
                            activity,
                            activity.getLoggingTag(),
                            dealerOSSId,
                            favDealer.getOssPilotFlag(),
                            pelvizoApp.getCurrentUser().getUserLastName(),
                            pelvizoApp.getCurrentUser().getUserEmail(),
                            customerPreviewList.getCustomerPreviews().get(0).getCustomerVerificationLink(),
                            getUserForNewVinCallback
                    );
                } else {
                    fcaossClient.verifyUserByPhoneAndLastNameFromOSSLink(
                            fcaEnvironment,
                            activity,
                            activity.getLoggingTag(),
                            dealerOSSId,
                            favDealer.getOssPilotFlag(),
                            pelvizoApp.getCurrentUser().getUserLastName(),
                            getPhoneFromUser(),
                            customerPreviewList
                                    .getCustomerPreviews()
                                    .get(0)
                                    .getCustomerVerificationLink(),
                            getUserForNewVinCallback);
                }
            }
        }

        @Override
        public void failure(FCAClientException exception) {
            bookWithFCAInfo();
        }

        @Override
        public void complete() {

        }
    };

    /**
     * Builds a matching request from one vehicle link for the current VIN plus the name, email and
     * phone from the profile, then asks the dealer service for the matching customer. It relies on
     * ossCurrentUserPreview having been set by matchCustomerOrAttemptToVerify.
     */
    private void getCustomerMatch() {
        ArrayList<OSSLink> links = new ArrayList<>();
        OSSLink ossLink = fcaossClient.createVehicleRel(
                currentVehicle.getVIN(),
                activity,
                fcaEnvironment,
                dealerOSSId,
                favDealer.getOssPilotFlag(), 1, 0,
                null, null, null, null, null
        );
        links.add(ossLink);

        OSSMatchedCustomer customer = new OSSMatchedCustomer(this.generateCustomerFromFCAInfo(),
                new OSSVehicleLinks(links)
        );

        fcaossClient.getMatchedCustomer(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId, favDealer.getOssPilotFlag(),
                customer, new FCAAsyncCallback<OSSCustomer, FCAClientException>() {


                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSCustomer customer) {
                        // A null match clears any earlier customer and leads to the non-valid
                        // account identify screen. It returns so that no verification is
                        // attempted.
                        if (customer == null) {
                            if (activity != null) {
                                activity.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                    @Override
                                    public void onTryHideSuccessful() {
                                        ossHost.showNonValidAccountIdentifyFragment();
                                    }
                                });
                            }
                            ossCurrentUser = null;
                            return;
                        }
                        ossCurrentUser = customer;
                        // The channel follows the preview's email hint, as in verifyEmailCallback.
                        // Here, though, the VIN is sent with the matched customer's own email or
                        // phone rather than the profile values, and the result goes to
                        // validateUserCallback.
                        if (ossCurrentUserPreview.getEmailHint() != null) {
                            fcaossClient.verifyUserByEmailFromOSSLink(
                                    fcaEnvironment,
                                    activity,
                                    activity.getLoggingTag(),
                                    dealerOSSId,
                                    favDealer.getOssPilotFlag(),
                                    currentVehicle.getVIN(),
                                    customer.getEmail(),
                                    ossCurrentUserPreview.getCustomerVerificationLink(),
                                    validateUserCallback);
                        } else {
                            fcaossClient.verifyUserByPhoneFromOSSLink(
                                    fcaEnvironment,
                                    activity,
                                    activity.getLoggingTag(),
                                    dealerOSSId,
                                    favDealer.getOssPilotFlag(),
                                    currentVehicle.getVIN(),
                                    customer.getPhoneNumber(),
                                    ossCurrentUserPreview.getCustomerVerificationLink(),
                                    validateUserCallback);
                        }

                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // A failed match request lands on the same screen as a null match.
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
     * Shows the generic dealer error dialog; pressing OK dismisses it and navigates back out of
     * the flow. Nothing is shown if the screen is no longer active.
     */
    public void showGenericErrorMessage() {
        if (isValidActivity()) {
            AlertDialogUtil.showDefaultDialog(
                    activity,
                    null,
                    activity.getString(R.string.OSS_General_Error_Body),
                    activity.getString(R.string.App_Button_Ok),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.goBack();
                        }
                    },
                    null,
                    pelvizoApp.getCurrentBrand(),
                    false);
        }
    }

    /**
     * Last fallback when the dealer has no record to verify against. It creates a fresh customer
     * from the profile, copying only first name, last name and email onto it, and opens account
     * details. The assignment waits until the progress has hidden, like the other success paths.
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
     * Takes the last path segment of the appointment link's href. For example, "a/b/42" splits
     * into ["a","b","42"] and gives "42". Java's split drops trailing empty strings, so "a/42/"
     * also gives "42". Returns null when not editing.
     */
    public String getAppointmentID() {
        String apptId = null;

        if (this.apptInfo != null) {
            String[] hrefParts = this.apptInfo.getAppointmentLink().getHref().split("/");
            apptId = hrefParts[hrefParts.length - 1];
        }

        return apptId;
    }

    /**
     * Entry point of the lookup chain. Without a preferred dealer it shows the generic error and
     * makes no requests, which also keeps the later favDealer calls from running.
     */
    private void checkVehicleInfo() {
        if (favDealer == null) {
            showGenericErrorMessage();
            return;
        }
        fcaossClient.getVehicleInfoByVIN(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId, favDealer.getOssPilotFlag(),
                currentVehicle.getVIN(), new FCAAsyncCallback<OSSVehicle, FCAClientException>() {

                    @Override
                    public void start() {
                        activity.showFullPageProgress();
                    }

                    @Override
                    public void success(OSSVehicle result) {
                        // Keeps the dealer's vehicle record and moves on to the customer search by
                        // VIN. The progress stays visible for the next step.
                        ossCurrentVehicle = result;
                        getCustomerHintInfo();
                    }

                    // A failed VIN lookup ends the chain on the non-valid VIN screen.
                    @Override
                    public void failure(FCAClientException exception) {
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
     * Same home, mobile, work order as generateCustomerFromFCAInfo, treating null and empty as
     * missing. For example, home null with mobile "m" gives "m"; when all three are null, it
     * returns "".
     */
    private String getPhoneFromUser() {
        String phone;
        phone = pelvizoApp.getCurrentUser().getUserHomePhoneNumber();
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
     * Shared wrapper for both customer searches (by VIN and by email). Only the query text and the
     * callback that continues the chain differ.
     */
    private void getCustomerListByQuery(String query, FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> callback) {
        fcaossClient.getCustomerListByQuery(fcaEnvironment, activity, activity.getLoggingTag(), dealerOSSId,
                favDealer.getOssPilotFlag(), query, callback);
    }
}
