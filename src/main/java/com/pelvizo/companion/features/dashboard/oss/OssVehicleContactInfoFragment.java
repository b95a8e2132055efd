/*
 * Collects the customer's contact details and the vehicle's current mileage for a
 * service-scheduling flow, writes them into the shared appointment request held by
 * mOssHostInterface, and then moves on to the services screen. onViewCreated picks one of two
 * layouts: a guest layout with editable name, email and phone fields, or a signed-in layout filled
 * from the user account. For a signed-in user with a VIN it starts two server requests: the
 * service history, which sets the lowest mileage that may be entered, and the recommended
 * maintenance, which pre-fills the mileage field. The Continue button runs the matching validator,
 * and a signed-in user with a VIN and a positive mileage has the mileage saved to the server
 * before continuing.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is the Continue button's click listener and also holds all form state. The view
 * setup reads mCurrentUser and mVIN, which onCreate sets before the view exists.
 */
public class OssVehicleContactInfoFragment extends OssMainFragment implements  View.OnClickListener {


    private LinearLayout mLlErrorContainer, mGuestUserView, mSignedInView;
    private CustomFontEditText mEdtOwnerFirstName, mEdtOwnerLastName, mEdtEmail, mEdtPhoneNumber, mEdtMileage, mEdtPhoneNumberSignedUser;
    private CustomFontTextView mTxvErrorMessage, mTxvModel, mTxvVINHeading, mTxvVIN, mTxvMileageHeading, mTxvMileage, mTxvOwnerName, mTxvEmailHeading, mTxvEmail, mTxvPhoneNumberHeading, mTxvPhoneNumber;
    private CallToActionButton mBtnContinue;

    /**
     * The user captured once in onCreate. onClick and openServiceRepairFragment use it to tell
     * guests from signed-in users.
     */
    private UserManagerInterface mCurrentUser;

    /**
     * VIN of the host's current vehicle, stored as an empty string instead of null. The
     * TextUtils.isEmpty checks on it decide whether any server call is made.
     */
    private String mVIN;
    private OssVehicleContactInfoView mVehicleContactView;
    /**
     * Integer copy of the mileage field, written by the field's TextWatcher and by setMileage.
     * onClick uses it to choose between saving the mileage and going straight on; the validators
     * and the appointment read the field text instead.
     */
    private int mVehicleMileage;
    /**
     * Lowest mileage a signed-in user may submit, taken from the highest qualifying odometer
     * reading in the service history. It starts at 0, is set to -1 when the history request
     * starts, and is compared in updateMileage.
     */
    private int mMinValue;
    /**
     * Set to true once recommended-maintenance data has been put into the mileage field. While it
     * is false and a signed-in user has a VIN, the view setup shows the full-page progress instead
     * of a default mileage.
     */
    private boolean mIsMileageAcquired;

    protected PelvizoApp pelvizoApp;
    /**
     * US-locale number format used only to group the limit shown in the too-low-mileage dialog, so
     * 18000 becomes "18,000".
     */
    NumberFormat mNumberFormat;

    @Override
    protected OssMainFragment newInstance() {
        return new OssVehicleContactInfoFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface.getOssCurrentVehicle().getVin(): "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_vehicle_contact_info, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Records this screen as step 3 of the flow in analytics.
        PropsAndEvars analyticData = new PropsAndEvars();
        analyticData.addBothEvarAndProp("OssStep", "Step 3");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", analyticData);

        //Toolbar back button
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.schedule_service), getString(R.string.schedule_service_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        mNumberFormat = NumberFormat.getNumberInstance(Locale.US);

        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_vehicle_contact_info);

        mTxvModel = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_model);
        // The model is shown on two lines: the vehicle name, then its specification.
        mTxvModel.setText(mOssHostInterface.getOssCurrentVehicle().getVehicleName() + "\n" + mOssHostInterface.getOssCurrentVehicle().getSpecification());

        mTxvVINHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_vin_heading);
        mTxvVIN = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_vin);
        // The VIN row and its heading are hidden together when no VIN is known.
        if (!TextUtils.isEmpty(mVIN)) {
            mTxvVIN.setText(mVIN);
            mTxvVIN.setVisibility(View.VISIBLE);
        } else {
            mTxvVIN.setVisibility(View.GONE);
            mTxvVINHeading.setVisibility(View.GONE);
        }

        mTxvMileageHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_mileage_heading);
        mTxvMileage = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_mileage);
        // The label reads as the mileage-as-of text followed by the date from Util.getCurrentDate.
        mTxvMileage.setText(String.format("%s %s", getString(R.string.mileage_as_of), Util.getCurrentDate()));
        mEdtMileage = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_mileage);
        mEdtMileage.setInputType(InputType.TYPE_CLASS_NUMBER);

        mEdtMileage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    mVehicleMileage = Integer.parseInt(Util.removeCharacterAndSpecialCharacter(s.toString()));
                }
            }
        });

        mLlErrorContainer = (LinearLayout) view.findViewById(R.id.ll_frg_oss_vehicle_contact_info_error_container);
        mTxvErrorMessage = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_error_message);

        mGuestUserView = (LinearLayout) view.findViewById(R.id.ll_frg_oss_vehicle_contact_info_guest_view);
        mSignedInView = (LinearLayout) view.findViewById(R.id.ll_frg_oss_vehicle_contact_info_signed_user);

        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_vehicle_contact_info_continue);
        mBtnContinue.setPageName(getString(R.string.vehicle_contact_info));

        // Guests get editable contact fields. Anyone else gets the account-filled view and, only
        // on this branch, the service-history request that sets mMinValue.
        if (mCurrentUser.isGuestUser()) {
            initializeGuestUserView(view);
        } else {
            initializeSignedUserView(view);
            this.getVehicleHistory();
        }

        mBtnContinue.setOnClickListener(this);


    }

    /**
     * Shows the guest layout and sets up its four edit fields. Their keyboard actions step from
     * one field to the next and end on Done at the phone field.
     */
    private void initializeGuestUserView(View view) {

        mGuestUserView.setVisibility(View.VISIBLE);
        mSignedInView.setVisibility(View.GONE);

        mEdtOwnerFirstName = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_first_name);
        mEdtOwnerFirstName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtOwnerFirstName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mEdtOwnerLastName = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_last_name);
        mEdtOwnerLastName.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        mEdtOwnerLastName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mEdtEmail = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_email_name);
        mEdtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        mEdtEmail.addInputToNoSuggestions(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEdtPhoneNumber = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_phone_number);
        mEdtPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        // Fields stay empty when the host has no current user or when that user's first name
        // equals Guest, ignoring case; otherwise all four are pre-filled from it.
        if (mOssHostInterface.getOssCurrentUser() != null && !mOssHostInterface.getOssCurrentUser().getFirstName().equalsIgnoreCase("Guest")) {
            mEdtOwnerFirstName.setText(mOssHostInterface.getOssCurrentUser().getFirstName());
            mEdtOwnerLastName.setText(mOssHostInterface.getOssCurrentUser().getLastName());
            mEdtEmail.setText(mOssHostInterface.getOssCurrentUser().getEmail());
            mEdtPhoneNumber.setText(mOssHostInterface.getOssCurrentUser().getPhoneNumber());
        }

        String mPhoneCharacters = getString(R.string.contact_customer_care_phone_number_characters);
        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumber, mPhoneCharacters);

        // For a signed-in user with a VIN and no mileage yet, the progress overlay stays up until
        // the maintenance request returns. Otherwise the field gets the appointment's saved
        // mileage, or 1 when there is none, so it never starts empty.
        if (!(mIsMileageAcquired) && !TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            if (mOssHostInterface.getApptRequestObject() != null && mOssHostInterface.getApptRequestObject().getMileage() != null) {
                setMileage(mOssHostInterface.getApptRequestObject().getMileage().getValue());
            } else {
                setMileage(1);
            }
        }

        // The maintenance request below runs only for a non-guest with a VIN, and
        // getMaintenenceCallback hides the progress and fills the mileage field. isRemoteEnabled
        // passes whether the current user has a social state.
        final boolean isRemoteEnabled = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), this.mVIN,
                    pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(),
                    isRemoteEnabled, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), getMaintenenceCallback);

        }

    }

    /**
     * Shows the signed-in layout: the account's name and email appear as read-only text, and the
     * phone may be read-only or editable.
     */
    private void initializeSignedUserView(View view) {
        this.mGuestUserView.setVisibility(View.GONE);
        this.mSignedInView.setVisibility(View.VISIBLE);

        mTxvOwnerName = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_owner_name);
        mTxvOwnerName.setText(String.format("%s %s", mCurrentUser.getUserFirstName(), mCurrentUser.getUserLastName()));

        mTxvEmailHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_email_heading);

        mTxvEmail = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_email);
        // The email row and its heading are hidden together when the account has no email.
        if (!TextUtils.isEmpty(mCurrentUser.getUserEmail())) {
            mTxvEmail.setText(mCurrentUser.getUserEmail());
        } else {
            mTxvEmail.setVisibility(View.GONE);
            mTxvEmailHeading.setVisibility(View.GONE);
        }

        mEdtPhoneNumberSignedUser = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_phone_number_signed_user);
        String mPhoneCharacters = getString(R.string.contact_customer_care_phone_number_characters);
        mEdtPhoneNumberSignedUser.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumberSignedUser, mPhoneCharacters);


        mTxvPhoneNumberHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_phone_number_heading);

        mTxvPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_phone_number);
        // The phone comes from the first non-empty source, in this order: the flow's current user,
        // then the account's home, mobile and work numbers. With no flow phone and no home phone
        // but a mobile number, the mobile number is used; when all sources are missing it ends as
        // an empty string.
        String phoneNumber = mOssHostInterface.getOssCurrentUser() != null ?
                mOssHostInterface.getOssCurrentUser().getPhoneNumber() : null;
        if (( phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserHomePhoneNumber();
        }
        if (( phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
        }
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
        }

        if (phoneNumber == null){
            phoneNumber = "";
        }


        // A number found here fills both the editable field, unchanged, and the read-only text,
        // passed through Util.formatPhoneNumber. The visibility rules below decide which of the
        // two is shown.
        if (!TextUtils.isEmpty(phoneNumber)) {
            mEdtPhoneNumberSignedUser.setText(phoneNumber);
            mTxvPhoneNumber.setText(Util.formatPhoneNumber(phoneNumber));
        } else {
            mEdtPhoneNumberSignedUser.getVisibility();
        }

        // An OSS user with an id and a known phone sees the phone read-only; otherwise the
        // editable field is shown. openServiceRepairFragment reads whichever of the two is visible.
        if(mOssHostInterface.getOssCurrentUser() != null){
            mTxvPhoneNumber.setVisibility(mOssHostInterface.getOssCurrentUser().getId() != null && !TextUtils.isEmpty(phoneNumber) ? View.VISIBLE : View.GONE);
            mTxvPhoneNumberHeading.setVisibility(mOssHostInterface.getOssCurrentUser().getId() != null && !TextUtils.isEmpty(phoneNumber) ? View.VISIBLE : View.GONE);
            mEdtPhoneNumberSignedUser.setVisibility(mOssHostInterface.getOssCurrentUser().getId() == null || TextUtils.isEmpty(phoneNumber) ? View.VISIBLE : View.GONE);
        }



        // Uses the same waiting rule as the guest view. If mileage was already acquired on an
        // earlier view of this fragment instance, mVehicleMileage still holds it and is put into
        // the new field; without a VIN the field starts at 1.
        if(!(mIsMileageAcquired) && !TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            if (!TextUtils.isEmpty(mVIN)) {
                setMileage(mVehicleMileage);
            } else {
                setMileage(1);
            }
        }

        final boolean isRemoteEnabled = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), this.mVIN,
                    pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(),
                    isRemoteEnabled, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), getMaintenenceCallback);

        }

    }

    @Override
    public void onClick(View view) {
        // Both validators return true when they have shown an error, so the next step runs only
        // when the result is false.
        if (view.getId() == R.id.btn_frg_oss_vehicle_contact_info_continue) {

            if (!mCurrentUser.isGuestUser()) {
                if (!validateSignedInUserFields())
                {
                    // With a VIN and a positive mileage, the reading is first saved through
                    // updateMileage, which opens the next screen only after the save succeeds.
                    // Without a VIN nothing is saved and the flow moves on directly.
                    if (!TextUtils.isEmpty(mVIN) && mVehicleMileage > 0) {
                        this.updateMileage();
                    } else {
                        this.openServiceRepairFragment(null);
                    }
                }

            } else {
                if (!validateGuestUserFields())
                {
                    this.openServiceRepairFragment(null);
                }
            }

        }
    }

    /**
     * Returns true when the number is not usable, which is what callers test. Dashes are removed
     * and anything other than exactly ten remaining characters fails: "555-123-4567" becomes
     * "5551234567", ten characters, so false, while "555-1234" leaves seven and yields true.
     */
    private boolean isPhoneNumberValid(CustomFontEditText mEditText) {
        String phoneNumberText = mEditText.getText().toString().replace("-", "");
        int phoneTextSize = phoneNumberText.length();
        if (phoneTextSize != 10) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a grouped value, for example 45230 as "45,230". mVehicleMileage is then set directly,
     * so it holds the value given here whatever the TextWatcher parsed from the formatted text.
     */
    private void setMileage(int value) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        this.mEdtMileage.setText(formatter.format(value));
        mVehicleMileage = value;
    }

    /**
     * Shared by both view setups. The results are applied inside the listener passed to
     * hideFullPageProgress.
     */
    private FCAAsyncCallback<MaintenanceStatusData, FCAClientException> getMaintenenceCallback = new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {

        @Override
        public void start() {

        }

        @Override
        public void success(final MaintenanceStatusData result) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    mIsMileageAcquired = true;
                    // The field gets the larger of the server's last odometer reading and any
                    // mileage already in the appointment request. A reading of 30,000 with a saved
                    // 31,500 shows 31,500. With no saved mileage, c stays -1, so the reading is
                    // used.
                    int temp = result.getMileageSchedule().getLastOdometerReading();
                    int c = -1;
                    OSSMileage OSSMileage;
                    if (mOssHostInterface.getApptRequestObject() != null) {
                        OSSMileage = mOssHostInterface.getApptRequestObject().getMileage();
                        if (OSSMileage != null)
                            c = OSSMileage.getValue();
                    }

                   setMileage(Math.max(temp,c));
                }
            });
        }

        @Override
        public void failure(FCAClientException ex) {
            // On failure only the progress is hidden. mIsMileageAcquired stays false and the
            // mileage field keeps whatever it held.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {

                }
            });

        }

        @Override
        public void complete() {

        }
    };


    /**
     * Runs only for signed-in users, and returns at once without a VIN. It sets mMinValue to the
     * highest odometer reading that qualifies, which updateMileage then uses as a lower limit. The
     * progress shown here is hidden in complete with no listener.
     */
    private void getVehicleHistory() {

        if(mVIN == null || TextUtils.isEmpty(mVIN)) return;

        pelvizoFragmentCallback.showFullPageProgress();
        final boolean isRemoteEnabled = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.getChryslerVehicleServiceHistory(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mVIN, mCurrentUser.getUserId(), mCurrentUser.getVADBOauthCredentials(), isRemoteEnabled, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                        mMinValue = -1;
                    }


                    @Override
                    public void success(final ChryslerHistoryStatusData result) {
                        if (result.getHistoryObject() != null && result.getHistoryObject().getHistoryItems() != null) {
                            // The acquired date is parsed as yyyy-MM-dd in US locale. A missing or
                            // unparsable date is logged and leaves aquiredDate null, and then
                            // every history item counts.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            //We want to do the check only if we have a purchase date.
                            Date aquiredDate = null;
                            try {
                                aquiredDate = sdf.parse(mOssHostInterface.getUserSelectedVehicle().getDateAquired());
                            } catch (Exception e) {
                                stacktrace(e);
                            }
                            if (aquiredDate != null) {
                                // Only items with no service date, or a service date after the
                                // acquired date, raise the limit. Items at 40,000 dated before
                                // acquisition and 52,000 after give 52,000. If the only item is
                                // the 40,000 one, the limit stays -1.
                                for (ChryslerHistoryItem item: result.getHistoryObject().getHistoryItems()) {
                                    //Only count services done after the acquired date, or without a service date
                                    if ((aquiredDate == null || item.getServiceDate() == null || aquiredDate.before(item.getServiceDate())) && item.getOdometer() > mMinValue) {
                                        mMinValue = item.getOdometer();
                                    }
                                }
                            } else {
                                for (ChryslerHistoryItem item: result.getHistoryObject().getHistoryItems()) {
                                    if (item.getOdometer() > mMinValue) {
                                        mMinValue = item.getOdometer();
                                    }
                                }
                            }

                        }



                    }


                    // A failed history request leaves mMinValue at the -1 set when the request
                    // started, so any non-negative mileage passes the check in updateMileage.
                    @Override
                    public void failure(final FCAClientException ex) {

                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress(null);

                    }
                }
        );
    }

    /**
     * Saves the typed mileage for the signed-in user's vehicle and, on success, passes the
     * server's reply to openServiceRepairFragment. Text that cannot be parsed becomes 0, which
     * passes only while mMinValue is 0 or -1.
     */
    private void updateMileage() {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        int mileeageValue = 0;
        try {
            mileeageValue = Integer.parseInt(Util.removeCharacterAndSpecialCharacter(mEdtMileage.getText() != null ? mEdtMileage.getText().toString() : "0"));
        } catch (NumberFormatException nfe) {

        }
        // Entries below the service-history limit are not sent. Instead the progress is hidden and
        // a dialog names the limit in US grouping, such as "18,000".
        if (mileeageValue >= mMinValue) {
            final boolean isRemoteEnabled = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mVIN, mCurrentUser.getUserId(), mileeageValue, mCurrentUser.getVADBOauthCredentials(), isRemoteEnabled, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                        @Override
                        public void start() {
                        }


                        @Override
                        public void success(final MaintenanceStatusData result) {
                            openServiceRepairFragment(result);
                        }


                        @Override
                        public void failure(final FCAClientException ex) {
                            showSaveError();
                        }

                        @Override
                        public void complete() {
                        }
                    }
            );
        } else {
            pelvizoFragmentCallback.hideFullPageProgress(null);
            AlertDialogUtil.showDefaultDialog(getActivity(), getString(R.string.update_mileage_error_title),
                    getString(R.string.update_mileage_error_dealer_miles, mNumberFormat.format(mMinValue)),
                    getString(R.string.App_Button_Ok), "",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
        }
    }

    /**
     * Retry runs updateMileage again with whatever the field then holds. Cancel only closes the
     * dialog and leaves the user on this screen.
     */
    private void showSaveError() {
        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.App_Error_Title, R.string.App_Error_CantSaveFile_Body,
                R.string.App_Button_Retry, R.string.App_Button_Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateMileage();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Fills the shared appointment request and opens the services screen. When a maintenance reply
     * is given, its last odometer reading first replaces the field text and mVehicleMileage, so
     * the appointment carries the server value; with null the field is used as typed.
     */
    private void openServiceRepairFragment(MaintenanceStatusData maintenanceStatusData) {
        if (maintenanceStatusData != null) {
            long value = maintenanceStatusData.getMileageSchedule().getLastOdometerReading();
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            this.mEdtMileage.setText(formatter.format(value));
            mVehicleMileage = (int) value;
        }
        // Signed-in users take name and email from the account and the phone from whichever phone
        // widget is visible; the read-only text holds the formatted number. Guests supply
        // everything from the trimmed edit fields.
        if(!mCurrentUser.isGuestUser()){
            if (mEdtPhoneNumberSignedUser.getVisibility() == View.VISIBLE) {
                mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumberSignedUser.getText().toString());
            } else {
                mOssHostInterface.getOssCurrentUser().setPhone(mTxvPhoneNumber.getText().toString());
            }
            mOssHostInterface.getOssCurrentUser().setFirstName(mCurrentUser.getUserFirstName());
            mOssHostInterface.getOssCurrentUser().setLastName(mCurrentUser.getUserLastName());
            mOssHostInterface.getOssCurrentUser().setEmail(mCurrentUser.getUserEmail());
        }
        else{
            mOssHostInterface.getOssCurrentUser().setFirstName(mEdtOwnerFirstName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setLastName(mEdtOwnerLastName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setEmail(mEdtEmail.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumber.getText().toString().trim());
        }

        // The flow's current user, now updated, becomes the appointment's customer.
        mOssHostInterface.setApptRequestCustomer(mOssHostInterface.getOssCurrentUser());

        // The appointment vehicle is reused from the customer preview when the preview has one.
        // Otherwise it is built from the current vehicle, the favourite dealer's id and pilot
        // flag, the manufacturer id, and the host's year, model, transmission, engine and
        // drivetrain.
        if (mOssHostInterface.getOssCurrentUserPreview() == null){
            mOssHostInterface.setApptRequestVehicle(new com.obdaren.fcaclient.data.oss.OSSCustomerPreview.Vehicle(mOssHostInterface.getOssCurrentVehicle(),activity, PelvizoApp.getInstance().getFCAEnvironment(),
                    mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
            mOssHostInterface.getManufacturerId(), mOssHostInterface.getYMMYear(),
            mOssHostInterface.getYMMModel(), mOssHostInterface.getTransmission(),
            mOssHostInterface.getEngine(),  mOssHostInterface.getDriveTrain()));
        }
        else {
            com.obdaren.fcaclient.data.oss.OSSCustomerPreview.Vehicle ApptVehicle= mOssHostInterface.getOssCurrentUserPreview().getVehicle();
            if(ApptVehicle != null){
                mOssHostInterface.setApptRequestVehicle(ApptVehicle);
            }
            else
                mOssHostInterface.setApptRequestVehicle(new com.obdaren.fcaclient.data.oss.OSSCustomerPreview.Vehicle(mOssHostInterface.getOssCurrentVehicle(),activity, PelvizoApp.getInstance().getFCAEnvironment(),
                        mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
                        mOssHostInterface.getManufacturerId(), mOssHostInterface.getYMMYear(),
                        mOssHostInterface.getYMMModel(), mOssHostInterface.getTransmission(),
                        mOssHostInterface.getEngine(),  mOssHostInterface.getDriveTrain()

                ));

        }

        // Commas are stripped before parsing, so "45,230" is stored as 45230 under the label
        // "mileage".
        com.obdaren.fcaclient.data.oss.OSSMileage Mileage = new com.obdaren.fcaclient.data.oss.OSSMileage(Integer.valueOf(mEdtMileage.getText().toString().trim().replaceAll(",","")), "mileage");
        mOssHostInterface.setApptRequestMileage(Mileage);

        mOssHostInterface.showServicesFragment();
    }

    /**
     * Returns true and shows the first failing message, checking in a fixed order: first name,
     * last name, email present, email format, phone present, phone length, mileage present,
     * mileage above zero. The error box is hidden and false returned only when every check passes.
     */
    private boolean validateGuestUserFields() {

        if (TextUtils.isEmpty(mEdtOwnerFirstName.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter First Name");
            return true;
        } else if (TextUtils.isEmpty(mEdtOwnerLastName.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter Last Name");
            return true;
        } else if (TextUtils.isEmpty(mEdtEmail.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter Email Address");
            return true;
        } else if (!(Util.validateEmailAddress(mEdtEmail.getText().toString().trim()))) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid email address");
            return true;
        } else if (TextUtils.isEmpty(mEdtPhoneNumber.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter Phone Number");
            return true;
        } else if (isPhoneNumberValid(mEdtPhoneNumber)) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid Phone Number");
            return true;
        } else if (TextUtils.isEmpty(mEdtMileage.getText().toString().replaceAll(",", ""))) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter vehicle mileage");
            return true;
        } else if (Integer.valueOf(mEdtMileage.getText().toString().replaceAll(",", "")) <= 0) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid vehicle mileage");
            return true;
        } else

            mLlErrorContainer.setVisibility(View.GONE);
        return false;
    }

    /**
     * Same contract as the guest validator: true means an error is shown. The phone is checked
     * only once the signed-in phone field exists, which is after initializeSignedUserView has run,
     * and only while it is shown.
     */
    private boolean validateSignedInUserFields() {

        if (mEdtPhoneNumberSignedUser != null && mEdtPhoneNumberSignedUser.getVisibility() == View.VISIBLE
                && isPhoneNumberValid(mEdtPhoneNumberSignedUser)) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid Phone Number");
            return true;
        } else if (TextUtils.isEmpty(mEdtMileage.getText().toString().replaceAll(",", ""))) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter vehicle mileage");
            return true;
        } else if (Integer.valueOf(mEdtMileage.getText().toString().replaceAll(",", "")) <= 0) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid vehicle mileage");
            return true;
        } else
            mLlErrorContainer.setVisibility(View.GONE);
        return false;
    }

}
