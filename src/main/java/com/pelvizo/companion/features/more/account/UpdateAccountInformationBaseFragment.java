/*
 * Lets the user edit their account profile (name, email, postal address, state and three phone
 * numbers) and send the changes to the profile service. onCreate copies the current user's values
 * into working fields and a second set of original fields. setup pushes the working values into
 * the edit texts, and saveFields, fieldsChanged and buildVADBUser read them back. Saving validates
 * the form, confirms a changed email, then chains updateProfile, updateBackend and syncProfile
 * through callbacks before showing a result dialog. Back navigation goes through onBack, which
 * asks before discarding edits that differ from the originals.
 */
package com.pelvizo.companion.features.more.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.StateUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

/**
 * Base screen for editing account information; its members are protected so a subclass can change
 * the validation, request building or save chain.
 */
public class UpdateAccountInformationBaseFragment extends PelvizoFragment {

    /**
     * Both are read once in onCreate; currentUser stays null if no user is signed in, and then
     * setup fills nothing.
     */
    protected PelvizoApp pelvizoApp;
    protected UserManagerInterface currentUser;

    /**
     * Any of these may be null if the inflated layout lacks the id, so every use except the email
     * toggle and the email check in saveListener is null-guarded.
     */
    protected CustomFontEditText firstNameEditText,
            lastNameEditText, emailEditText, addressEditText,
            cityEditText, stateEditText, zipEditText, homePhoneEditText,
            mobilePhoneEditText, workPhoneEditText;

    protected CustomFontTextView emailEditCancelTextView;
    protected CallToActionButton saveButton;

    /**
     * Each field has a working value, refreshed from its edit text, and an original value, fixed
     * in onCreate and used only for change detection and the email reset.
     */
    protected String firstName, originalFirstName,
            lastName, originalLastName,
            email, originalEmail,
            address, originalAddress,
            city, originalCity,
            state, originalState,
            zipCode, originalZipCode,
            homePhoneNumber, originalHomePhoneNumber,
            mobilePhoneNumber, originalMobilePhoneNumber,
            workPhoneNumber, originalWorkPhoneNumber;

    /**
     * Holds the last state picker dialog so cancelListener can dismiss it.
     */
    protected AlertDialog alertDialog;
    protected FullPageBrandedProgress progress;

    /**
     * Starts false in each onCreate; setup and emailEditCancelListener use it to choose the email
     * field's state.
     */
    protected boolean emailEditable;

    /**
     * Set to 1 in onViewCreated and overwritten by preventFragmentPop; onBack's confirm dialog
     * goes back on 1, goes home on 0 and does nothing for any other value.
     */
    private int backType;

    /**
     * Stays null unless the host is MainActivity, so a go-home request from onBack then does
     * nothing.
     */
    private Callback callback;

    /**
     * Runs before the view exists, so fields are filled only from the user object here; setup
     * later copies them into the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();

        emailEditable = false;

        //used to go home when leaving with unsaved changes
        callback = null;
        // Takes the tab object at index 6 of MainActivity's tab list and casts it to Callback; a
        // ClassCastException would follow if that entry does not implement it.
        if(getActivity() instanceof MainActivity) callback = (Callback)((MainActivity)getActivity()).getTabs().get(6);

        // Chained assignment puts the same value in the working and original fields, so
        // fieldsChanged reports no change until the user edits.
        if(currentUser != null) {
            firstName = originalFirstName = currentUser.getUserFirstName();
            lastName = originalLastName = currentUser.getUserLastName();
            email = originalEmail = currentUser.getUserEmail();
            address = originalAddress = currentUser.getUserAddress();
            city = originalCity = currentUser.getUserCity();
            state = originalState = currentUser.getUserState();
            zipCode = originalZipCode = currentUser.getUserZip();
            homePhoneNumber = originalHomePhoneNumber = currentUser.getUserHomePhoneNumber();
            mobilePhoneNumber = originalMobilePhoneNumber = currentUser.getUserMobilePhoneNumber();
            workPhoneNumber = originalWorkPhoneNumber = currentUser.getUserWorkPhoneNumber();
        }
    }

    /**
     * The view holds only the layout; all lookup and wiring happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_account_information, container, false);
    }

    /**
     * Runs again whenever the view is recreated, for example after a return from the back stack,
     * so the listeners and text are set again each time.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts with backType 1, so a confirmed discard goes back unless
        // preventFragmentPop sets another value first.
        backType = 1;

        progress = view.findViewById(R.id.update_account_information_progress);

        firstNameEditText = view.findViewById(R.id.update_account_first_name_edittext);
        lastNameEditText = view.findViewById(R.id.update_account_last_name_edittext);
        emailEditText = view.findViewById(R.id.update_account_email_edittext);
        addressEditText = view.findViewById(R.id.update_account_address_edittext);
        cityEditText = view.findViewById(R.id.update_account_city_edittext);
        stateEditText = view.findViewById(R.id.update_account_state_edittext);
        zipEditText = view.findViewById(R.id.update_account_zip_edittext);
        homePhoneEditText = view.findViewById(R.id.update_account_home_phone_edittext);
        mobilePhoneEditText = view.findViewById(R.id.update_account_mobile_phone_edittext);
        workPhoneEditText = view.findViewById(R.id.update_account_work_phone_edittext);

        saveButton = view.findViewById(R.id.update_account_information_save_button);
        emailEditCancelTextView = view.findViewById(R.id.update_account_email_textview);

        // Save and the email Edit/Cancel control are wired only when present in the layout.
        if(saveButton != null) saveButton.setOnClickListener(saveListener);

        if(emailEditCancelTextView != null) {
            emailEditCancelTextView.setOnTouchListener(emailEditCancelListener);
            // The toggle text gets the current brand's text color so it reads as a tappable
            // control.
            emailEditCancelTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        }

        // Called last, after every view reference is set, because setup reads them.
        setup();
    }

    @Override
    public void onStop() {
        //keep the edited values so they are shown again when the view is set up
        saveFields();
        // Saving runs first so the working values hold the latest text even if the view is later
        // destroyed; the keyboard is hidden so it does not stay open over the next screen.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        super.onStop();
    }

    /**
     * Fills the fields from the working values, not the originals, so edits kept by saveFields in
     * onStop reappear; a null working value leaves the field as inflated.
     */
    protected void setup() {

        if(currentUser != null) {
            // Length caps: 200 characters for free-text fields, 10 for the zip (room for a 5+4 zip
            // with a separator) and 12 for each phone field.
            final InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(200);

            final InputFilter[] zipFilterArray = new InputFilter[1];
            zipFilterArray[0] = new InputFilter.LengthFilter(10);

            final InputFilter[] phoneFilterArray = new InputFilter[1];
            phoneFilterArray[0] = new InputFilter.LengthFilter(12);

            if(firstNameEditText != null) {
                firstNameEditText.setFilters(filterArray);
                if(firstName != null) firstNameEditText.setText(firstName);
            }

            if(lastNameEditText != null) {
                lastNameEditText.setFilters(filterArray);
                if(lastName != null) lastNameEditText.setText(lastName);
            }

            if(emailEditText != null) {
                emailEditText.setFilters(filterArray);
                if(email != null) emailEditText.setText(email);
                // State 1 is the one this class applies to fields that pass validation; state 3 is
                // applied only here and in the toggle while the email is not editable.
                if(emailEditable) emailEditText.setState(1, R.color.black, R.color.grey_4);
                else emailEditText.setState(3, R.color.black, R.color.grey_4);
            }

            if(addressEditText != null) {
                addressEditText.setFilters(filterArray);
                if(address != null) addressEditText.setText(address);
            }

            if(cityEditText != null) {
                cityEditText.setFilters(filterArray);
                if(city != null) cityEditText.setText(city);
            }

            // The state field gets no length filter; its value normally comes from the state
            // picker opened by stateSelectorListener.
            if(stateEditText != null) {
                if(state != null) stateEditText.setText(state);
                stateEditText.setOnClickListener(stateSelectorListener);
            }

            if(zipEditText != null) {
                // The numeric arguments to addInputToNoSuggestions are passed through as they
                // stand: 2 for the zip and 3 for each phone field.
                zipEditText.addInputToNoSuggestions(2);
                zipEditText.setFilters(zipFilterArray);
                if(zipCode != null) zipEditText.setText(zipCode);
            }

            if(homePhoneEditText != null) {
                homePhoneEditText.addInputToNoSuggestions(3);
                homePhoneEditText.setFilters(phoneFilterArray);
                if(homePhoneNumber != null) homePhoneEditText.setText(homePhoneNumber);
            }

            if(mobilePhoneEditText != null) {
                mobilePhoneEditText.addInputToNoSuggestions(3);
                mobilePhoneEditText.setFilters(phoneFilterArray);
                if(mobilePhoneNumber != null) mobilePhoneEditText.setText(mobilePhoneNumber);
            }

            if(workPhoneEditText != null) {
                workPhoneEditText.addInputToNoSuggestions(3);
                workPhoneEditText.setFilters(phoneFilterArray);
                if(workPhoneNumber != null) workPhoneEditText.setText(workPhoneNumber);
            }
        }
    }

    /**
     * Copies every present edit text into its working value without touching the originals, so
     * later comparisons still see the change.
     */
    protected void saveFields() {
        if(firstNameEditText != null) firstName = firstNameEditText.getText().toString();
        if(lastNameEditText != null) lastName = lastNameEditText.getText().toString();
        if(emailEditText != null) email = emailEditText.getText().toString();
        if(addressEditText != null) address = addressEditText.getText().toString();
        if(cityEditText != null) city = cityEditText.getText().toString();
        if(stateEditText != null) state = stateEditText.getText().toString();
        if(zipEditText != null) zipCode = zipEditText.getText().toString();
        if(homePhoneEditText != null) homePhoneNumber = homePhoneEditText.getText().toString();
        if(mobilePhoneEditText != null) mobilePhoneNumber = mobilePhoneEditText.getText().toString();
        if(workPhoneEditText != null) workPhoneNumber = workPhoneEditText.getText().toString();
    }

    //Will return true if both strings are null
    protected boolean stringsEqual(String string1, String string2) {
        // A null first argument matches only null; otherwise String.equals decides, so a null
        // original compared with an empty field counts as different.
        return string1 == null ? string2 == null : string1.equals(string2);
    }

    /**
     * Besides answering whether anything changed, this refreshes every working value from its
     * field, so buildVADBUser and saveFields would read the same text right after.
     */
    protected boolean fieldsChanged() {
        boolean changed = false;

        if(firstNameEditText != null) {
            firstName = firstNameEditText.getText().toString();
            // The first field assigns the result directly; every later field can only set it to
            // true, so one difference anywhere makes the whole result true.
            changed = !stringsEqual(firstName, originalFirstName);
        }
        if(lastNameEditText != null) {
            lastName = lastNameEditText.getText().toString();
            // Edit-text text is never null, so an original that was null in the user object still
            // reports a change even when the field is empty.
            if(!stringsEqual(lastName, originalLastName)) changed = true;
        }
        if(emailEditText != null) {
            email = emailEditText.getText().toString();
            if(!stringsEqual(email, originalEmail)) changed = true;
        }
        if(addressEditText != null) {
            address = addressEditText.getText().toString();
            if(!stringsEqual(address, originalAddress)) changed = true;
        }
        if(cityEditText != null) {
            city = cityEditText.getText().toString();
            if(!stringsEqual(city, originalCity)) changed = true;
        }
        if(stateEditText != null) {
            state = stateEditText.getText().toString();
            if(!stringsEqual(state, originalState)) changed = true;
        }
        if(zipEditText != null) {
            zipCode = zipEditText.getText().toString();
            if(!stringsEqual(zipCode, originalZipCode)) changed = true;
        }
        if(homePhoneEditText != null) {
            homePhoneNumber = homePhoneEditText.getText().toString();
            if(!stringsEqual(homePhoneNumber, originalHomePhoneNumber)) changed = true;
        }
        if(mobilePhoneEditText != null) {
            mobilePhoneNumber = mobilePhoneEditText.getText().toString();
            if(!stringsEqual(mobilePhoneNumber, originalMobilePhoneNumber)) changed = true;
        }
        if(workPhoneEditText != null) {
            workPhoneNumber = workPhoneEditText.getText().toString();
            if(!stringsEqual(workPhoneNumber, originalWorkPhoneNumber)) changed = true;
        }

        return changed;
    }

    /**
     * Checks the seven required fields (names, email, address, city, state, zip) and marks each
     * one, so every empty field is flagged in one pass rather than stopping at the first.
     */
    protected boolean missingRequiredField() {
        boolean missingRequired = false;

        if(firstNameEditText != null) {
            if(TextUtils.isEmpty(firstNameEditText.getText().toString())) {
                // State 2 is applied to a field that fails a check and state 1 to one that passes,
                // so a corrected field loses its earlier marking.
                firstNameEditText.setState(2, R.color.black, R.color.grey_4);
                missingRequired = true;
            } else {
                firstNameEditText.setState(1, R.color.black, R.color.grey_4);
            }
        }

        if(lastNameEditText != null) {
            if(TextUtils.isEmpty(lastNameEditText.getText().toString())) {
                lastNameEditText.setState(2, R.color.black, R.color.grey_4);
                missingRequired = true;
            } else {
                lastNameEditText.setState(1, R.color.black, R.color.grey_4);
            }
        }

        if(emailEditText != null) {
            if(TextUtils.isEmpty(emailEditText.getText().toString())) {
                emailEditText.setState(2, R.color.black, R.color.grey_4);
                missingRequired = true;
            } else {
                emailEditText.setState(1, R.color.black, R.color.grey_4);
            }
        }

        if(addressEditText != null) {
            if(TextUtils.isEmpty(addressEditText.getText().toString())) {
                addressEditText.setState(2, R.color.black, R.color.grey_4);
                missingRequired = true;
            } else {
                addressEditText.setState(1, R.color.black, R.color.grey_4);
            }
        }

        if(cityEditText != null) {
            if(TextUtils.isEmpty(cityEditText.getText().toString())) {
                cityEditText.setState(2, R.color.black, R.color.grey_4);
                missingRequired = true;
            } else {
                cityEditText.setState(1, R.color.black, R.color.grey_4);
            }
        }

        if(stateEditText != null) {
            if(TextUtils.isEmpty(stateEditText.getText().toString())) {
                stateEditText.setState(2, R.color.black, R.color.grey_4);
                missingRequired = true;
            } else {
                stateEditText.setState(1, R.color.black, R.color.grey_4);
            }
        }

        if(zipEditText != null) {
            if(TextUtils.isEmpty(zipEditText.getText().toString())) {
                zipEditText.setState(2, R.color.black, R.color.grey_4);
                missingRequired = true;
            } else {
                zipEditText.setState(1, R.color.black, R.color.grey_4);
            }
        }

        return missingRequired;
    }

    /**
     * Phone fields are checked only when non-empty; an empty phone field keeps whatever state it
     * already had.
     */
    protected boolean invalidFieldContent() {
        boolean invalidContent = false;

        //phone numbers are optional, but when given they need at least 10 digits
        if(homePhoneEditText != null) {
            homePhoneNumber = homePhoneEditText.getText().toString();
            if(!TextUtils.isEmpty(homePhoneNumber)) {
                // The length is measured after Util.normalizePhoneNumber, so the same normalized
                // form is what buildVADBUser later splits.
                if(Util.normalizePhoneNumber(homePhoneNumber).length() < 10) {
                    homePhoneEditText.setState(2, R.color.black, R.color.grey_4);
                    invalidContent = true;
                } else {
                    homePhoneEditText.setState(1, R.color.black, R.color.grey_4);
                }
            }
        }

        if(mobilePhoneEditText != null) {
            mobilePhoneNumber = mobilePhoneEditText.getText().toString();
            if(!TextUtils.isEmpty(mobilePhoneNumber)) {
                if(Util.normalizePhoneNumber(mobilePhoneNumber).length() < 10) {
                    mobilePhoneEditText.setState(2, R.color.black, R.color.grey_4);
                    invalidContent = true;
                } else {
                    mobilePhoneEditText.setState(1, R.color.black, R.color.grey_4);
                }
            }
        }

        if(workPhoneEditText != null) {
            workPhoneNumber = workPhoneEditText.getText().toString();
            if(!TextUtils.isEmpty(workPhoneNumber)) {
                if(Util.normalizePhoneNumber(workPhoneNumber).length() < 10) {
                    workPhoneEditText.setState(2, R.color.black, R.color.grey_4);
                    invalidContent = true;
                } else {
                    workPhoneEditText.setState(1, R.color.black, R.color.grey_4);
                }
            }
        }

        return invalidContent;
    }

    /**
     * Re-reads every field into its working value and then maps them onto the request object; it
     * assumes currentUser is non-null because it reads the user id directly.
     */
    protected UpdateProfileRequest.Request.UpdateProfileVADBUser buildVADBUser() {
        if(firstNameEditText != null) firstName = firstNameEditText.getText().toString();
        if(lastNameEditText != null) lastName = lastNameEditText.getText().toString();
        if(emailEditText != null) email = emailEditText.getText().toString();
        if(addressEditText != null) address = addressEditText.getText().toString();
        if(cityEditText != null) city = cityEditText.getText().toString();
        if(stateEditText != null) state = stateEditText.getText().toString();
        if(zipEditText != null) zipCode = zipEditText.getText().toString();
        if(homePhoneEditText != null) homePhoneNumber = homePhoneEditText.getText().toString();
        if(mobilePhoneEditText != null) mobilePhoneNumber = mobilePhoneEditText.getText().toString();
        if(workPhoneEditText != null) workPhoneNumber = workPhoneEditText.getText().toString();

        // Zip and phone setters are called only for non-empty values, so blank zip or phone fields
        // leave those request fields unset.
        UpdateProfileRequest.Request.UpdateProfileVADBUser updateProfileVADBUser = new UpdateProfileRequest.Request.UpdateProfileVADBUser();
        updateProfileVADBUser.setUid(currentUser.getUserId());
        updateProfileVADBUser.setFirstName(firstName);
        updateProfileVADBUser.setLastName(lastName);
        updateProfileVADBUser.setEMail(email);
        updateProfileVADBUser.setAddressLine1(address);
        updateProfileVADBUser.setCity(city);
        updateProfileVADBUser.setState(state);

        if(!TextUtils.isEmpty(zipCode)) {
            // Strips hyphens, plus signs and spaces; for example "12345-6789" becomes "123456789",
            // giving zip "12345" and zip4 "6789", while "12345" sets only zip.
            final String cleanZipCode = zipCode.replaceAll("[\\-\\+ ]", "");
            if(cleanZipCode.length() <= 5) updateProfileVADBUser.setZip(cleanZipCode);
            else {
                updateProfileVADBUser.setZip(cleanZipCode.substring(0, 5));
                updateProfileVADBUser.setZip4(cleanZipCode.substring(5));
            }
        }

        // Splits the normalized number into an area code and the last seven characters. With 10
        // characters, such as "5551234567", the offset is 3, giving area code "555" and number
        // "1234567". Seven or fewer characters go into the number alone with no area code.
        if(!TextUtils.isEmpty(homePhoneNumber)) {
            final String normalizedHomePhone = Util.normalizePhoneNumber(homePhoneNumber);
            if(normalizedHomePhone.length() <= 7) updateProfileVADBUser.setHomePhoneNumber(normalizedHomePhone);
            else if(normalizedHomePhone.length() > 7 && normalizedHomePhone.length() <= 10) {
                int phoneDigitsThatRepresentRegularPhoneNumber = normalizedHomePhone.length() - 7;
                updateProfileVADBUser.setHomePhoneAreaCode(normalizedHomePhone.substring(0, phoneDigitsThatRepresentRegularPhoneNumber));
                updateProfileVADBUser.setHomePhoneNumber(normalizedHomePhone.substring(phoneDigitsThatRepresentRegularPhoneNumber));
            }
            else {
                // More than ten characters: the area code is the three characters just before the
                // last seven, so anything before them is dropped. For 11 characters, such as
                // "15551234567", the offset is 4, the area code is substring(1,4) = "555" and the
                // number is "1234567".
                int phoneDigitsThatRepresentRegularPhoneNumber = normalizedHomePhone.length() - 7;
                updateProfileVADBUser.setHomePhoneAreaCode(normalizedHomePhone.substring(phoneDigitsThatRepresentRegularPhoneNumber - 3, phoneDigitsThatRepresentRegularPhoneNumber));
                updateProfileVADBUser.setHomePhoneNumber(normalizedHomePhone.substring(phoneDigitsThatRepresentRegularPhoneNumber));
            }
        }

        // Same split as the home number, applied to the mobile area-code and number fields.
        if(!TextUtils.isEmpty(mobilePhoneNumber)) {
            final String normalizedMobilePhone = Util.normalizePhoneNumber(mobilePhoneNumber);
            if(normalizedMobilePhone.length() <= 7) updateProfileVADBUser.setMobilePhoneNumber(normalizedMobilePhone);
            else if(normalizedMobilePhone.length() > 7 && normalizedMobilePhone.length() <= 10) {
                int phoneDigitsThatRepresentRegularPhoneNumber = normalizedMobilePhone.length() - 7;
                updateProfileVADBUser.setMobileAreaCode(normalizedMobilePhone.substring(0, phoneDigitsThatRepresentRegularPhoneNumber));
                updateProfileVADBUser.setMobilePhoneNumber(normalizedMobilePhone.substring(phoneDigitsThatRepresentRegularPhoneNumber));
            }
            else {
                int phoneDigitsThatRepresentRegularPhoneNumber = normalizedMobilePhone.length() - 7;
                updateProfileVADBUser.setMobileAreaCode(normalizedMobilePhone.substring(phoneDigitsThatRepresentRegularPhoneNumber - 3, phoneDigitsThatRepresentRegularPhoneNumber));
                updateProfileVADBUser.setMobilePhoneNumber(normalizedMobilePhone.substring(phoneDigitsThatRepresentRegularPhoneNumber));
            }
        }

        // Same split again for the work number.
        if(!TextUtils.isEmpty(workPhoneNumber)) {
            final String normalizedWorkPhone = Util.normalizePhoneNumber(workPhoneNumber);
            if(normalizedWorkPhone.length() <= 7) updateProfileVADBUser.setWorkPhoneNumber(normalizedWorkPhone);
            else if(normalizedWorkPhone.length() > 7 && normalizedWorkPhone.length() <= 10) {
                int phoneDigitsThatRepresentRegularPhoneNumber = normalizedWorkPhone.length() - 7;
                updateProfileVADBUser.setWorkAreaCode(normalizedWorkPhone.substring(0, phoneDigitsThatRepresentRegularPhoneNumber));
                updateProfileVADBUser.setWorkPhoneNumber(normalizedWorkPhone.substring(phoneDigitsThatRepresentRegularPhoneNumber));
            }
            else {
                int phoneDigitsThatRepresentRegularPhoneNumber = normalizedWorkPhone.length() - 7;
                updateProfileVADBUser.setWorkAreaCode(normalizedWorkPhone.substring(phoneDigitsThatRepresentRegularPhoneNumber - 3, phoneDigitsThatRepresentRegularPhoneNumber));
                updateProfileVADBUser.setWorkPhoneNumber(normalizedWorkPhone.substring(phoneDigitsThatRepresentRegularPhoneNumber));
            }
        }

        return updateProfileVADBUser;
    }

    /**
     * Opens a list dialog of state entries from StateUtil; a picked row is handled by
     * stateDialogOnTouchListener and Cancel by cancelListener.
     */
    protected View.OnClickListener stateSelectorListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            alertDialog = AlertDialogUtil.showListDialog(
                    getActivity(),
                    R.string.UpdateAccount_AccountInformation_SelectState_Title,
                    StateUtil.getStatesArray(),
                    R.string.App_Button_Cancel,
                    stateDialogOnTouchListener,
                    cancelListener);
        }
    };

    /**
     * Maps the tapped row back through the same array used to build the dialog, then looks that
     * entry up in the states map to get the value written into the field.
     */
    protected DialogInterface.OnClickListener stateDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int position) {
            final String[] statesArray = StateUtil.getStatesArray();
            // Rejects a position outside the array, for example a negative value passed for a
            // non-list button.
            if (position < statesArray.length && position >= 0) {
                final String selectionItem = statesArray[position];
                final String selectedState = StateUtil.getStatesMap().get(selectionItem);

                // A missing or empty map value leaves the field unchanged instead of clearing it.
                if (!TextUtils.isEmpty(selectedState)) {
                    if (stateEditText != null) stateEditText.setText(selectedState);
                }
            }
        }
    };

    protected DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
            // Dismisses the stored dialog rather than the one passed in; both are the same picker
            // when opened from stateSelectorListener.
            alertDialog.dismiss();
        }
    };

    /**
     * Gives a back control the same unsaved-changes check as system back.
     */
    protected View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
           onBack();
        }
    };

    /**
     * Each call flips editability. Entering edit mode changes the label to Cancel and sets the
     * field to the state used for valid input; leaving it changes the label back to Edit and
     * restores the original email, dropping any typed change.
     */
    protected View.OnTouchListener emailEditCancelListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            emailEditable = !emailEditable;

            if(emailEditable) {
                emailEditCancelTextView.setText("Cancel");
                emailEditText.setState(1, R.color.black, R.color.grey_4);
            }
            else {
                emailEditCancelTextView.setText("Edit");
                emailEditText.setState(3, R.color.black, R.color.grey_4);
                emailEditText.setText(originalEmail);
            }

            // Returns false so the touch event is not consumed and still reaches the view's other
            // handlers.
            return false;
        }
    };

    /**
     * Validates, confirms an email change, and starts the save; on any validation failure it shows
     * the form error and scrolls to it instead.
     */
    protected View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Looked up from the activity each click; the error text view is used only when its
            // container is found.
            final CustomFontTextView errorTextView = getActivity().findViewById(R.id.update_account_information_error_textview);
            final LinearLayout errorContainer = getActivity().findViewById(R.id.update_account_information_error_container);

            // Hides any error left from an earlier attempt before validating again.
            if(errorContainer != null) errorContainer.setVisibility(View.GONE);

            // Both checks run into locals before being combined, so every field gets marked even
            // when the first check already fails; writing them inside one && would skip the phone
            // checks.
            final boolean missingRequiredField = missingRequiredField();
            final boolean invalidFieldContent = invalidFieldContent();

            if(!missingRequiredField && !invalidFieldContent) {
                // An unchanged email saves at once; a changed one first needs the user to confirm
                // the new address shown in the dialog body.
                if(stringsEqual(emailEditText.getText().toString(), originalEmail)) saveProfile();
                else {
                    AlertDialogUtil.showDefaultDialog(
                            getActivity(),
                            getString(R.string.UpdateAccount_Dialog_Email_Title),
                            String.format(getString(R.string.UpdateAccount_Dialog_Email_Body), emailEditText.getText().toString()),
                            getString(R.string.App_Button_Save),
                            getString(R.string.App_Button_Cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int position) {
                                    // Confirming dismisses the dialog before saving; Cancel only
                                    // dismisses, leaving the edits on screen.
                                    dialog.dismiss();
                                    saveProfile();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int position) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
            else {
                if(errorContainer != null) {
                    errorTextView.setText(getString(R.string.App_Form_Error));
                    errorContainer.setVisibility(View.VISIBLE);
                }

                // The scroll is posted so it runs after the error container's visibility change
                // has been laid out, bringing the message at the bottom into view.
                final ScrollView scrollView = getActivity().findViewById(R.id.update_account_information_scrollview);
                if(scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        }
    };

    /**
     * Supplies the UI callback for the save chain: progress on start, a success dialog that goes
     * back, or an error dialog on failure.
     */
    protected void saveProfile() {
        updateProfile(new PelvizoAsyncCallback<VADBUpdateResponse, Exception>() {
            @Override
            public void start() {
                if(progress != null) progress.show();
            }

            // Left empty because success and failure each hide the progress themselves.
            @Override
            public void complete() {}

            @Override
            public void success(VADBUpdateResponse updateProfileResponse) {
                if(progress != null) progress.hide();

                // Records one analytics action per successful save, with a fixed key and value.
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("updateProfile", "default");
                AnalyticsUtil.adobeTrackAction("updateProfile", map);

                AlertDialogUtil.showDefaultDialog(
                        getActivity(),
                        R.string.UpdateAccount_Dialog_Success_Title,
                        R.string.UpdateAccount_Dialog_Success_Body,
                        R.string.App_Button_Ok,
                        0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                dialog.dismiss();
                                // Leaves the screen only after the user acknowledges success.
                                pelvizoFragmentCallback.goBack();
                            }
                        },
                        null
                );
            }

            @Override
            public void failure(Exception e) {
                // Skips all UI work if the fragment is no longer attached, since getString and the
                // dialog need a context.
                if(getContext() != null) {
                    if(progress != null) progress.hide();

                    String errorMessage = null;
                    if(e instanceof FCAClientException) {
                        final FCAClientException fcaClientException = (FCAClientException)e;
                        // One specific API error code selects the generic form-error text; any
                        // other client error uses the submission error, with the exception message
                        // appended after a blank line when present.
                        if("9998".equalsIgnoreCase(fcaClientException.getApiErrorCode())) errorMessage = getString(R.string.App_Error_FormError);
                        else {
                            errorMessage = getString(R.string.App_Error_SubmissionError);
                            final String exceptionMessage = fcaClientException.getMessage();
                            if(!TextUtils.isEmpty(exceptionMessage)) errorMessage = errorMessage + "\n\n" + exceptionMessage;
                        }
                    }
                    // Covers failures that are not FCAClientException, such as an error passed
                    // through from syncProfile, with the plain submission error.
                    if(TextUtils.isEmpty(errorMessage)) errorMessage = getString(R.string.App_Error_SubmissionError);
                    if(getActivity() != null) {
                        AlertDialogUtil.showDefaultDialog(
                                getActivity(),
                                null,
                                errorMessage,
                                getString(R.string.App_Button_Ok),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {
                                        dialog.dismiss();
                                    }
                                },
                                null
                        );
                    }
                }
            }

        });
    }

    /**
     * First step of the save chain: sends the profile request and, on success, hands off to
     * updateBackend with the same UI callback.
     */
    protected void updateProfile(final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        // Building the request here re-reads the fields, so it reflects the text at the moment of
        // saving.
        final UpdateProfileRequest.Request.UpdateProfileVADBUser updateProfileVADBUser = buildVADBUser();
        // The social-state flag is read from the app's current user, which can differ from the
        // currentUser captured in onCreate.
        final boolean hasSocialState = (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState());
        FCAVADBClient.updateProfile(
                pelvizoApp.getFCAEnvironment(),
                pelvizoApp.getAppFlavorBrand(),
                getActivity(),
                getLoggingTag(),
                currentUser.getVADBOauthCredentials(),
                updateProfileVADBUser,
                hasSocialState,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                    @Override
                    public void start() {
                        // Only the start of the first request is passed on, so the progress shows
                        // once for the whole chain.
                        if(callback != null) callback.start();
                    }

                    @Override
                    public void complete() {}

                    @Override
                    public void success(VADBUpdateResponse updateProfileResponse) {
                        // complete is not forwarded on success; the chain reports completion later
                        // from syncProfile.
                        updateBackend(updateProfileResponse, callback);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // On failure the chain stops here: the caller gets failure and then
                        // complete, and no backend or sync step runs.
                        if(callback != null) {
                            callback.failure(e);
                            callback.complete();
                        }
                    }

                });
    }

    /**
     * Second step: triggers a backend refresh for the user and then continues to syncProfile
     * however that request ends.
     */
    protected void updateBackend(final VADBUpdateResponse updateProfileResponse, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        final boolean hasSocialState = (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState());
        FCAVADBClient.triggerUserBackendUpdate(
                pelvizoApp.getFCAEnvironment(),
                pelvizoApp.getAppFlavorBrand(),
                getActivity(),
                getLoggingTag(),
                currentUser.getUserId(),
                currentUser.getVADBOauthCredentials(),
                hasSocialState,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                    @Override
                    public void start() {}

                    @Override
                    public void complete() {
                        // Continuing from complete rather than success means a failed backend
                        // trigger is ignored, and the chain still syncs and reports the profile
                        // response from updateProfile.
                        syncProfile(updateProfileResponse, callback);
                    }

                    // The backend trigger's own response and error are discarded; the original
                    // profile response is the one passed on.
                    @Override
                    public void success(VADBUpdateResponse updateProfileResponse) {}

                    @Override
                    public void failure(FCAClientException e) {}

                });
    }

    /**
     * Last step: refreshes the local user and turns its result into the caller's success or
     * failure, carrying the response from updateProfile.
     */
    protected void syncProfile(final VADBUpdateResponse updateProfileResponse, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        currentUser.syncUser(getLoggingTag(), new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {}

            @Override
            public void complete() {
                // This is the only point where the chain reports complete after a successful
                // profile update.
                if(callback != null) callback.complete();
            }

            @Override
            public void success(Void aVoid) {
                if(callback != null) callback.success(updateProfileResponse);
            }

            @Override
            public void failure(Exception e) {
                // A sync failure after a successful update still reaches the caller as a failure,
                // so the user sees an error dialog even though the profile was sent.
                if(callback != null) callback.failure(e);
            }

        });
    }

    /**
     * The instance is not retained, so a configuration change builds a new fragment and onCreate
     * reloads values from the user.
     */
    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }

    /**
     * Records the requested kind of back action and runs the unsaved-changes check.
     */
    @Override
    public boolean preventFragmentPop(int backType) {
        this.backType = backType;
        onBack();
        // Always returns true so the caller does not pop the fragment itself; leaving happens only
        // through onBack's own navigation.
        return true;
    }

    /**
     * Leaves at once when nothing changed; otherwise asks first, and on OK navigates by backType.
     */
    private void onBack() {
        // fieldsChanged also refreshes the working values from the fields.
        if(fieldsChanged()) {
            AlertDialogUtil.showDefaultDialog(
                    getActivity(),
                    R.string.UpdateAccount_Dialog_Unsaved_Title,
                    R.string.UpdateAccount_Dialog_Unsaved_Body,
                    R.string.App_Button_Ok,
                    R.string.App_Button_Cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            // backType 1 goes back, 0 asks the host tab to go home, and any other
                            // value just closes the dialog and stays.
                            if(backType == 1) pelvizoFragmentCallback.goBack();
                            else {
                                if(backType == 0) {
                                    if(callback != null) callback.goHomeFromAccount();

                                }
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();
                        }
                    });
        } else {
            // With no edits the screen goes back directly, whatever backType says.
            pelvizoFragmentCallback.goBack();
        }
    }

    /**
     * Implemented by the host tab taken in onCreate, so a confirmed discard with backType 0 can
     * return to home.
     */
    public interface Callback {
        void goHomeFromAccount();
    }
}
