/*
 * Third step of the online service scheduling flow: shows the host's current vehicle, collects or
 * confirms the owner's contact details and odometer reading, and hands them to the host before the
 * services screen. onViewCreated builds either the guest form or the signed-in view. For signed-in
 * users with a VIN, the service-history call sets the lowest mileage allowed and the
 * recommended-maintenance call fills in the latest odometer. The continue button validates the
 * fields, for signed-in users may save the new mileage to VADB first, and then
 * openServiceRepairFragment copies the contact, vehicle and mileage data into the host's
 * appointment request. Shared state lives in the host, reached through OSSHostInterface, plus the
 * mileage fields kept here.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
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
import java.util.List;
import java.util.Locale;

/**
 * Fragment that renders the form and also handles the continue click itself; the host activity is
 * both the navigation target and the holder of the appointment request being built.
 */
public class OssVehicleContactInfoFragmentNew extends PelvizoFragment implements View.OnClickListener {

    /**
     * US-grouped number formatter, created in onViewCreated and used to show the minimum allowed
     * mileage in the error dialog, e.g. 30000 as 30,000.
     */
    NumberFormat mNumberFormat;

    /**
     * Host-side state for the scheduling flow: current vehicle, OSS user, appointment request and
     * the call that moves to the next screen. It is set in onAttach, so it is available from
     * onCreate on.
     */
    protected OSSHostInterface mOssHostInterface;

    protected PelvizoApp pelvizoApp;

    private OssVehicleContactInfoView mVehicleContactView;

    private CustomFontTextView mTxvModel;

    private CustomFontTextView mTxvVINHeading;

    private CustomFontTextView mTxvVIN;

    private CustomFontTextView mTxvMileageHeading;

    private CustomFontTextView mTxvMileage;

    private CustomFontEditText mEdtMileage;

    private LinearLayout mLlErrorContainer;

    private CustomFontTextView mTxvErrorMessage;

    private LinearLayout mGuestUserView;

    private LinearLayout mSignedInView;

    private CallToActionButton mBtnContinue;

    private CustomFontEditText mEdtOwnerFirstName;

    private CustomFontEditText mEdtOwnerLastName;

    private CustomFontEditText mEdtEmail;

    private CustomFontEditText mEdtPhoneNumber;

    private CustomFontEditText mEdtPhoneNumberSignedUser;

    private CustomFontTextView mTxvOwnerName;

    private CustomFontTextView mTxvEmailHeading;

    private CustomFontTextView mTxvEmail;

    private CustomFontTextView mTxvPhoneNumberHeading;

    private CustomFontTextView mTxvPhoneNumber;

    /**
     * VIN of the host's current vehicle, or an empty string when it has none. An empty VIN hides
     * the VIN row and skips every VADB call in this class.
     */
    private String mVIN;

    /**
     * Last mileage written by setMileage or openServiceRepairFragment, kept as a plain int without
     * grouping commas.
     */
    private int mVehicleMileage;

    /**
     * Set once the recommended-maintenance reply has been applied. While it is false, a signed-in
     * user with a VIN sees the full-page progress instead of a seeded mileage.
     */
    private boolean mIsMileageAcquired;

    private YourDealerActivity activity;

    /**
     * User captured in onCreate; its isGuestUser result decides which half of the form is built
     * and how continue is handled.
     */
    private UserManagerInterface mCurrentUser;

    /**
     * Lowest mileage updateMileage accepts. It is 0 until a history fetch starts, -1 once one
     * starts, then the highest odometer among the qualifying history entries.
     */
    private int mMinValue;

    @Override
    public void onAttach(Context context)
    {
        // The host must be a YourDealerActivity, which implements OSSHostInterface. Any cast
        // failure is rethrown as a ClassCastException with a readable message.
        super.onAttach(context);
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();

        // onAttach runs before onCreate, so the host interface is already set here. The VIN is
        // read once and kept for the fragment's lifetime.
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ?
                mOssHostInterface.getOssCurrentVehicle().getVin() : "";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_vehicle_contact_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PropsAndEvars propsAndEvars = new PropsAndEvars();
        // Records in analytics that the user reached step 3 of the flow.
        propsAndEvars.addBothEvarAndProp("OssStep", "Step 3");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", propsAndEvars);

        // The toolbar back button delegates to the activity's back handling, so it behaves like
        // the system back button.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.schedule_service),
                getString(R.string.schedule_service_heading), true);

        // Both right-side toolbar buttons are hidden on this screen.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        mNumberFormat = NumberFormat.getNumberInstance(Locale.US);

        // Step indicator: the first two steps show check marks instead of their text, and the
        // third icon is tinted with the current brand color to mark it as the active step.
        final CustomFontTextView tvLeftText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_left_text);
        tvLeftText.setVisibility(View.GONE);
        final ImageView imgLeftCheck = (ImageView) view.findViewById(R.id.account_details_icon_left_check);
        imgLeftCheck.setVisibility(View.VISIBLE);
        final CustomFontTextView tvCenterText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_center_text);
        tvCenterText.setVisibility(View.GONE);
        final ImageView imgCenterCheck = (ImageView) view.findViewById(R.id.account_details_icon_center_check);
        imgCenterCheck.setVisibility(View.VISIBLE);
        final ImageView imgRightText = (ImageView) view.findViewById(R.id.icon3);
        imgRightText.setVisibility(View.VISIBLE);
        imgRightText.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        final CustomFontTextView tvCenterTextDate = (CustomFontTextView) view.findViewById(R.id.account_details_date_tv);
        tvCenterTextDate.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        final CustomFontTextView tvRightText = (CustomFontTextView) view.findViewById(R.id.account_details_icon_right_text);
        tvRightText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        // Common Vehicle Header View
        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_vehicle_contact_info);

        // Vehicle model and specification
        mTxvModel = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_model);
        // Vehicle name and specification share one text view, on two lines.
        String strVehicleModel = mOssHostInterface.getOssCurrentVehicle().getVehicleName() + "\n" +
                mOssHostInterface.getOssCurrentVehicle().getSpecification();
        mTxvModel.setText(strVehicleModel);

        // Vehicle vin number
        mTxvVINHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_vin_heading);
        mTxvVIN = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_vin);
        // With no VIN, both the value and its heading are hidden rather than showing an empty row.
        if (!TextUtils.isEmpty(mVIN)) {
            mTxvVIN.setText(mVIN);
            mTxvVIN.setVisibility(View.VISIBLE);
        } else {
            mTxvVIN.setVisibility(View.GONE);
            mTxvVINHeading.setVisibility(View.GONE);
        }

        // Vehicle mileage
        mTxvMileageHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_mileage_heading);
        mTxvMileage = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_mileage);
        // The label reads the mileage-as-of string followed by today's date from Util.
        mTxvMileage.setText(String.format("%s %s",
                OssVehicleContactInfoFragmentNew.this.getString(R.string.mileage_as_of), Util.getCurrentDate()));
        mEdtMileage = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_mileage);
        // Numeric keyboard only. Grouping commas in the field come from setMileage, and every
        // reader strips them before parsing.
        mEdtMileage.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Error container
        mLlErrorContainer = (LinearLayout) view.findViewById(R.id.ll_frg_oss_vehicle_contact_info_error_container);
        mTxvErrorMessage = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_error_message);

        // All form fields for guest user
        mGuestUserView = (LinearLayout) view.findViewById(R.id.ll_frg_oss_vehicle_contact_info_guest_view);

        // Vehicle owner view for signed in user
        mSignedInView = (LinearLayout) view.findViewById(R.id.ll_frg_oss_vehicle_contact_info_signed_user);

        // Button for continue
        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_vehicle_contact_info_continue);
        mBtnContinue.setPageName(getString(R.string.vehicle_contact_info));

        // In case of guest user hide signed in user view and vice versa
        if (mCurrentUser.isGuestUser()) {
            initializeGuestUserView(view);
        } else {
            initializeSignedUserView(view);
            getVehicleHistory();
        }

        // To continue OSS flow
        mBtnContinue.setOnClickListener(this);
    }

    /**
     * Builds the guest form and seeds the mileage field. The name, email and phone fields are
     * prefilled from the host's OSS user when one exists and is not named Guest. The
     * recommended-maintenance request at the end goes out only for a signed-in user with a VIN,
     * and its callback then replaces the seeded mileage.
     */
    private void initializeGuestUserView(View view) {
        mGuestUserView.setVisibility(View.VISIBLE);
        mSignedInView.setVisibility(View.GONE);

        // Vehicle owner first name
        mEdtOwnerFirstName = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_first_name);
        // Name and email fields chain to the next field from the keyboard; the phone field ends
        // with Done.
        mEdtOwnerFirstName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtOwnerFirstName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Vehicle owner last name
        mEdtOwnerLastName = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_last_name);
        mEdtOwnerLastName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtOwnerLastName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Vehicle owner email
        mEdtEmail = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_email_name);
        mEdtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtEmail.addInputToNoSuggestions(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Vehicle owner phone number
        mEdtPhoneNumber = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_phone_number);
        mEdtPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);

        // A first name of Guest, compared ignoring case, marks a placeholder record, so nothing is
        // copied from it.
        if (mOssHostInterface.getOssCurrentUser() != null && !mOssHostInterface.getOssCurrentUser()
                                          .getFirstName().equalsIgnoreCase("Guest")) {
            mEdtOwnerFirstName.setText(mOssHostInterface.getOssCurrentUser().getFirstName());
            mEdtOwnerLastName.setText(mOssHostInterface.getOssCurrentUser().getLastName());
            mEdtEmail.setText(mOssHostInterface.getOssCurrentUser().getEmail());
            mEdtPhoneNumber.setText(mOssHostInterface.getOssCurrentUser().getPhoneNumber());
        }

        String defaultCharacters = OssVehicleContactInfoFragmentNew.this.getString(R.string.contact_customer_care_phone_number_characters);
        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        // Restricts phone input to the characters listed in the customer-care phone string
        // resource.
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumber, defaultCharacters);

        // While the VADB mileage is pending, the progress overlay covers the form. Otherwise the
        // mileage comes from an existing appointment request, or falls back to 1, the smallest
        // value the validators accept.
        if (!mIsMileageAcquired && !TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            if (mOssHostInterface.getApptRequestObject() != null &&
                mOssHostInterface.getApptRequestObject().getMileage() != null) {
                setMileage(mOssHostInterface.getApptRequestObject().getMileage().getValue());
            } else {
                setMileage(1);
            }
        }

        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        // Asks VADB for recommended maintenance, whose reply carries the last odometer reading;
        // getMaintenenceCallback applies it.
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            // Get vehicle mileage from VADB
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mVIN,
                    pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(), hasSocialState,
                    SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), getMaintenenceCallback);
        }
    }

    /**
     * Builds the signed-in view. Name and email come from the account and are read-only, the phone
     * is either shown read-only or left editable, and the mileage is either seeded or waits for
     * VADB.
     */
    private void initializeSignedUserView(View view) {
        mGuestUserView.setVisibility(View.GONE);
        mSignedInView.setVisibility(View.VISIBLE);

        // Vehicle owner full name
        mTxvOwnerName = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_owner_name);
        String fullName = String.format("%s %s",
                mCurrentUser.getUserFirstName(), mCurrentUser.getUserLastName());
        mTxvOwnerName.setText(fullName);

        // Email for signed in user
        mTxvEmailHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_email_heading);
        mTxvEmail = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_email);
        // An account without an email hides both the value and its heading.
        if (!TextUtils.isEmpty(mCurrentUser.getUserEmail())) {
            mTxvEmail.setText(mCurrentUser.getUserEmail());
        } else {
            mTxvEmail.setVisibility(View.GONE);
            mTxvEmailHeading.setVisibility(View.GONE);
        }

        // Vehicle owner phone number
        mEdtPhoneNumberSignedUser = (CustomFontEditText) view.findViewById(R.id.edt_frg_oss_vehicle_contact_info_phone_number_signed_user);
        String defaultCharacters = OssVehicleContactInfoFragmentNew.this.getString(R.string.contact_customer_care_phone_number_characters);
        mEdtPhoneNumberSignedUser.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumberSignedUser, defaultCharacters);

        mTxvPhoneNumberHeading = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_phone_number_heading);
        mTxvPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_vehicle_contact_info_phone_number);


        // Phone lookup order is the host's OSS user, then the account's home, mobile and work
        // numbers, stopping at the first non-empty one. If none is found, the string is empty and
        // neither phone view is filled.
        String phoneNumber = mOssHostInterface.getOssCurrentUser() != null ?
                mOssHostInterface.getOssCurrentUser().getPhoneNumber() : null;
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserHomePhoneNumber();
        }
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
        }
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
        }
        if (phoneNumber == null) {
            phoneNumber = "";
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            mEdtPhoneNumberSignedUser.setText(phoneNumber);
            // The editable field gets the raw number and the read-only view gets the
            // Util-formatted one. openServiceRepairFragment later reads whichever of the two is
            // visible.
            mTxvPhoneNumber.setText(Util.formatPhoneNumber(phoneNumber));
        }

        /* Show phone number only if the OSS user has an id,
         * otherwise let the user enter it
         */
        if (mOssHostInterface.getOssCurrentUser()!=null) {
            // With no OSS user at all, the three phone views keep their layout visibility.
            mTxvPhoneNumber.setVisibility((mOssHostInterface.getOssCurrentUser().getId() != null) ?
                    View.VISIBLE : View.GONE);
            mTxvPhoneNumberHeading.setVisibility((mOssHostInterface.getOssCurrentUser().getId() != null) ?
                    View.VISIBLE : View.GONE);
            mEdtPhoneNumberSignedUser.setVisibility((mOssHostInterface.getOssCurrentUser().getId() != null) ?
                    View.GONE : View.VISIBLE);
        }

        // Once VADB mileage has been acquired, a rebuilt view reuses mVehicleMileage instead of
        // waiting again. Without a VIN it falls back to 1.
        if (!mIsMileageAcquired && !TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            if (!TextUtils.isEmpty(mVIN)) {
                setMileage(mVehicleMileage);
            } else {
                setMileage(1);
            }
        }

        // Get vehicle mileage from VADB
        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            // Same recommended-maintenance request as the guest path. Both paths share
            // getMaintenenceCallback, so the reply handling is identical.
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mVIN,
                    pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(), hasSocialState,
                    SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), getMaintenenceCallback);
        }
    }


    @Override
    public void onClick(View v) {
        // Continue handler. Both validators return true when they find an error, so the flow
        // advances only when they return false.
        switch (v.getId()) {
            case R.id.btn_frg_oss_vehicle_contact_info_continue:
                if (!mCurrentUser.isGuestUser()) {

                    if (!validateSignedInUserFields()) {
                        // Vin number not empty and mileage updated is positive
                        if (!TextUtils.isEmpty(mVIN) && Integer.parseInt(Util.removeCharacterAndSpecialCharacter(
                                                        mEdtMileage.getText() != null ?
                                                        mEdtMileage.getText().toString() : "1")) > 0 ) {
                            updateMileage();
                        } else {
                            // Without a VIN nothing is saved remotely, but the typed mileage still
                            // goes into the appointment request.
                            openServiceRepairFragment(null);
                        }
                    }
                } else {
                    // Guest mileage is never sent to VADB; it only goes into the appointment
                    // request.
                    if (!validateGuestUserFields()) {
                        openServiceRepairFragment(null);
                    }
                }
                break;
        }
    }

    /**
     * Returns true when the text, with dashes removed, is not exactly 10 characters, and callers
     * treat true as an error. For example, 123-456-7890 leaves 10 characters and returns false,
     * while 123-4567 leaves 7 and returns true.
     */
    private boolean isPhoneNumberValid(CustomFontEditText phoneNumber) {
        return phoneNumber.getText().toString().replace("-", "").length() != 10;
    }

    /**
     * Shows the mileage with grouping, e.g. 45230 becomes 45,230, and keeps the ungrouped value in
     * mVehicleMileage. The validators and openServiceRepairFragment strip the commas back out
     * before parsing.
     */
    private void setMileage(int maximumMileage){
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String mileageVal = formatter.format(maximumMileage);
        mEdtMileage.setText(mileageVal);
        mVehicleMileage = maximumMileage;
    }

    /**
     * Fetches the vehicle's service history to find the lowest mileage the user may submit. The
     * full-page progress shown here is hidden in complete, on both success and failure.
     */
    private void getVehicleHistory() {
        if (mVIN != null && !TextUtils.isEmpty(mVIN)) {
            pelvizoFragmentCallback.showFullPageProgress();
            boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            FCAVADBClient.getChryslerVehicleServiceHistory(pelvizoApp.getFCAEnvironment(),
                    getContext(), getLoggingTag(), mVIN,
                    mCurrentUser.getUserId(), mCurrentUser.getVADBOauthCredentials(), hasSocialState,
                    SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {
                        @Override
                        public void start() {
                            // Starting at -1 lets the first qualifying entry win even at odometer
                            // 0, and leaves any mileage allowed if nothing qualifies.
                            mMinValue = -1;
                        }

                        @Override
                        public void success(ChryslerHistoryStatusData chryslerHistoryStatusData) {
                            if (chryslerHistoryStatusData.getHistoryObject() != null &&
                                    chryslerHistoryStatusData.getHistoryObject().getHistoryItems() != null) {

                                // Get all history elements
                                List<ChryslerHistoryItem> historyItemList =
                                        chryslerHistoryStatusData.getHistoryObject().getHistoryItems();

                                // Expected date format string
                                String dateFormat = "yyyy-MM-dd";
                                // The date from getDateAquired is parsed as yyyy-MM-dd in the US
                                // locale. If parsing fails, the date stays null and entries are
                                // compared on odometer only.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
                                Date dateOfPurchase = null;

                                try {
                                    dateOfPurchase = simpleDateFormat.parse(mOssHostInterface.getUserSelectedVehicle().
                                            getDateAquired());
                                } catch (Exception e){
                                    stacktrace(e);
                                }

                                // Keeps the highest odometer among entries serviced after that
                                // date. Example: readings of 5,000 before the date and 12,000 and
                                // 30,000 after it leave mMinValue at 30,000. An entry with no
                                // service date is never skipped on date.
                                for (ChryslerHistoryItem chryslerHistoryItem : historyItemList) {

                                    // Max odometer value for user vehicle after date purchased
                                    if (((dateOfPurchase != null && chryslerHistoryItem.getServiceDate() != null &&
                                            !dateOfPurchase.before(chryslerHistoryItem.getServiceDate())) ||
                                            chryslerHistoryItem.getOdometer() <= mMinValue)) {
                                        continue;
                                    }

                                    mMinValue = chryslerHistoryItem.getOdometer();
                                }
                            }
                        }

                        // A failed fetch leaves mMinValue at -1, so updateMileage then accepts any
                        // mileage.
                        @Override
                        public void failure(FCAClientException fcaClientException) {

                        }

                        @Override
                        public void complete() {
                            // Runs after success or failure, so the overlay from getVehicleHistory
                            // is always taken down.
                            pelvizoFragmentCallback.hideFullPageProgress(null);
                        }
                    });
        }
    }

    /**
     * Sends the typed mileage to VADB when it is at least mMinValue, then continues with the
     * reply. Otherwise a dialog explains the limit and the user stays on this screen.
     */
    private void updateMileage() {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());

        int mileage = 0;
        // Unparsable text leaves mileage at 0, which still passes the check below while mMinValue
        // is 0 or -1.
        try {
            mileage = Integer.parseInt(Util.removeCharacterAndSpecialCharacter(
                    mEdtMileage.getText() != null ? mEdtMileage.getText().toString() : "0"));
        } catch (NumberFormatException e) {
        }

        // Example: with mMinValue at 30,000, typing 29,500 shows the dialog naming 30,000, while
        // 30,000 or more is sent.
        if (mileage >= mMinValue) {
            boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mVIN,
                    mCurrentUser.getUserId(), mileage, mCurrentUser.getVADBOauthCredentials(), hasSocialState,
                    SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void success(MaintenanceStatusData maintenanceStatusData) {
                            // The reply's last odometer reading replaces the field value before
                            // the appointment request is built.
                            openServiceRepairFragment(maintenanceStatusData);
                        }

                        @Override
                        public void failure(FCAClientException error) {
                            // A failed save offers a retry instead of moving on without the new
                            // reading.
                            showSaveError();
                        }

                        @Override
                        public void complete() {
                        }
                    });
        } else {
            // Clears any overlay before the dialog so the dialog is not hidden behind it.
            pelvizoFragmentCallback.hideFullPageProgress(null);
            AlertDialogUtil.showDefaultDialog(getActivity(),
                    getString(R.string.update_mileage_error_title),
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
     * Retry reruns updateMileage, which re-reads the field, re-checks mMinValue and sends again.
     * Cancel only closes the dialog and leaves the user on this screen.
     */
    private void showSaveError() {
        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.App_Error_Title,
                R.string.App_Error_CantSaveFile_Body,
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
     * Copies the contact details into the host's OSS user and makes it the appointment customer.
     * It then picks the appointment vehicle, stores the mileage and asks the host to show the
     * services screen. A non-null VADB reply first replaces the mileage field with its last
     * odometer reading, so the request carries the server value.
     */
    private void openServiceRepairFragment(MaintenanceStatusData maintenanceStatusData) {
        if (maintenanceStatusData != null) {
            long mileageValue = maintenanceStatusData.getMileageSchedule().getLastOdometerReading();
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            mEdtMileage.setText(formatter.format(mileageValue));
            mVehicleMileage = (int) mileageValue;
        }

        if (!mCurrentUser.isGuestUser()) {
            // The signed-in phone comes from whichever phone view is showing; the read-only view
            // holds the number as formatted by Util.formatPhoneNumber.
            if (mEdtPhoneNumberSignedUser.getVisibility() == View.VISIBLE) {
                mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumberSignedUser.getText().toString());
            } else {
                mOssHostInterface.getOssCurrentUser().setPhone(mTxvPhoneNumber.getText().toString());
            }
            // Name and email always come from the account, overwriting whatever the OSS user held.
            mOssHostInterface.getOssCurrentUser().setFirstName(mCurrentUser.getUserFirstName());
            mOssHostInterface.getOssCurrentUser().setLastName(mCurrentUser.getUserLastName());
            mOssHostInterface.getOssCurrentUser().setEmail(mCurrentUser.getUserEmail());
        } else {
            // Guest values are trimmed, and validateGuestUserFields has already rejected empty
            // ones before this runs.
            mOssHostInterface.getOssCurrentUser().setFirstName(mEdtOwnerFirstName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setLastName(mEdtOwnerLastName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setEmail(mEdtEmail.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumber.getText().toString().trim());
        }

        // The OSS user updated above becomes the appointment's customer.
        mOssHostInterface.setApptRequestCustomer(mOssHostInterface.getOssCurrentUser());

        // A vehicle from the user's preview is reused when present. Otherwise one is built from
        // the host's current vehicle, favourite dealer, and the year, model, transmission, engine
        // and drive train selections.
        if (mOssHostInterface.getOssCurrentUserPreview() == null) {
            mOssHostInterface.setApptRequestVehicle(
                    new OSSCustomerPreview.Vehicle(mOssHostInterface.getOssCurrentVehicle(),
                    activity,
                    PelvizoApp.getInstance().getFCAEnvironment(),
                    mOssHostInterface.getFavDealer().getOSSDealerId(),
                    mOssHostInterface.getFavDealer().getOssPilotFlag(),
                    mOssHostInterface.getManufacturerId(),
                    mOssHostInterface.getYMMYear(),
                    mOssHostInterface.getYMMModel(),
                    mOssHostInterface.getTransmission(),
                    mOssHostInterface.getEngine(),
                    mOssHostInterface.getDriveTrain()
            ));

        } else {

            OSSCustomerPreview.Vehicle vehicle  = mOssHostInterface.getOssCurrentUserPreview().getVehicle();

            if (vehicle != null)
                mOssHostInterface.setApptRequestVehicle(vehicle);
            else
                mOssHostInterface.setApptRequestVehicle(
                        new OSSCustomerPreview.Vehicle(mOssHostInterface.getOssCurrentVehicle(),
                                activity,
                                PelvizoApp.getInstance().getFCAEnvironment(),
                                mOssHostInterface.getFavDealer().getOSSDealerId(),
                                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                                mOssHostInterface.getManufacturerId(),
                                mOssHostInterface.getYMMYear(),
                                mOssHostInterface.getYMMModel(),
                                mOssHostInterface.getTransmission(),
                                mOssHostInterface.getEngine(),
                                mOssHostInterface.getDriveTrain()
                        ));
        }

        // Commas added by setMileage are removed before parsing, e.g. 45,230 becomes 45230, and
        // the value is stored with the unit string mileage.
        mOssHostInterface.setApptRequestMileage(new OSSMileage(Integer.valueOf(
                mEdtMileage.getText().toString().trim().replaceAll(",",""))
                , "mileage"));

        // Navigation happens only after the customer, vehicle and mileage are all set on the host.
        mOssHostInterface.showServicesFragment();
    }

    /**
     * Checks the guest fields in a fixed order and shows only the first problem in the error
     * container. It returns true when a problem is found, or false after hiding the container.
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
        } else if (!Util.validateEmailAddress(mEdtEmail.getText().toString().trim())) {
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
        }
        else if (TextUtils.isEmpty(mEdtMileage.getText().toString().replaceAll(",", ""))) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter vehicle mileage");
            return true;
        } else if (Integer.parseInt(mEdtMileage.getText().toString().replaceAll(",", "")) <= 0) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid vehicle mileage");
            return true;
        }
        mLlErrorContainer.setVisibility(View.GONE);
        return false;
    }

    /**
     * Signed-in users are checked only on phone and mileage. The phone check is skipped when the
     * editable phone field was never set up or is not shown.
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
        } else if (Integer.parseInt(mEdtMileage.getText().toString().replaceAll(",", "")) <= 0) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid vehicle mileage");
            return true;
        } else {
            mLlErrorContainer.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Shared by both view builders for the recommended-maintenance request. Each outcome calls
     * hideFullPageProgress and does its work inside the HideListener.
     */
    private FCAAsyncCallback getMaintenenceCallback = new FCAAsyncCallback() {

        @Override
        public void start() {}

        @Override
        public void success(Object result) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // Marks the mileage as acquired so that a rebuilt view reuses mVehicleMileage
                    // instead of showing the progress again.
                    mIsMileageAcquired = true;
                    final MaintenanceStatusData maintenanceStatusData = (MaintenanceStatusData) result;
                    final int maxOdometerFromVADB = maintenanceStatusData.getMileageSchedule().getLastOdometerReading();
                    final int maxUserEnteredOdometer;

                    if (mOssHostInterface.getApptRequestObject() != null &&
                            mOssHostInterface.getApptRequestObject().getMileage()!=null) {
                        maxUserEnteredOdometer = mOssHostInterface.getApptRequestObject().getMileage().getValue();
                    } else {
                        // -1 means there is no earlier appointment mileage, so the server reading
                        // always wins the comparison below.
                        maxUserEnteredOdometer = -1;
                    }

                    // Takes the larger of the server reading and any earlier appointment mileage.
                    // Example: a server reading of 40,000 and an earlier 42,500 show 42,500; with
                    // no earlier value the server's 40,000 is shown.
                    setMileage(Math.max(maxOdometerFromVADB, maxUserEnteredOdometer));
                }
            });
        }

        @Override
        public void failure(Exception ignored) {
            // On failure the field keeps its current value and mIsMileageAcquired stays false.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {}
            });
        }

        @Override
        public void complete() {}
    };
}
