/*
 * Collects the account details for a dealer service appointment and then hands them to OSSHost. It
 * shows the vehicle name, VIN, owner name, email and phone, and fetches recommended-maintenance
 * data to learn the vehicle's mileage. onCreate captures the VIN and the OSS user and vehicle that
 * OSSHost already holds, onViewCreated binds the views and starts the maintenance fetch, and the
 * callback fills in the mileage once the full-page progress is hidden. The mileage can also be
 * changed in UpdateMileageActivity, whose result comes back in onActivityResult under request code
 * 300. Each of these paths recomputes whether Next is enabled, and Next then stores customer,
 * vehicle and mileage on the appointment request and opens the services screen.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.text.DecimalFormat;

public class OSSFragmentAccountDetails extends OSSFragment {

    public static final String VIN_KEY = "vin_key";
    /**
     * Mileage shown on screen and sent with the appointment. It is 0 until the fetch or the
     * mileage editor supplies a value, and most enable checks require it to be positive.
     */
    int vehicleMileage;
    /**
     * Set only after a successful maintenance fetch has hidden the progress. It keeps its value
     * when the view is recreated, so the view can show the mileage without a spinner, and it tells
     * onStop whether a refetch is needed.
     */
    boolean mileageAcquired;
    /**
     * Set in onStop when the fetch had not yet produced a mileage; onStart then starts the fetch
     * again and clears the flag.
     */
    boolean maintenanceRequestCancelled;
    OSSCustomer ossCurrentUser;
    OSSVehicle ossCurrentVehicle;

    private CallToActionButton nextButton;
    private ImageView circleIconIV;
    private ImageView editIconIV;
    private CustomFontTextView detailsText;
    private CustomFontTextView detailsNumber;
    private CustomFontTextView ymmTV;
    private CustomFontTextView vinTV;
    private CustomFontTextView mileageTV;
    private CustomFontTextView nameTV;
    private CustomFontTextView emailTV;
    private CustomFontEditText phonenumberET;
    private CustomFontTextView phonenumberTV;

    private String vin;

    @Override
    protected OSSFragment newInstance() {
        return new OSSFragmentAccountDetails();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request 300 is the mileage editor started by editMileageListener, which returns the new
        // reading under the same extra key it was given.
        switch (requestCode) {
            case 300:
                int currentMileage = data.getExtras().getInt("updatemileage_arg_current_mileage");
                // The pattern groups by thousands, so 45210 is shown as "45,210".
                DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                String mileageFormatted = myFormatter.format(currentMileage);
                mileageTV.setText(mileageFormatted);
                vehicleMileage = currentMileage;
                // Here Next requires a positive mileage, a loaded OSS user, and either an existing
                // customer id or a ten-digit phone in the edit field.
                nextButton.setEnabled(vehicleMileage>0 && ossCurrentUser != null && (ossCurrentUser.getId() != null || isPhoneNumberValid(phonenumberET)));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes a signed-in user with a current vehicle; the VIN is used both for display and
        // for the maintenance fetch.
        vin = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN();
        ossCurrentVehicle = OSSHost.getOssCurrentVehicle();
        ossCurrentUser = OSSHost.getOssCurrentUser();
        AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (maintenanceRequestCancelled) {
            maintenanceRequestCancelled = false;
            PelvizoApp app = PelvizoApp.getInstance();
            boolean sociallySignedIn = (app.getCurrentUser() != null) ? app.getCurrentUser().hasSocialState() : false;
            // Same request as in onViewCreated, reusing getMaintenenceCallback so the result is
            // handled the same way.
            FCAVADBClient.getRecommendedMaintenance(app.getFCAEnvironment(), getActivity(), getLoggingTag(), vin, app.getCurrentUser().getUserId(),
                    app.getCurrentUser().getVADBOauthCredentials(), sociallySignedIn, SignInUtil.getEncodedGigyaToken(),
                    SignInUtil.getEncodedGigyaSecret(), getMaintenenceCallback);
        }
    }

    @Override
    public void onStop() {
        // Cancels requests tagged with this fragment's logging tag, including the maintenance
        // fetch started in onViewCreated. A fetch cut off before the mileage arrived is started
        // again in onStart.
        maintenanceRequestCancelled = !mileageAcquired;
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_accountdetails, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(this.getString(R.string.OSS_AccountDetails_Header_Title), this.getString(R.string.OSS_AccountDetails_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, this.getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });
        // The toolbar's right-hand Next text uses nextListener too, so its clicks pass through the
        // same isEnabled check as the button.
        pelvizoFragmentCallback.showToolbarRightButtonText(true, this.getString(R.string.App_Button_Next), nextListener);

        int currentBrand = PelvizoApp.getInstance().getCurrentBrand();

        detailsText = (CustomFontTextView) view.findViewById(R.id.subsection_account_details_tv);
        detailsText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));

        detailsNumber = (CustomFontTextView) view.findViewById(R.id.account_details_icon_left_text);
        detailsNumber.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(currentBrand)));

        ymmTV = (CustomFontTextView) view.findViewById(R.id.account_details_ymm_text);
        vinTV = (CustomFontTextView) view.findViewById(R.id.account_details_vin_text);
        vinTV.setText("VIN: " + vin);
        mileageTV = (CustomFontTextView) view.findViewById(R.id.account_details_mileage_tv);

        nameTV = (CustomFontTextView) view.findViewById(R.id.account_details_name_text);
        emailTV = (CustomFontTextView) view.findViewById(R.id.account_details_email_text);
        phonenumberTV = (CustomFontTextView) view.findViewById(R.id.account_details_phone_text);
        phonenumberET = (CustomFontEditText) view.findViewById(R.id.account_details_phonenumber_edit);
        // The phone field accepts only the characters listed in this resource string, and it uses
        // the phone keyboard with suggestions turned off.
        String acceptableCharacters = this.getString(R.string.contact_customer_care_phone_number_characters);
        phonenumberET.addInputToNoSuggestions(EditorInfo.TYPE_CLASS_PHONE);
        Util.addFilterInputBasedOnCharacters(phonenumberET, acceptableCharacters);
        phonenumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While typing, Next depends only on a ten-digit number and a positive mileage;
                // the OSS user and its id are not rechecked here.
                boolean doWeEnableNext = isPhoneNumberValid(phonenumberET);
                nextButton.setEnabled(doWeEnableNext && (vehicleMileage>0));
            }
        });

        circleIconIV = (ImageView) view.findViewById(R.id.account_details_icon_left);
        circleIconIV.setVisibility(View.VISIBLE);
        circleIconIV.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));

        editIconIV = (ImageView) view.findViewById(R.id.account_detaild_edit_iv);
        editIconIV.setOnClickListener(editMileageListener);

        nextButton = (CallToActionButton) view.findViewById(R.id.account_details_next_button);
        nextButton.setOnClickListener(nextListener);
        // Starts disabled; setUserData and setMileage decide the actual state afterward.
        nextButton.setEnabled(false);

        setUserData();
        PelvizoApp app = PelvizoApp.getInstance();
        // On a recreated view the fields still hold the earlier mileage, so it is shown at once;
        // otherwise the full-page progress covers the screen until the callback hides it.
        if(!mileageAcquired) {
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            setMileage(vehicleMileage);
        }
        boolean sociallySignedIn = (app.getCurrentUser() != null) ? app.getCurrentUser().hasSocialState() : false;
        // A fresh fetch starts here, so onStart need not restart the one cancelled in onStop.
        maintenanceRequestCancelled = false;
        FCAVADBClient.getRecommendedMaintenance(app.getFCAEnvironment(), getActivity(), getLoggingTag(), vin, app.getCurrentUser().getUserId(),
                app.getCurrentUser().getVADBOauthCredentials(), sociallySignedIn, SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(), getMaintenenceCallback);

    }

    /**
     * Fills in the vehicle name, full name, email and phone from the OSS objects and chooses which
     * phone view is shown. The phone comes from the OSS user first, then from the app user's home,
     * mobile and work numbers in that order, and becomes an empty string when all are null. The
     * name is set only when both parts are present, and the email row is hidden when it is empty.
     */
    private void setUserData() {
        String firstName = "";
        String lastName = "";
        String phoneNumber = "";
        String email = "";

        if (ossCurrentVehicle != null && ossCurrentVehicle.getVehicleName() != null) {
            String vehicleName = ossCurrentVehicle.getVehicleName();
            ymmTV.setText(vehicleName);
        }

        if (ossCurrentUser != null) {
            if (ossCurrentUser.getFirstName() != null && ossCurrentUser.getLastName() != null) {
                firstName = ossCurrentUser.getFirstName();
                lastName = ossCurrentUser.getLastName();
                String fullName = firstName + " " + lastName;
                nameTV.setText(fullName);
            }
            UserManagerInterface userManager = PelvizoApp.getInstance().getCurrentUser();
            phoneNumber = ossCurrentUser.getPhoneNumber();

            if (phoneNumber == null && userManager != null) {
                phoneNumber = userManager.getUserHomePhoneNumber();
            }
            if (phoneNumber == null && userManager != null) {
                phoneNumber = userManager.getUserMobilePhoneNumber();
            }
            if (phoneNumber == null && userManager != null) {
                phoneNumber = userManager.getUserWorkPhoneNumber();
            }
            if (phoneNumber == null) {
                phoneNumber = "";
            }
            email = ossCurrentUser.getEmail();
            if (email == null) {
                email = "";
            }
        }
        if(ossCurrentUser != null) {
            // A user with an OSS id sees the phone read-only, and one without an id gets the
            // editable field. With no OSS user, the layout's own visibility stands.
            phonenumberTV.setVisibility(ossCurrentUser.getId()  != null ? View.VISIBLE : View.GONE);
            phonenumberET.setVisibility(ossCurrentUser.getId() != null ? View.GONE : View.VISIBLE);
        }
        // Enabled here first, then disabled only when the editable field is showing and no phone
        // was found; mileage is not considered at this point.
        nextButton.setEnabled(true);
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Both views receive the number so that whichever one is visible shows it. The edit
            // field keeps the raw text, which isPhoneNumberValid checks.
            phonenumberET.setText(phoneNumber);
            phonenumberTV.setText(Util.formatPhoneNumber(phoneNumber));
        } else if(phonenumberET.getVisibility() == View.VISIBLE) {
                nextButton.setEnabled(false);
        }
        if (!TextUtils.isEmpty(email)) {
            emailTV.setVisibility(View.VISIBLE);
            emailTV.setText(email);
        } else {
            emailTV.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the recommended-maintenance response; each outcome first hides the full-page
     * progress.
     */
    private FCAAsyncCallback getMaintenenceCallback = new FCAAsyncCallback() {
        @Override
        public void start() {

        }

        @Override
        public void success(final Object result) {
            // The mileage is applied inside onTryHideSuccessful, so it is set only when hiding the
            // progress goes through.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    mileageAcquired = true;
                    MaintenanceStatusData maintenanceStatusData = (MaintenanceStatusData) result;
                    int mileageFromGet = maintenanceStatusData.getMileageSchedule().getLastOdometerReading();
                    // -1 means no mileage is stored on the appointment request, so the fetched
                    // reading wins.
                    int mileageAlreadySet = -1;
                    if(OSSHost.getApptRequestObject() != null) {
                        OSSMileage currentVehicleMileage = OSSHost.getApptRequestObject().getMileage();
                        if (currentVehicleMileage != null) {
                            mileageAlreadySet = currentVehicleMileage.getValue();
                        }
                    }
                    // Keeps the higher reading, so a mileage already on the request is not
                    // replaced by a lower fetched one. For example, a fetched 12000 against 12500
                    // on the request gives 12500.
                    int currentMileage = Math.max(mileageFromGet, mileageAlreadySet);
                    setMileage(currentMileage);
                    }
            });
        }

        @Override
        public void failure(Exception e) {
            // On failure only the progress is hidden. mileageAcquired stays false, so the next
            // onStop and onStart pair fetches again.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                }
            });
        }

        @Override
        public void complete() {}
    };

    /**
     * Counts characters after removing hyphens. "123-456-7890" becomes ten digits and passes,
     * while "(123) 456-7890" keeps its parentheses and space, is twelve characters long and fails.
     */
    private boolean isPhoneNumberValid(CustomFontEditText phonenumberET) {
        String phoneNumber = phonenumberET.getText().toString();
        phoneNumber = phoneNumber.replace("-", "");
        return phoneNumber.length() == 10;
    }

    private void setMileage(int currentMileage) {
        DecimalFormat myFormatter = new DecimalFormat("#,###,###");
        String mileageFormatted = myFormatter.format(currentMileage);
        mileageTV.setText(mileageFormatted);
        vehicleMileage = currentMileage;
        // Requires a positive mileage and an OSS user. A user with an id passes, and one without
        // an id needs a non-empty phone field rather than the ten-digit check used elsewhere.
        nextButton.setEnabled( (vehicleMileage>0) && ((ossCurrentUser) != null && (((ossCurrentUser.getId()) != null) || (((ossCurrentUser.getId()) == null) && !(phonenumberET.getText().toString().isEmpty())))));
    }

    /**
     * Stores customer, vehicle and mileage on OSSHost's appointment request and then shows the
     * services screen.
     */
    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nextButton.isEnabled()) {
                // A typed phone is written back only when the edit field is in use, which is when
                // the user has no OSS id.
                if ((phonenumberET.getVisibility() == View.VISIBLE)) {
                    OSSHost.getOssCurrentUser().setPhone(phonenumberET.getText().toString());
                }
                OSSHost.setApptRequestCustomer(ossCurrentUser);
                // The vehicle comes from the customer preview when it has one. Otherwise a new
                // preview vehicle is built from the current OSS vehicle and the favorite dealer's
                // OSS id and pilot flag.
                if(OSSHost.getOssCurrentUserPreview() == null) {
                    OSSHost.setApptRequestVehicle(new OSSCustomerPreview.Vehicle(OSSHost.getOssCurrentVehicle(), activity, PelvizoApp.getInstance().getFCAEnvironment(), OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(), 0,null, null, null, null, null));
                } else {
                    if(OSSHost.getOssCurrentUserPreview().getVehicle() != null) {
                        OSSHost.setApptRequestVehicle(OSSHost.getOssCurrentUserPreview().getVehicle());
                    } else {
                        OSSHost.setApptRequestVehicle(new OSSCustomerPreview.Vehicle(OSSHost.getOssCurrentVehicle(), activity, PelvizoApp.getInstance().getFCAEnvironment(),OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(), 0, null, null, null, null, null));
                    }
                }
                // The maintenance callback later compares against this stored mileage when the
                // user returns to this screen.
                OSSHost.setApptRequestMileage(new OSSMileage(vehicleMileage, "mileage"));
                OSSHost.showServicesFragment();
            }
        }
    };

    private View.OnClickListener editMileageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Passes the current mileage so the editor starts from it; the result arrives in
            // onActivityResult with request code 300.
            final Intent intent = new Intent(getActivity(), UpdateMileageActivity.class);
            intent.putExtra("updatemileage_arg_current_mileage", vehicleMileage);
            startActivityForResult(intent, 300);
        }
    };


}
