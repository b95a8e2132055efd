/*
 * Shows a contact-customer-care form and sends what the user enters through an email-sending
 * client. For a signed-in user who is not a guest, the form is pre-filled from the current user
 * profile and vehicle, and the mileage is fetched afterwards in the background. Each pre-filled
 * value is also kept in an "original" field, and the back path compares the current field text
 * with those values to decide whether to ask before discarding edits. The reason and state pickers
 * share one alertDialog field, which showDialog sets and the list listeners dismiss. The backType
 * field decides in animateBack whether leaving goes through the fragment callback or through the
 * host activity's back press.
 */
package com.pelvizo.companion.features.more.customercare;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.obdaren.fcaclient.FCASendEmailClient;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.send_email.SendEmailResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.CustomFontEditTextUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.StateUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.HashMap;
import java.util.Map;

public class MoreFragmentContactCustomerCare extends PelvizoFragment {

    /**
     * Category codes for the request: getAllFieldValues sends the support code only when the
     * selected reason text equals the vehicle-issue choice, and the feedback code for every other
     * reason, including an empty selection.
     */
    private static final String CATEGORY_CODE_SUPPORT = "S";
    private static final String CATEGORY_CODE_USER_FEEDBACK = "U";

    /**
     * Sent as the "description" entry: the feedback text when the reason at
     * HIDE_VEHICLE_INFORMATION_INDEX is selected, the support text otherwise.
     */
    private static final String DESCRIPTION_SUPPORT = "App Customer Support Request";
    private static final String DESCRIPTION_FEEDBACK = "App Feedback";

    /**
     * Fixed request entries that getAllFieldValues adds to every payload, whatever the user
     * entered.
     */
    private static final String ACTION = "sendEmail";
    private static final String FRANCHISE = "PELVIZO";
    private static final String SERVICE = "json";

    /**
     * Index into reasonsChoices whose exact text selects the support category code.
     */
    private static final int VEHICLE_ISSUE_INDEX = 2;
    /**
     * Index into reasonsChoices whose selection hides the vehicle block, drops mileage and dealer
     * from the payload, sends a zero VIN and switches to the feedback description and success
     * message.
     */
    private static final int HIDE_VEHICLE_INFORMATION_INDEX = 0;
    /**
     * Argument key read as an int index into reasonsChoices; a missing key or missing arguments
     * both give 4, which populateForm treats as "no reason preselected".
     */
    public static final String FEEDBACK_ARG = "customer_care_contact_is_app_feedback";

    /**
     * Analytics action keys: the start key is tracked each time the view is created, the submit
     * key once per valid submit.
     */
    public static final String CUSTOMER_CARE_START_ANALYTICS_KEY = "customerCareStart";
    public static final String CUSTOMER_CARE_SUBMIT_ANALAYTICS_KEY = "customerCareSubmit";

    /**
     * Baseline values for dataHasChanged. initializeOriginals sets them all to "" before any
     * pre-fill, so equals is never called on null, and a field the profile does not fill keeps ""
     * as its baseline.
     */
    private String originalMileage;
    private String originalVin;
    private String originalDealer;
    private String originalFirstName;
    private String originalLastName;
    private String originalPhoneNumber;
    private String originalEmail;
    private String originalAddress;
    private String originalCity;
    private String originalState;
    private String originalZip;
    private String originalReason;

    // Views
    private CustomFontEditText reasonSelector;
    /**
     * Free-text message, sent as "comments"; it has no original value, so dataHasChanged treats
     * any non-empty text as an unsaved change.
     */
    private CustomFontEditText description;
    /**
     * Wraps the VIN, mileage and dealer fields; setReasons shows or hides it from the current
     * reason.
     */
    private LinearLayout vehicleInformationWrapper;
    private CustomFontEditText vin;
    private CustomFontEditText currentMileage;
    private CustomFontEditText servicingDealer;
    private CustomFontEditText firstName;
    private CustomFontEditText lastName;
    private CustomFontEditText phoneNumber;
    private CustomFontEditText email;
    private CustomFontEditText address1;
    private CustomFontEditText address2;
    private CustomFontEditText city;
    private CustomFontEditText state;
    private CustomFontEditText zip;
    private LinearLayout errorContainer;
    private CustomFontTextView requiredFieldNote;
    private CallToActionButton submitButton;

    //Variables for if we need to populate the information for the user
    private int reason;
    /**
     * Host activity captured in onAttach; the mileage callback posts to its UI thread and
     * animateBack calls its back press when backType is 0.
     */
    private CustomerCareActivity activity;

    // Dialog
    private AlertDialog alertDialog;

    private Callback callback;
    /**
     * Chooses the exit path in animateBack: 1 calls the fragment callback's goBack and 0 calls the
     * activity's back press. onViewCreated sets it to 1, and preventFragmentPop overwrites it with
     * the type it receives.
     */
    private int backType;

    public interface Callback {
        void onBackFromForm();

        void onHomeFromForm();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any failure of the cast is rethrown as a ClassCastException with a clear message, so
            // a wrong host fails at attach time rather than at the first back press or callback.
            activity = (CustomerCareActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by CustomerCareActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Two analytics actions are sent every time the view is (re)created, before the layout is
        // inflated without attaching it to the container.
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionOptions");
        data.put("subsection", "subSectionCustomerCareForm");
        AnalyticsUtil.adobeTrackAction("subsection", data);
        AnalyticsUtil.adobeTrackAction(CUSTOMER_CARE_START_ANALYTICS_KEY, true, CUSTOMER_CARE_START_ANALYTICS_KEY, "default", null);
        return inflater.inflate(R.layout.activity_contact_customer_care, container, false);
    }

    private DialogInterface.OnClickListener stateListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // `which` indexes StateUtil's states array, and the map turns that displayed entry
            // into the text written into the state field. The dialog is closed through the shared
            // alertDialog field that showDialog stored.
            MoreFragmentContactCustomerCare.this.state.setText(StateUtil.getStatesMap().get(StateUtil.getStatesArray()[which]));
            alertDialog.dismiss();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping the form background hides the keyboard and clears focus from whichever field
        // holds it.
        view.findViewById(R.id.customer_care_form_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }
        });

        //By default going back returns through the fragment callback.
        backType = 1;

        //Setup the toolbar
        setUpToolbar();

        //Block user interaction until the form is populated.
        pelvizoFragmentCallback.showFullPageProgress();

        //Put the reasons for contacting a resource into an array to make it easy to work with them.
        reasonsChoices = getResources().getStringArray(R.array.contact_customer_care_reasons_for_contacting);

        reasonSelector = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_reason_selector);
        // Opens the reasons list; the chosen entry goes through reasonViewListener into
        // setReasons, so the vehicle block visibility follows the choice.
        reasonSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.string.contact_customer_care_reason_for_contacting, reasonsChoices, reasonViewListener);
            }
        });

        //The actual message the user wants to send to us.
        description = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_description);

        //Vehicle Information block.
        vehicleInformationWrapper = (LinearLayout) view.findViewById(R.id.contact_customer_care_vehicle_info_wrapper);
        vin = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_vin);
        vin.addInputToNoSuggestions(2);
        servicingDealer = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_servicing_dealer);

        // Both name fields share one allowed-character string from resources.
        String contactCustomerCareNameCharacters = getString(R.string.contact_customer_care_name_characters);
        firstName = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_first_name);
        Util.addFilterInputBasedOnCharacters(firstName, contactCustomerCareNameCharacters);
        lastName = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_last_name);
        Util.addFilterInputBasedOnCharacters(lastName, contactCustomerCareNameCharacters);

        // A space is appended to the address character set; the same is done for city, but not for
        // names, email, zip or phone.
        String contactCustomerCareAddressCharacters = getString(R.string.contact_customer_care_address_characters) + " ";
        address1 = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_address_1);
        Util.addFilterInputBasedOnCharacters(address1, contactCustomerCareAddressCharacters);
        address2 = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_address_2);
        Util.addFilterInputBasedOnCharacters(address2, contactCustomerCareAddressCharacters);
        city = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_city);
        String contactCustomerCarCharacters = getString(R.string.contact_customer_care_city_characters) + " ";
        Util.addFilterInputBasedOnCharacters(city, contactCustomerCarCharacters);

        email = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_email);
        String contactCustomerCareEmailCharacters = getString(R.string.contact_customer_care_email_characters);
        Util.addFilterInputBasedOnCharacters(email, contactCustomerCareEmailCharacters);

        // Zip and current mileage share the numeric character set.
        String contactCustomerCareNumberCharacters = getString(R.string.contact_customer_care_number_characters);
        zip = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_zip);
        zip.addInputToNoSuggestions(2);
        Util.addFilterInputBasedOnCharacters(zip, contactCustomerCareNumberCharacters);
        currentMileage = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_current_mileage);
        currentMileage.addInputToNoSuggestions(2);
        Util.addFilterInputBasedOnCharacters(currentMileage, contactCustomerCareNumberCharacters);

        String contactCustomerCarePhoneNumberCharacters = getString(R.string.contact_customer_care_phone_number_characters);
        phoneNumber = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_phone_number);
        phoneNumber.addInputToNoSuggestions(3);
        Util.addFilterInputBasedOnCharacters(phoneNumber, contactCustomerCarePhoneNumberCharacters);

        //State selector dialog initiator
        state = (CustomFontEditText) view.findViewById(R.id.contact_customer_care_state);
        state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state picker reuses showDialog with the states array, so it shares
                // alertDialog with the reason picker; only one picker can be tracked at a time.
                showDialog(R.string.UpdateAccount_AccountInformation_SelectState_Title, StateUtil.getStatesArray(), stateListener);
            }
        });

        //This textview shows the user which fields are required.
        requiredFieldNote = (CustomFontTextView) view.findViewById(R.id.contact_customer_care_required_field_text);
        requiredFieldNote.setCustomFont(Util.FONT_LIGHTNARROW);

        //The container for if the user is missing any error information
        errorContainer = (LinearLayout) view.findViewById(R.id.contact_customer_care_error_container);

        //The default button to click if the user feels they need to contact customer care!
        submitButton = (CallToActionButton) view.findViewById(R.id.contact_customer_care_submit_button);
        // Both this button and the toolbar's right button call submit, so validation and sending
        // run the same way from either.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        //Setup the default reason for contacting customer care if we couldn't get it from the arguments
        reason = 4;
        // The default of 4 stays when there are no arguments at all; otherwise the argument value
        // (or 4 when the key is absent) is used.
        if (getArguments() != null) {
            reason = getArguments().getInt(FEEDBACK_ARG, 4);
        }
        // Must run before populateForm so that every original is non-null even for guests, where
        // populateForm is skipped and dataHasChanged still compares against these fields.
        initializeOriginals();

        //Only populate the form if the user is not null and the user is not a guest
        UserManagerInterface userManagerInterface = PelvizoApp.getInstance().getCurrentUser();
        // Only a present, non-guest user gets a pre-filled form. populateForm also starts the
        // mileage request, whose complete callback hides the progress again, so the hide can be
        // requested more than once.
        if (userManagerInterface != null && !userManagerInterface.isGuestUser()) {
            populateForm(reason);
            pelvizoFragmentCallback.hideFullPageProgress();
        } else {
            //Nothing to populate, so clear the full page progress now.
            FullPageBrandedProgress.HideListener hideListener = new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    //Explicitly do nothing.
                }
            };
            // With no form to fill, the progress is hidden with a listener that does nothing when
            // the hide finishes.
            pelvizoFragmentCallback.hideFullPageProgress(hideListener);
        }
    }

    private void initializeOriginals() {
        originalZip = "";
        originalState = "";
        originalCity = "";
        originalAddress = "";
        originalEmail = "";
        originalPhoneNumber = "";
        originalLastName = "";
        originalFirstName = "";
        originalDealer = "";
        originalMileage = "";
        originalVin = "";
        originalReason = "";
    }

    /**
     * Requests recommended maintenance for the current vehicle's VIN using the user's ids and
     * credentials, and on success writes the last odometer reading into the mileage field. It
     * dereferences the current user and vehicle directly, so it relies on populateForm calling it
     * only after the user null check.
     */
    private void acquireVehicleMileage() {
        PelvizoApp moapApp = PelvizoApp.getInstance();
        final UserManagerInterface user = moapApp.getCurrentUser();
        // True only when a current user exists and reports a social state; the flag is passed to
        // the request as is.
        boolean isSocialState = moapApp.getCurrentUser() != null && moapApp.getCurrentUser().hasSocialState();

        FCAVADBClient.getRecommendedMaintenance(moapApp.getFCAEnvironment(), getActivity(), getLoggingTag(), user.getCurrentVehicle().getVIN(), user.getUserId(), user.getVADBOauthCredentials(), isSocialState, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
            @Override
            public void start() {
            }

            @Override
            public void success(final MaintenanceStatusData result) {
                if (activity != null) {
                    // The result is applied on the UI thread because it changes a view, and only
                    // while the hosting activity reference is set.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentMileage.setText(String.valueOf(result.getMileageSchedule().getLastOdometerReading()));
                            // The fetched mileage becomes the baseline right after it is shown, so
                            // a value the app filled in is not reported by dataHasChanged as a
                            // user edit.
                            originalMileage = currentMileage.getText().toString();
                        }
                    });
                }
            }

            @Override
            public void failure(FCAClientException error) {
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                // Hides the progress on the UI thread after success or failure, skipped once the
                // fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pelvizoFragmentCallback.hideFullPageProgress(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the form from the current user and records each shown value as its original, then
     * starts the mileage fetch. Each original is read back from the field rather than taken from
     * the profile, so a null profile value ends up as the field's empty text and the baseline
     * matches what dataHasChanged will later read.
     */
    private void populateForm(int reasonIndex) {
        // 4 means no preselected reason. For example, an argument of 2 selects reasonsChoices[2],
        // the vehicle-issue reason, shows the vehicle block and records that text as
        // originalReason; with 4, originalReason stays "".
        if (reasonIndex != 4) {
            originalReason = reasonsChoices[reasonIndex];
            setReasons(originalReason);
        }

        UserManagerInterface userManagerInterface = PelvizoApp.getInstance().getCurrentUser();
        if (userManagerInterface != null) {
            VehicleManagerInterface vehicle = userManagerInterface.getCurrentVehicle();
            // The VIN is filled only for a vehicle that reports a valid VIN; otherwise the field
            // and originalVin both stay empty.
            if (vehicle.isValidVINVehicle()) {
                originalVin = vehicle.getVIN();
                vin.setText(originalVin);
            }

            if (userManagerInterface.getPreferredDealer() != null) {
                servicingDealer.setText(userManagerInterface.getPreferredDealer().getLocationTitle());
                originalDealer = servicingDealer.getText().toString();
            }

            firstName.setText(userManagerInterface.getUserFirstName());
            originalFirstName = firstName.getText().toString();

            lastName.setText(userManagerInterface.getUserLastName());
            originalLastName = lastName.getText().toString();

            email.setText(userManagerInterface.getUserEmail());
            originalEmail = email.getText().toString();

            // The first non-null number wins, in the order home, mobile, work. If all three are
            // null, the field and its original stay empty.
            if (userManagerInterface.getUserHomePhoneNumber() != null) {
                phoneNumber.setText(userManagerInterface.getUserHomePhoneNumber());
            } else if (userManagerInterface.getUserMobilePhoneNumber() != null) {
                phoneNumber.setText(userManagerInterface.getUserMobilePhoneNumber());
            } else if (userManagerInterface.getUserWorkPhoneNumber() != null) {
                phoneNumber.setText(userManagerInterface.getUserWorkPhoneNumber());
            }
            originalPhoneNumber = phoneNumber.getText().toString();

            address1.setText(userManagerInterface.getUserAddress());
            originalAddress = address1.getText().toString();
            city.setText(userManagerInterface.getUserCity());
            originalCity = city.getText().toString();
            state.setText(userManagerInterface.getUserState());
            originalState = state.getText().toString();
            zip.setText(userManagerInterface.getUserZip());
            originalZip = zip.getText().toString();

        }
        // Started whenever populateForm runs, after the profile fields are filled, so the mileage
        // arrives last and overwrites the field.
        acquireVehicleMileage();
    }

    /**
     * Compares the displayed reason text with the choice at index 0. An empty selection does not
     * match, so the vehicle block is shown until that reason is picked.
     */
    private boolean shouldHideVehicleInfo() {
        return reasonSelector.getText().toString().equals(reasonsChoices[HIDE_VEHICLE_INFORMATION_INDEX]);
    }

    /**
     * Sets the reason text first, because shouldHideVehicleInfo reads it back from the view to
     * decide visibility.
     */
    private void setReasons(String reason) {
        reasonSelector.setText(reason);
        vehicleInformationWrapper.setVisibility(shouldHideVehicleInfo() ? View.GONE : View.VISIBLE);
    }

    private DialogInterface.OnClickListener reasonViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // `which` indexes the same reasonsChoices array that showDialog displayed, so the
            // picked text always matches an entry that the index checks compare against.
            setReasons(reasonsChoices[which]);
            alertDialog.dismiss();
        }
    };

    //Shows a list dialog with the given title and choices.
    private void showDialog(int stringResId, String[] choices, DialogInterface.OnClickListener listener) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_fragment_years_selector, null);

        Button dismissYearsDialog = (Button) view.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissYearsDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        //Spawn the dialog from string arrays for the given resource.
        alertDialog = AlertDialogUtil.showListDialog(getActivity(), stringResId, choices, R.string.App_Button_Cancel, listener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The back button goes through onBack, so leaving with unsaved edits asks first; the right
     * button submits like the form button.
     */
    private void setUpToolbar() {
        // Toolbar Title
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.CustomerCare_Header_Title), getString(R.string.CustomerCare_Header_Title_Heading), true);

        // Left button - Back
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        // Right button - Submit
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.Contact_Customer_Care_Submit_Text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * True for null or zero-length text; whitespace-only text counts as filled.
     */
    private boolean isFieldEmpty(CustomFontEditText view) {
        String text = view.getText().toString();
        return TextUtils.isEmpty(text);
    }

    /**
     * Builds the request entries from the current field text at call time. Optional fields are
     * left out when empty instead of being sent as empty strings, while names, phone, email and
     * comments are always present.
     */
    private Map<String, String> getAllFieldValues() {
        Map<String, String> keyValues = new HashMap<>(11);

        // Example: picking reasonsChoices[2] sends category "S"; picking reasonsChoices[0] or
        // leaving the reason blank sends "U".
        if (reasonSelector.getText().toString().equals(reasonsChoices[VEHICLE_ISSUE_INDEX])) {
            keyValues.put("category_code", CATEGORY_CODE_SUPPORT);
        } else {
            keyValues.put("category_code", CATEGORY_CODE_USER_FEEDBACK);
        }

        String vinString = vin.getText().toString();
        // A fixed run of zeros replaces the VIN whenever the vehicle block is hidden or the VIN
        // field is empty.
        if (shouldHideVehicleInfo() || vinString.isEmpty()){
            keyValues.put("vin_number", "00000000000000000");
        } else {
            keyValues.put("vin_number", vinString);
        }

        // Mileage and dealer are sent only while the vehicle block is shown and the field has
        // text, so values typed before switching to the hiding reason are dropped.
        if (!shouldHideVehicleInfo() && !isFieldEmpty(currentMileage)) {
            keyValues.put("mileage", currentMileage.getText().toString());
        }
        if (!shouldHideVehicleInfo() && !isFieldEmpty(servicingDealer)) {
            keyValues.put("service_center_name", servicingDealer.getText().toString());
        }
        keyValues.put("first_name", firstName.getText().toString());
        keyValues.put("last_name", lastName.getText().toString());
        if (!isFieldEmpty(address1)) {
            keyValues.put("address_1", address1.getText().toString());
        }
        if (!isFieldEmpty(address2)) {
            keyValues.put("address_2", address2.getText().toString());
        }
        if (!isFieldEmpty(city)) {
            keyValues.put("city", city.getText().toString());
        }
        if (!isFieldEmpty(state)) {
            keyValues.put("state", state.getText().toString());
        }
        if (!isFieldEmpty(zip)) {
            keyValues.put("zip", zip.getText().toString());
        }
        // Dashes are removed before sending, e.g. "555-123-4567" is sent as "5551234567"; other
        // characters pass through.
        keyValues.put("phone_number", phoneNumber.getText().toString().replace("-",""));
        // The user's email goes under the "from" key.
        keyValues.put("from", email.getText().toString());
        keyValues.put("description", shouldHideVehicleInfo() ? DESCRIPTION_FEEDBACK : DESCRIPTION_SUPPORT);
        keyValues.put("comments", description.getText().toString());
        keyValues.put("action", ACTION);
        keyValues.put("franchise", FRANCHISE);
        keyValues.put("service", SERVICE);

        return keyValues;
    }

    // Check for form validity
    private void submit() {
        // Java evaluates arguments before the call, so the innermost VIN check runs first and each
        // outer check gets the previous result. Every check therefore runs and can mark its own
        // field, and the outermost result decides whether the error container is shown or the
        // request is sent.
        if (CustomFontEditTextUtil.setErrorStateOnEmpty(reasonSelector,
                CustomFontEditTextUtil.setErrorStateOnEmpty(description,
                        CustomFontEditTextUtil.setErrorStateOnEmpty(firstName,
                                CustomFontEditTextUtil.setErrorStateOnEmpty(lastName,
                                        CustomFontEditTextUtil.setErrorStateOnBadPhoneNumber(phoneNumber,
                                                CustomFontEditTextUtil.setErrorStateOnEmpty(phoneNumber,
                                                        CustomFontEditTextUtil.setErrorStateOnBadEmail(getActivity(), email,
                                                                CustomFontEditTextUtil.setErrorStateOnEmpty(email,
                                                                        CustomFontEditTextUtil.setErrorOnBadVIN(vin, false)))))))))) {
            // A field/s is invalid, show the error container
            errorContainer.setVisibility(View.VISIBLE);
        } else {
            // Form is valid, hide the error container and submit
            errorContainer.setVisibility(View.GONE);

            // Tracks the submit action with the selected reason text, only after validation
            // passes.
            AnalyticsUtil.adobeTrackAction(CUSTOMER_CARE_SUBMIT_ANALAYTICS_KEY, true, CUSTOMER_CARE_SUBMIT_ANALAYTICS_KEY, reasonSelector.getText().toString(), null);

            // The payload is built once, at the moment of sending, from whatever the fields hold
            // then.
            FCASendEmailClient.sendEmail(PelvizoApp.getInstance().getFCAEnvironment(), getActivity(), getLoggingTag(), getAllFieldValues(), new FCAAsyncCallback<SendEmailResponse, VolleyError>() {

                @Override
                public void start() {
                    // Blocks further input and hides the keyboard while the request runs.
                    pelvizoFragmentCallback.showFullPageProgress();
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                }

                @Override
                public void success(SendEmailResponse response) {
                    // A response without a success status goes through the same failure path,
                    // using an empty error, so the user sees the failure dialog.
                    if (!response.hasSuccessStatus()) {
                        failure(new VolleyError());
                        return;
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result dialog is shown only after the progress has finished
                                // hiding, and only while still attached; its body depends on
                                // whether the feedback reason is selected.
                                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                    @Override
                                    public void onTryHideSuccessful() {
                                        if (getActivity() != null) {
                                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.contact_customer_care_success_title, (shouldHideVehicleInfo()) ? R.string.contact_customer_care_success_body_feedback : R.string.contact_customer_care_success_body_response_needed, R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, null);
                                        }
                                        // The form is left after success whether or not the dialog
                                        // could be shown, using the exit path in backType.
                                        animateBack();
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void failure(VolleyError error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                    @Override
                                    public void onTryHideSuccessful() {
                                        // Same sequence as success but with the failure message;
                                        // the form is left here as well, so the entered text is
                                        // not kept for a retry.
                                        if (getActivity() != null) {
                                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.contact_customer_care_failure_title, R.string.contact_customer_care_failure_body, R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, null);
                                        }
                                        animateBack();
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void complete() {
                    // Requests a hide without a listener, in addition to the listener-based hides
                    // in success and failure.
                    pelvizoFragmentCallback.hideFullPageProgress();
                }
            });
        }
    }

    @Override
    public boolean preventFragmentPop(final int type) {
        this.backType = type;
        onBack();
        return true;
    }

    private void onBack() {
        // With unsaved changes, Yes leaves through animateBack and Cancel only closes the dialog,
        // keeping the form. Without changes it leaves at once.
        if (dataHasChanged()) {
            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.contact_customer_care_on_back_title, R.string.contact_customer_care_on_back_message, R.string.App_Button_Yes, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    animateBack();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            animateBack();
        }
    }

    /**
     * Each field's current text is compared with its original, with a null Editable read as "".
     * For example, a pre-filled first name "Ana" edited to "Anna" returns true, and so does any
     * text in the description. The second address line is not compared, so edits only there do not
     * trigger the prompt.
     */
    private boolean dataHasChanged() {

        String tempReasonSelect = reasonSelector.getText() == null ? "" : reasonSelector.getText().toString();
        String tempVin = vin.getText() == null ? "" : vin.getText().toString();
        String tempCurrentMileage = currentMileage.getText() == null ? "" : currentMileage.getText().toString();
        String tempDealer = servicingDealer.getText() == null ? "" : servicingDealer.getText().toString();

        String tempFirstName = firstName.getText() == null ? "" : firstName.getText().toString();
        String tempLastName = lastName.getText() == null ? "" : lastName.getText().toString();
        String tempPhoneNumber = phoneNumber.getText() == null ? "" : phoneNumber.getText().toString();
        String tempEmail = email.getText() == null ? "" : email.getText().toString();
        String tempAddress = address1.getText() == null ? "" : address1.getText().toString();
        String tempCity = city.getText() == null ? "" : city.getText().toString();
        String tempState = state.getText() == null ? "" : state.getText().toString();
        String tempZip = zip.getText() == null ? "" : zip.getText().toString();

        return !originalReason.equals(tempReasonSelect)
                || !description.getText().toString().isEmpty()
                || !originalVin.equals(tempVin)
                || !originalMileage.equals(tempCurrentMileage)
                || !originalDealer.equals(tempDealer)
                || !originalFirstName.equals(tempFirstName)
                || !originalLastName.equals(tempLastName)
                || !originalPhoneNumber.equals(tempPhoneNumber)
                || !originalEmail.equals(tempEmail)
                || !originalAddress.equals(tempAddress)
                || !originalCity.equals(tempCity)
                || !originalState.equals(tempState)
                || !originalZip.equals(tempZip);
    }

    /**
     * Loaded from resources in onViewCreated before any picker or index check reads it. Indexes 0
     * and 2 carry the special meanings above, and 4 is used only as the "none" marker, not read
     * from the array.
     */
    private String[] reasonsChoices;

    /**
     * Hides the keyboard while still attached, then leaves by the path backType selects; any value
     * other than 0 or 1 leaves nothing but the hidden keyboard.
     */
    private void animateBack() {
        if (getActivity() != null) {
            SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        }
        if (backType == 1) {
            pelvizoFragmentCallback.goBack();
        } else if (backType == 0) {
            activity.onBackPressed();
        }
    }
}
