/*
 * Presents a screen where the signed-in user either changes an existing password or, for a
 * social-only account, creates a first one. The save listener, reachable from the toolbar and the
 * save button, validates the three fields in order (required, matching, rules) and then calls
 * either createPassword or updatePasswordFinishNew, whose callbacks drive the progress overlay,
 * the inline error box and the result dialogs. pelvizoApp and currentUser are set in onCreate, and
 * the field references are bound only in onViewCreated, so saving depends on both having run.
 * onStop wipes every field.
 */
package com.pelvizo.companion.features.more.account;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.model.UpdatePasswordRequestModel;
import com.obdaren.fcaclient.data.model.UpdatePasswordResponseModel;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentialsListener;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.fcaclient.util.FCAVADBHelpers;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextInputLayout;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Implements UserOAuthCredentialsListener so it can be handed to pingFCAOAuthToken in
 * confirmCurrentPassword; its three listener methods do nothing.
 */
public class YourAccountUpdatePasswordFragmentTab extends PelvizoFragment
        implements UserOAuthCredentialsListener {

    /**
     * Set once in onCreate and used for environment, brand and current-user lookups by every
     * request method.
     */
    PelvizoApp pelvizoApp;
    /**
     * Cached in onCreate for the view setup and refreshed at the start of each save, so request
     * builders see the user as of the latest tap.
     */
    UserManagerInterface currentUser;
    /**
     * Full-page progress overlay; every use is null-checked because it comes from findViewById.
     */
    FullPageBrandedProgress progress;
    private CustomFontEditText oldPasswordEditText;
    private CustomFontEditText newPasswordEditText;
    private CustomFontEditText confirmPasswordEditText;
    private CallToActionButton saveButton;
    /**
     * Used with matches(), so the leading and trailing .* make it true for a password containing
     * at least one listed punctuation character anywhere; e.g. "abc1234!" matches and is rejected,
     * while "abc12345" does not match.
     */
    private static final Pattern INVALID_CHARACTERS_PATTERN = Pattern.compile("^.*[<>|()=~\\\\&*/\\[\\]?$@#%;'+!\\-_\"`\\^].*$");


    /**
     * Wired to the toolbar back button; leaves the screen through the host callback without saving
     * anything.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pelvizoFragmentCallback.goBack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here, before onViewCreated, because onViewCreated reads
        // currentUser.isSocialOnlyUser() without a null check.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    /**
     * Runs the whole save flow: each branch that fails validation shows the inline error box and
     * returns without a network call, and only input passing all three checks reaches a request.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no signed-in user there is nothing to update, so the tap is ignored; otherwise
            // currentUser is refreshed so social-only status reflects the latest state.
            if (pelvizoApp.getCurrentUser() == null)
                return;
            else
                currentUser = pelvizoApp.getCurrentUser();

            LinearLayout errorMessageContainerLL;
            CustomFontTextView errorMessageTV;

            // Capture the error container and textview.
            errorMessageContainerLL = (LinearLayout) getActivity().findViewById(
                    R.id.your_account_update_password_error_container);
            errorMessageTV = (CustomFontTextView) getActivity().findViewById(
                    R.id.your_account_update_password_error_textview);

            // Hide an existing error.
            if (errorMessageContainerLL != null) {
                // Clearing first means an error from a previous tap never stays beside a new
                // outcome.
                errorMessageContainerLL.setVisibility(View.GONE);
            }

            // Check for missing required field.
            if (missingRequiredField()) {
                // If present, show error message.
                if (errorMessageContainerLL != null) {
                    errorMessageTV.setText(getString(R.string.App_Form_Error));
                    errorMessageContainerLL.setVisibility(View.VISIBLE);
                }

                // Scroll to the bottom.
                final ScrollView scrollView = (ScrollView) getActivity().findViewById(
                        R.id.your_account_update_password_scrollview);
                if (scrollView != null) {
                    // Posted rather than called directly so the scroll runs after the error box
                    // just made visible has been laid out, letting the scroll reach the message.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
                return;
            }

            // Mismatch is checked before the rules, so two different strings report a mismatch
            // even if one of them would also fail the rules.
            if (!stringsEqual(newPasswordEditText.getText().toString(),
                    confirmPasswordEditText.getText().toString())) {
                String errorReason = getString(R.string.YourAccount_UpdatePassword_Error_Mismatch_Body);
                if (errorMessageContainerLL != null && errorMessageTV != null) {
                    errorMessageTV.setText(errorReason);
                    errorMessageContainerLL.setVisibility(View.VISIBLE);
                }
                if (newPasswordEditText != null) {
                    // State 2 is the same state missingRequiredField gives empty fields; both
                    // password fields get it since either could hold the wrong text.
                    newPasswordEditText.setState(2, R.color.black, R.color.grey_4);
                }
                if (confirmPasswordEditText != null) {
                    confirmPasswordEditText.setState(2, R.color.black, R.color.grey_4);
                }

            } else if (!isValidPassword(newPasswordEditText.getText().toString())) {
                String errorReason = getString(R.string.YourAccount_UpdatePassword_Error_Invalid_Body);
                if (errorMessageContainerLL != null && errorMessageTV != null) {
                    errorMessageTV.setText(errorReason);
                    errorMessageContainerLL.setVisibility(View.VISIBLE);
                }
                if (newPasswordEditText != null) {
                    newPasswordEditText.setState(2, R.color.black, R.color.grey_4);
                }
                if (confirmPasswordEditText != null) {
                    confirmPasswordEditText.setState(2, R.color.black, R.color.grey_4);
                }

            } else {
                // Social-only accounts have no old password, so they take the create path; all
                // other users change the password by sending old and new values.
                if (currentUser != null && currentUser.isSocialOnlyUser()) {
                    // Progress is shown in start and hidden in complete; success first shows the
                    // result dialog through updateSuccess and then calls setSocialUser(1) on the
                    // user.
                    createPassword(new PelvizoAsyncCallback<String, Exception>() {
                        @Override
                        public void start() {
                            if (progress != null)
                                progress.show();
                        }

                        @Override
                        public void success(String o) {
                            updateSuccess();
                            if (currentUser != null) {
                                currentUser.setSocialUser(1);
                            }
                        }

                        @Override
                        public void failure(Exception e) {
                            // Every failure on the create path gets the same generic dialog; the
                            // exception's detail is not shown.
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    0,
                                    R.string.App_Error_FormError,
                                    R.string.App_Button_Ok,
                                    0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                        }


                        @Override
                        public void complete() {
                            if (progress != null)
                                progress.hide();
                        }
                    });

                } else {
                    // On this path complete is empty, so each outcome hides the progress itself:
                    // the status-false branch and failure below, and updateSuccess for every other
                    // response.
                    updatePasswordFinishNew(new PelvizoAsyncCallback<UpdatePasswordResponseModel, Exception>() {
                        @Override
                        public void start() {
                            if (progress != null)
                                progress.show();
                        }

                        @Override
                        public void success(UpdatePasswordResponseModel updatePasswordResponseModel) {
                            if (updatePasswordResponseModel != null && updatePasswordResponseModel.changePasswordResponse != null) {
                                // A response whose status is "false" shows the server's error
                                // description inline, or a generic form error when none is given.
                                // Any other response, including a null response or null inner
                                // response, is treated as success.
                                if (updatePasswordResponseModel.changePasswordResponse.status.equalsIgnoreCase("false")) {
                                    if (progress != null)
                                        progress.hide();
                                    if (errorMessageContainerLL != null && errorMessageTV != null) {
                                        errorMessageTV.setText(updatePasswordResponseModel.changePasswordResponse.errors != null
                                                && !TextUtils.isEmpty(updatePasswordResponseModel.changePasswordResponse.errors.errorDesc)
                                                ? updatePasswordResponseModel.changePasswordResponse.errors.errorDesc
                                                : getString(R.string.App_Error_FormError));
                                        errorMessageContainerLL.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    updateSuccess();
                                }
                            } else {
                                updateSuccess();
                            }
                        }

                        @Override
                        public void failure(Exception e) {
                            if (progress != null)
                                progress.hide();
                            // A failure message mentioning Authorization also marks the
                            // old-password field with state 2, singling out the current password,
                            // before the generic dialog appears.
                            if (e != null && !TextUtils.isEmpty(e.getMessage())
                                    && e.getMessage().contains("Authorization") && oldPasswordEditText != null)
                                oldPasswordEditText.setState(2, R.color.black, R.color.grey_4);

                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    0,
                                    R.string.App_Error_FormError,
                                    R.string.App_Button_Ok,
                                    0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                        }

                        @Override
                        public void complete() {

                        }
                    });

                }

            }
        }
    };

    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_your_account_update_password_tab, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Save is exposed both as the toolbar's right-hand text button and as the in-layout save
        // button; both run the same saveListener.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), backListener);
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_Button_Save),
                saveListener);

        // Field references are bound here and nowhere else, so the save listener and request
        // builders can only work after this point.
        progress = (FullPageBrandedProgress) v.findViewById(R.id.your_account_update_password_progress);
        oldPasswordEditText = (CustomFontEditText) v.findViewById(R.id.your_account_old_password_edittext);
        newPasswordEditText = (CustomFontEditText) v.findViewById(R.id.your_account_new_password_edittext);
        confirmPasswordEditText = (CustomFontEditText) v.findViewById(R.id.your_account_confirm_password_edittext);
        saveButton = (CallToActionButton) v.findViewById(R.id.your_account_update_password_save_button);
        if (saveButton != null) {
            saveButton.setOnClickListener(saveListener);
        }

        // Social-only users have no current password to enter, so that field is hidden and the
        // other two are relabelled for creating one; missingRequiredField skips the hidden field
        // for the same users.
        if (currentUser.isSocialOnlyUser()) {
            CustomFontTextInputLayout newPasswordTextInputLayout = (CustomFontTextInputLayout) v.findViewById(R.id.your_account_new_password_input_layout);
            CustomFontTextInputLayout confirmPasswordTextInputLayout = (CustomFontTextInputLayout) v.findViewById(R.id.your_account_confirm_password_input_layout);
            oldPasswordEditText.setVisibility(View.GONE);

            newPasswordTextInputLayout.setHint(getString(R.string.YourAccount_UpdatePassword_CreatePassword_Hint));
            confirmPasswordTextInputLayout.setHint(getString(R.string.YourAccount_UpdatePassword_ConfirmPassword_Hint));
        }

        // Runs after the social-only adjustments and applies the same masking settings to each
        // non-null field.
        setup();
    }

    @Override
    public void onStop() {
        // Clear any confidential/sensitive data from input fields.
        if (oldPasswordEditText != null) {
            oldPasswordEditText.setText("");
        }

        if (newPasswordEditText != null) {
            newPasswordEditText.setText("");
        }

        if (confirmPasswordEditText != null) {
            confirmPasswordEditText.setText("");
        }

        // Hides the keyboard, which may still be open for one of the fields just cleared.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());

        super.onStop();
    }

    /**
     * Configures all three fields as masked password inputs without suggestions; only the new and
     * confirm fields are capped at 16 characters, matching the upper bound in isValidPassword,
     * while the old password has no length cap.
     */
    private void setup() {
        // Set the max lengths.
        InputFilter[] editTextMaxFilterArray = new InputFilter[1];
        editTextMaxFilterArray[0] = new InputFilter.LengthFilter(16);
        if (oldPasswordEditText != null) {
            oldPasswordEditText.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            oldPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
        if (newPasswordEditText != null) {
            newPasswordEditText.setFilters(editTextMaxFilterArray);
            newPasswordEditText.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
        if (confirmPasswordEditText != null) {
            confirmPasswordEditText.setFilters(editTextMaxFilterArray);
            confirmPasswordEditText.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    // input field validation
    private boolean missingRequiredField() {
        // Every field is checked, not just the first empty one, so all empty fields are marked
        // with state 2 and filled ones are reset to state 1 in a single pass.
        boolean isError = false;
        // The old password is required only for users who are not social-only, matching the field
        // hidden for them in onViewCreated.
        if (oldPasswordEditText != null && !currentUser.isSocialOnlyUser()) {
            if (TextUtils.isEmpty(oldPasswordEditText.getText().toString())) {
                oldPasswordEditText.setState(2, R.color.black,
                        R.color.grey_4);
                isError = true;
            } else {
                oldPasswordEditText.setState(1, R.color.black,
                        R.color.grey_4);
            }
        }
        if (newPasswordEditText != null) {
            if (TextUtils.isEmpty(newPasswordEditText.getText().toString())) {
                newPasswordEditText.setState(2, R.color.black,
                        R.color.grey_4);
                isError = true;
            } else {
                newPasswordEditText.setState(1, R.color.black,
                        R.color.grey_4);
            }
        }
        if (confirmPasswordEditText != null) {
            if (TextUtils.isEmpty(confirmPasswordEditText.getText().toString())) {
                confirmPasswordEditText.setState(2, R.color.black,
                        R.color.grey_4);
                isError = true;
            } else {
                confirmPasswordEditText.setState(1, R.color.black,
                        R.color.grey_4);
            }
        }
        return isError;
    }

    /**
     * Two nulls compare equal and a single null compares unequal, instead of throwing.
     */
    private boolean stringsEqual(String string1, String string2) {
        if (string1 == null)
            return string2 == null;
        return string1.equals(string2);
    }

    /**
     * Scans until both a digit and a letter have been seen, using Character's Unicode-aware tests,
     * so non-Latin letters and digits also count; e.g. "abcdefgh" returns false and "abcd1234"
     * stops at the '1' with true. An empty string returns false.
     */
    private boolean containsNumberAndLetter(String password) {
        char[] chars = password.toCharArray();
        boolean hasNumber = false;
        boolean hasLetter = false;

        for (char c : chars) {
            if (Character.isDigit(c))
                hasNumber = true;
            if (Character.isLetter(c))
                hasLetter = true;
            if (hasNumber && hasLetter)
                break;
        }
        return (hasNumber && hasLetter);
    }

    /**
     * Applies the rules cheapest-first: non-empty, 8 to 16 characters, at least one digit and one
     * letter, then none of the listed punctuation. For example "pass1234" passes every check,
     * "pass123" fails on length 7, and "pass_1234" fails only the pattern.
     */
    private boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password))
            return false;
        if (password.length() < 8)
            return false;
        // Same limit as the LengthFilter set on the new and confirm fields in setup.
        if (password.length() > 16)
            return false;
        if (!containsNumberAndLetter(password))
            return false;

        boolean hasInvalidCharacters = INVALID_CHARACTERS_PATTERN.matcher(password).matches();
        if (hasInvalidCharacters)
            return false;

        return true;
    }

    /**
     * Builds the profile-update user for updatePasswordFinish from the current user id and both
     * new-password values.
     */
    private UpdateProfileRequest.Request.UpdateProfileVADBUser buildVADBUser(
            String newPassword, String confirmPassword) {
        UpdateProfileRequest.Request.UpdateProfileVADBUser user =
                new UpdateProfileRequest.Request.UpdateProfileVADBUser();
        user.setUid(currentUser.getUserId());
        user.setPwd(newPassword);
        user.setConfPwd(confirmPassword);
        return user;
    }

    /**
     * Re-authenticate the user with the server using their current password.
     */
    private void confirmCurrentPassword(final PelvizoAsyncCallback<Void, Exception> callback) {
        final String currentPassword = oldPasswordEditText.getText().toString();
        // An empty current password fails at once with an Authorization API error, calling failure
        // then complete but never start, and no request is made.
        if (TextUtils.isEmpty(currentPassword)) {
            FCAClientException e =
                    FCAClientException.APIError(null, "Authorization");
            if (callback != null) {
                callback.failure(e);
                callback.complete();
            }
            return;
        }

        // Checks the current password by requesting an OAuth token with the user's email and that
        // password; this fragment is passed as the credentials listener, whose callbacks are
        // no-ops.
        FCAVADBClient.pingFCAOAuthToken(
                pelvizoApp.getFCAEnvironment(),
                getActivity(),
                getLoggingTag(),
                currentUser.getUserEmail(),
                currentPassword,
                this,
                new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(UserOAuthCredentials credentials) {
                        // The listener is removed from the returned credentials so they no longer
                        // call back into this fragment once the check is done; the caller only
                        // learns of success, with a null value.
                        credentials.setListener(null);
                        if (callback != null) {
                            callback.success(null);
                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        if (callback != null) {
                            callback.failure(e);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });
    }

    protected void createPassword(final PelvizoAsyncCallback<String, Exception> callback){
        // Sends the confirm field's text as the new password; saveListener has already checked
        // that it equals the new field. Each callback event is forwarded unchanged when a callback
        // is given.
        FCAVADBClient.socialCreatePassword(
                pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                pelvizoApp.getAppFlavorBrand(),
                currentUser.getUserId(),
                confirmPasswordEditText.getText().toString(),
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<String, FCAClientException>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(String value) {
                        if (callback != null) {
                            callback.success(value);
                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        if (callback != null) {
                            callback.failure(e);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });

    }

    /**
     * Confirms the user's current password; only start and failure are forwarded to the callback.
     */
    protected void updatePassword(final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        // Inner success and complete are empty, so nothing follows a confirmed password here. On
        // failure, complete is forwarded along with failure because the inner complete does
        // nothing; in the empty-password case confirmCurrentPassword also calls the inner
        // complete, so the outer callback still sees complete once.
        confirmCurrentPassword(new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                if (callback != null)
                    callback.start();
            }

            @Override
            public void success(Void aVoid) {
            }

            @Override
            public void failure(Exception e) {
                if (callback != null) {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete() {
            }
        });
    }

    private void updatePasswordFinish(
            final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {

        // Reads both new-password fields at call time, so it needs the references bound in
        // onViewCreated.
        UpdateProfileRequest.Request.UpdateProfileVADBUser user =
                buildVADBUser(newPasswordEditText.getText().toString(),
                        confirmPasswordEditText.getText().toString());

        // Read from the app's current user at call time rather than the cached currentUser; a
        // missing user counts as having no social state.
        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.updateProfile(
                pelvizoApp.getFCAEnvironment(),
                pelvizoApp.getAppFlavorBrand(),
                getActivity(),
                getLoggingTag(),
                currentUser.getVADBOauthCredentials(),
                user,
                hasSocialState,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                    @Override
                    public void start() {
                        callback.start();
                    }

                    @Override
                    public void success(VADBUpdateResponse response) {
                        if (callback != null) {
                            if (currentUser != null && currentUser.isSocialOnlyUser()) {
                                // The user's social flag is updated before the caller's success
                                // runs, and only when a callback was given.
                                currentUser.setSocialUser(1);
                            }
                            callback.success(response);
                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        if (callback != null) {
                            callback.failure(e);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });
    }

    private void updatePasswordFinishNew(
            final PelvizoAsyncCallback<UpdatePasswordResponseModel, Exception> callback) {
        // The application context is needed to look up the brand app id, used both in the key
        // input and in the request body.
        Application applicationContext = (Application) (getContext().getApplicationContext());
        String dataSizeKey = null;

        // The key input is brand app id, user id, old password and new password joined with no
        // separators; e.g. ids "A" and "U" with passwords "old1" and "new1" give "AUold1new1". A
        // null field text contributes nothing.
        StringBuilder sb = new StringBuilder();
        sb.append(FCABrandTools.getBrandAppId(applicationContext, pelvizoApp.getAppFlavorBrand()));
        sb.append(pelvizoApp.getCurrentUser().getUserId());
        sb.append(oldPasswordEditText.getText() !=null ? oldPasswordEditText.getText().toString() : "");
        sb.append(newPasswordEditText.getText() !=null ? newPasswordEditText.getText().toString() : "");

        // getDataSizeKey declares NoSuchAlgorithmException; when it is thrown, the caller gets
        // failure with code 12 followed by complete, and the request is not sent.
        try {
            dataSizeKey = FCAVADBHelpers.getDataSizeKey( sb.toString() );
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }

        UpdatePasswordRequestModel updatePasswordRequestModel = new UpdatePasswordRequestModel();
        // Language and country are fixed values here rather than taken from the device locale.
        updatePasswordRequestModel.changePasswordRequest.requestData.language = "en";
        updatePasswordRequestModel.changePasswordRequest.requestData.country = "us";
        updatePasswordRequestModel.changePasswordRequest.requestData.consumerAppID = FCABrandTools.getBrandAppId(applicationContext, pelvizoApp.getAppFlavorBrand());
        updatePasswordRequestModel.changePasswordRequest.requestData.uid = pelvizoApp.getCurrentUser().getUserId();
        // These are the same new and old field values that went into dataSizeKey above.
        updatePasswordRequestModel.changePasswordRequest.requestData.newPassword = newPasswordEditText.getText() != null ? newPasswordEditText.getText().toString() : "";
        updatePasswordRequestModel.changePasswordRequest.requestData.oldPassword = oldPasswordEditText.getText() != null ? oldPasswordEditText.getText().toString() : "";
        updatePasswordRequestModel.changePasswordRequest.requestData.dataSizeKey = dataSizeKey;

        // As in updatePasswordFinish, a missing current user counts as having no social state.
        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.updatePasswordRequest(
                pelvizoApp.getFCAEnvironment(),
                updatePasswordRequestModel,
                getContext(),
                getLoggingTag(),
                currentUser.getVADBOauthCredentials(),
                hasSocialState,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<UpdatePasswordResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        callback.start();
                    }

                    @Override
                    public void success(UpdatePasswordResponseModel response) {
                        if (callback != null) {
                            // Same social-flag update as updatePasswordFinish, done before the
                            // caller's success handler runs.
                            if (currentUser != null && currentUser.isSocialOnlyUser()) {
                                currentUser.setSocialUser(1);
                            }
                            callback.success(response);
                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        if (callback != null) {
                            callback.failure(e);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });
    }

    /**
     * Shared end point for a successful create or change: hides the progress, records the
     * changePassword analytics action, and shows a success dialog whose OK both dismisses it and
     * leaves the screen.
     */
    private void updateSuccess() {
        if (progress != null)
            progress.hide();

        // Record Adobe common click action.
        ArrayMap<String, String> attributeMap = new ArrayMap<>();
        attributeMap.put("changePassword", "default");
        AnalyticsUtil.adobeTrackAction("changePassword",
                attributeMap);

        AlertDialogUtil.showDefaultDialog(getActivity(),
                0,
                R.string.UpdateAccount_Dialog_Success_Body,
                R.string.App_Button_Ok,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pelvizoFragmentCallback.goBack();
                    }
                },
                null);
    }

    /**
     * Required by UserOAuthCredentialsListener for the token check in confirmCurrentPassword;
     * credential changes need no reaction on this screen.
     */
    @Override
    public void onOAuthCredentialsUpdated(@NonNull UserOAuthCredentials credentials) {
        // Nothing to do.
    }

    @Override
    public void onOAuthCredentialsRefreshFailed(@NonNull UserOAuthCredentials credentials,
                                                @NonNull Exception e) {
        // Nothing to do.
    }

    @Override
    public void onOAuthCredentialsRequestFailed(@NonNull Exception e) {
        // Nothing to do.
    }
}
