/*
 * Lets a user confirm an OSS account by typing the email address or phone number matching a masked
 * hint, with the dealer's contact details shown beneath. onCreate gathers the current vehicle, the
 * OSS client, the dealer and the customer preview. onViewCreated picks email or phone mode from
 * the preview and configures labels and input rules, and tapping verify runs tryVerifyEmail. That
 * method checks the entry locally and sends it to the OSS client. verifyCallback then opens
 * account details on a valid response, counts an invalid one toward MAX_FAILS, or offers a retry
 * on a client error.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSVerifyUserResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CustomFontEditTextUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextInputLayout;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class OssNonValidAccountVerifyFragment extends OssMainFragment
{
    /**
     * Number of invalid verification responses after which the user is sent to the non-valid
     * account screen instead of seeing another alert.
     */
    private static final int MAX_FAILS = 3;
    CustomFontEditText emailEntry;
    CallToActionButton verifyButton;
    CustomFontTextView dealerName;
    CustomFontTextView addressLineOne;
    CustomFontTextView addressLineTwo;
    CustomFontTextView phoneNumber;
    CustomFontTextView website;
    CustomFontTextView emailAddress;
    LinearLayout errorContainer;

    PelvizoDealer favDealer;
    /**
     * True when the preview carries an email hint; drives the labels, input rules, local
     * validation and which OSS verify call is made.
     */
    boolean hasEmail;
    VehicleManagerInterface currentVehicle;
    OSSCustomerPreview ossCurrentUserPreview;
    /**
     * Invalid responses seen since the view was last created; reset to 0 in onViewCreated and
     * raised only in tryAgain.
     */
    int failCount;

    FCAOSSClient fcaossClient;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Vehicle whose VIN is sent with every verify request.
        currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();
        fcaossClient = FCAOSSClient.getInstance();

        // Uses the favourite dealer, falling back to the nearest one when none is set.
        favDealer = (mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() :
                mOssHostInterface.getFavDealer());

        // The preview holds the masked email or phone hint and the verification link later sent
        // with the user's entry.
        ossCurrentUserPreview = mOssHostInterface.getOssCurrentUserPreview();
    }

    @Override
    public void onStop()
    {
        // Cancels OSS requests issued under this fragment's logging tag when the fragment stops;
        // the same tag is passed with each verify call below.
        fcaossClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_oss_nonvalidaccount_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts a fresh count, so returning to this screen gives the user MAX_FAILS
        // attempts again.
        failCount = 0;

        // Email hint present means verification by email, otherwise by phone
        hasEmail = ossCurrentUserPreview.getEmailHint() != null;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_NonValidAccountVerify_Header_Title),
                getString(R.string.OSS_NonValidAccountVerify_Header_Title_Heading), true);
        // Hides the toolbar's right-hand text button on this screen.
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pelvizoFragmentCallback.goBack();
            }
        });

        errorContainer = (LinearLayout) view.findViewById(R.id.verify_identity_error_container);

        // Adjusts the display text depending on whether an email or a phone hint is shown.
        CustomFontTextView emailAddressHidden = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_account_email_statio);
        // The label switches between email and phone wording to match the hint shown next to it.
        emailAddressHidden.setText(hasEmail ? "Email: " : "Phone : ");

        emailAddress = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_account_hidden_email);
        if (ossCurrentUserPreview != null) {
            emailAddress.setText(hasEmail ? ossCurrentUserPreview.getEmailHint() : ossCurrentUserPreview.getPhoneHint());
        }

        CustomFontTextView headerBody = (CustomFontTextView) view.findViewById(R.id.non_valid_account_header_body);
        headerBody.setText(getString(hasEmail ? R.string.OSS_NonValidAccountVerify_Email_Body
                : R.string.OSS_NonValidAccountVerify_Phone_Body));

        CustomFontTextView dontRecognizeTitle = (CustomFontTextView) view.findViewById(R.id.non_valid_account_dont_recognize_title);
        dontRecognizeTitle.setText(getString(hasEmail ? R.string.OSS_NonValidAccountVerify_DontRecognizeEmail_Title
                : R.string.OSS_NonValidAccountVerify_DontRecognizePhone_Title));



        String charLimit = getString(R.string.contact_customer_care_phone_number_characters);
        emailEntry = (CustomFontEditText) view.findViewById(R.id.oss_non_valid_account_email_edittext);
        CustomFontTextInputLayout inputLayout = (CustomFontTextInputLayout)view.findViewById(R.id.verify_identity_input_layout);
        inputLayout.setHint(hasEmail ? "Email" : "Phone");

        // Email mode only restricts the allowed characters. Phone mode also switches to a phone
        // keyboard without suggestions and caps the length from an integer resource.
        if (hasEmail)
            Util.addFilterInputBasedOnCharacters(emailEntry, getString(R.string.contact_customer_care_email_characters));
        else {
            emailEntry.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
            Util.addFilterInputBasedOnCharacters(emailEntry, charLimit);
            emailEntry.setMaxLength(getResources().getInteger(R.integer.contact_customer_care_max_length_phone));
        }

        verifyButton = (CallToActionButton) view.findViewById(R.id.oss_non_valid_account_submit_btn);
        verifyButton.setButtonText(getString(R.string.OSS_NonValidAccountVerify_Button_Text));
        verifyButton.setOnClickListener(verifyButtonListener);

        dealerName = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_dealer_name);
        dealerName.setText(this.favDealer.getName());
        addressLineOne = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_address_line_1);
        addressLineOne.setText(this.favDealer.getAddress());
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_address_line_2);
        addressLineTwo.setText(this.favDealer.getCity() + ", " + this.favDealer.getState() + "  "
                + Util.formatZipCode(this.favDealer.getZipCode()));

        int color = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(color);

        // Takes the first non-empty dealer number in the order main, sales, service, parts, body
        // shop. For example, an empty main number with a sales number set shows the sales number.
        // If all are empty, phone stays null and the row is hidden.
        String phone = null;
        if (!TextUtils.isEmpty(favDealer.getPhone()))
            phone = favDealer.getPhone();
        else if (!TextUtils.isEmpty(favDealer.getSalesPhone()))
            phone = favDealer.getSalesPhone();
        else if (!TextUtils.isEmpty(favDealer.getServicePhone()))
            phone = favDealer.getServicePhone();
        else if (!TextUtils.isEmpty(favDealer.getPartsPhone()))
            phone = favDealer.getPartsPhone();
        else if (!TextUtils.isEmpty(favDealer.getBodyShopPhone()))
            phone = favDealer.getBodyShopPhone();

        phoneNumber.setVisibility(phone == null ? View.GONE : View.VISIBLE);
        // The shown text goes through Util.formatPhoneNumber, so it can differ from the raw dealer
        // value.
        phoneNumber.setText(phone == null ? "" : Util.formatPhoneNumber(phone));

        website = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(color);
        // A null or empty URL leaves the row blank and hidden.
        String webContent = favDealer.getUrl();
        website.setText(TextUtils.isEmpty(webContent) ? "" : webContent);
        website.setVisibility(TextUtils.isEmpty(webContent) ? View.GONE : View.VISIBLE);
    }

    protected OssMainFragment newInstance()
    {
        return null;
    }

    /**
     * Called for each invalid verify response. The first and second show a dismissible alert, and
     * the third, when failCount reaches MAX_FAILS (3), hands control to the host's non-valid
     * account screen.
     */
    private void tryAgain()
    {
        failCount++;
        if(failCount == MAX_FAILS)
            mOssHostInterface.showNonValidAccountFragment();
        else
            AlertDialogUtil.showDefaultDialog(getActivity(),
                R.string.oss_could_not_validate_alert_title,
                R.string.oss_could_not_validate_alert_body,
                R.string.App_Button_Ok,
                0, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }, null);
    }

    /**
     * The button only triggers tryVerifyEmail; all checks and the request happen there.
     */
    private View.OnClickListener verifyButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            tryVerifyEmail();
        }

    };

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the text currently shown, i.e. the formatted fallback number, while the
            // message is filled with the dealer's main phone.
            Util.makePhoneCallIntent(phoneNumber.getText().toString(), getActivity(),
                    String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body),
                            favDealer.getPhone()), null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(getActivity(), favDealer.getUrl());
        }
    };

    private void tryVerifyEmail()
    {
        // Reads the entry before validation; the same string is sent whether it is treated as an
        // email or a phone number.
        String enteredEmail = emailEntry.getText().toString();

        // The validation helpers also set the field's error state. Their result decides both the
        // error container's visibility and whether a request goes out.
        boolean isVerified = hasEmail ?
                CustomFontEditTextUtil.setErrorStateOnBadEmail(getActivity(), emailEntry, false) :
                CustomFontEditTextUtil.setErrorStateOnBadPhoneNumber(emailEntry, false);

        errorContainer.setVisibility(!isVerified ? View.GONE : View.VISIBLE);

        // Only an entry without an error state is sent to the OSS API
        if (!isVerified)
        {
            // Both calls send the dealer's OSS id and pilot flag, the current vehicle VIN, the
            // entry and the preview's verification link, and report back through verifyCallback.
            if (hasEmail)
                fcaossClient.verifyUserByEmailFromOSSLink(PelvizoApp.getInstance().getFCAEnvironment(),
                        getActivity(), getLoggingTag(),
                        favDealer.getOSSDealerId(), favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(),
                        enteredEmail, ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
            else
                fcaossClient.verifyUserByPhoneFromOSSLink(PelvizoApp.getInstance().getFCAEnvironment(),
                        getActivity(), getLoggingTag(),
                        favDealer.getOSSDealerId(), favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(),
                        enteredEmail, ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
        }
    }

    private FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> verifyCallback = new FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException>()
    {
        @Override
        public void start()
        {
            // The full-page progress stays up until success or failure hides it.
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(final OSSVerifyUserResponse result)
        {
            // Acts only once the progress overlay reports it has hidden, so the navigation or
            // alert follows the overlay's removal.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener()
            {
                @Override
                public void onTryHideSuccessful()
                {
                    // A valid result stores the returned customer on the host, then asks the host
                    // for the account details screen. An invalid one goes through tryAgain and its
                    // fail count.
                    if(result.isValid())
                    {
                        mOssHostInterface.setOssCurrentUser(result.getCustomer());
                        mOssHostInterface.showAccountDetailsFragment();
                    }
                    else
                    {
                        tryAgain();
                    }
                }
            });

        }

        @Override
        public void failure(final FCAClientException e)
        {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // Client errors do not count toward MAX_FAILS. The generic error dialog's
                    // button reruns tryVerifyEmail with whatever is in the field at that moment.
                    mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tryVerifyEmail();
                        }
                    });
                }
            });
        }

        // Left empty; progress handling is already done in start, success and failure.
        @Override
        public void complete()
        {

        }
    };
}
