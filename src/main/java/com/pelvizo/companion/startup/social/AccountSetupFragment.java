/*
 * Registers a new account for a user who arrived through a social login, or links that social
 * login to an existing account found by email and password. Arguments from the previous screen
 * prefill the form and set the social provider, social id and gigyaId fields, which later calls
 * read. Registration calls attemptToRegisterSocialUser. When that fails, the error message is
 * parsed as a SocialUser to decide between linking, a provider-conflict dialog, or handing off to
 * an existing-account screen. Linking runs validateSocialLogin, then pingToken, then
 * linkSocialToPelvizo or linkAccountInGigya as needed. Both paths finish in signIn, while a
 * full-page progress view covers the requests.
 */
package com.pelvizo.companion.startup.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.social.GigyaSocialProvider;
import com.obdaren.fcaclient.data.vadb.social.SocialLinkResponse;
import com.obdaren.fcaclient.data.vadb.social.SocialUser;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.gson.Gson;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.startup.ForgotPasswordActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CustomFontEditTextUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * The four String fields hold state shared by the click handlers and the async callbacks. Each
 * stays null when its argument key is absent, so later equals checks against socialId simply fail
 * to match.
 */
public class AccountSetupFragment extends PelvizoFragment {
    private static final String REGISTER_ERROR_EMAIL_USED = "1";
    private static final String REGISTER_ERROR_USER_EXISTS = "0";

    /**
     * Filled from the "gigya_uid" argument. It is sent with registration, passed to every
     * linkAccountInGigya call, and forwarded to the existing-account screens.
     */
    String gigyaId;
    String timestamp;

    /**
     * The provider name as received in the arguments. It is run through
     * SignInUtil.convertSocialProvider before being sent or compared with
     * GigyaSocialProvider.getProvider(), but is passed unconverted to socialSignIn and to the
     * existing-account screens.
     */
    String socialProvider;
    /**
     * The user's id at the social provider. A server-side provider entry counts as the same social
     * account only when its getId() equals this value.
     */
    String socialId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setup_account, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        // The toolbar is owned by the host through pelvizoFragmentCallback, so it is configured each
        // time the view is created.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.account_setup_title), getString(R.string.account_setup_title_heading), true);

        // Shows a close icon on the host toolbar with an accessibility label. Tapping it asks the
        // host to go back rather than finishing the activity here.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_close), ContextCompat.getDrawable(getContext(), R.drawable.icon_close_white), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // Get data from previous screen
        final Bundle arguments = getArguments();
        // These three fields are prefilled from the arguments below and read again when Create
        // Account is tapped, so user edits win over the prefilled values.
        final CustomFontEditText firstName = view.findViewById(R.id.account_setup_first_name);
        final CustomFontEditText lastName = view.findViewById(R.id.account_setup_last_name);
        final CustomFontEditText createEmail = view.findViewById(R.id.account_setup_email);

        // Each key is checked with containsKey first, so a missing key leaves the field or text
        // untouched. The "" default only applies when a key is present but maps to null.
        if (arguments != null) {
            if (arguments.containsKey("first_name")) {
                firstName.setText(arguments.getString("first_name", ""));
            }

            if (arguments.containsKey("last_name")) {
                lastName.setText(arguments.getString("last_name", ""));
            }

            if (arguments.containsKey("email")) {
                createEmail.setText(arguments.getString("email", ""));
            }

            if (arguments.containsKey("social_provider")) {
                socialProvider = arguments.getString("social_provider", "");
            }

            if (arguments.containsKey("social_id")) {
                socialId = arguments.getString("social_id", "");
            }

            if (arguments.containsKey("gigya_uid")) {
                gigyaId = arguments.getString("gigya_uid", "");
            }

            if (arguments.containsKey("gigya_timestamp")) {
                timestamp = arguments.getString("gigya_timestamp", "");
            }
        }

        // Wraps the create-account form error. It is shown or hidden on every tap of the create
        // button.
        final LinearLayout createAccountErrorWrapper = view.findViewById(R.id.account_setup_create_account_error_wrapper);

        CallToActionButton createAccountButton = view.findViewById(R.id.account_setup_create_account);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every check runs on each tap, taking the flag so far and returning the updated
                // one. This marks all failing fields in one pass instead of stopping at the first.
                // The email gets both an empty check and a format check.
                boolean invalidInput = false;
                invalidInput = CustomFontEditTextUtil.setErrorStateOnEmpty(createEmail, invalidInput);
                invalidInput = CustomFontEditTextUtil.setErrorStateOnBadEmail(getActivity(), createEmail, invalidInput);
                invalidInput = CustomFontEditTextUtil.setErrorStateOnEmpty(firstName, invalidInput);
                invalidInput = CustomFontEditTextUtil.setErrorStateOnEmpty(lastName, invalidInput);

                // Hiding the wrapper on a valid tap clears an error left over from an earlier
                // attempt.
                createAccountErrorWrapper.setVisibility(invalidInput ? View.VISIBLE : View.GONE);

                if (!invalidInput) {
                    // Sends the typed email and names, the app brand, gigyaId, the converted
                    // provider and socialId, and the encoded token and secret. The callback
                    // decides between sign-in, an existing-account screen, linking, or an error
                    // dialog.
                    FCAVADBClient.attemptToRegisterSocialUser(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), createEmail.getText().toString(), firstName.getText().toString(), lastName.getText().toString(), pelvizoApp.getAppFlavorBrand(), gigyaId, SignInUtil.convertSocialProvider(socialProvider), socialId, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<String, FCAClientException>() {
                        @Override
                        public void start() {
                            // Only start() posts its view change through runOnUiThread; the other
                            // callbacks in this chain touch views directly.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pelvizoFragmentCallback.showFullPageProgress();
                                }
                            });
                        }

                        @Override
                        public void success(String userId) {
                            // A null id from a successful registration opens
                            // ExistingAccountFoundActivity with no extras. Any other value is
                            // treated as the new account's id and signed in.
                            if (userId == null) {
                                // Pelvizo account already exists
                                Intent intent = new Intent(getActivity(), ExistingAccountFoundActivity.class);
                                pelvizoFragmentCallback.hideFullPageProgress();
                                getActivity().startActivity(intent);
                            } else {
                                //Sign in into app
                                signIn(userId);
                            }
                        }

                        @Override
                        public void failure(FCAClientException exception) {
                            // The exception message is expected to carry a SocialUser as JSON. A
                            // parse error is logged through stacktrace and leaves user null, and
                            // Gson also returns null for a null message, so both cases fall into
                            // the generic dialog.
                            Gson gson = new Gson();

                            SocialUser user = null;
                            String message = exception.getMessage();
                            try {
                                user = gson.fromJson(exception.getMessage(), SocialUser.class);
                            } catch (Exception ex) {
                                stacktrace(ex);
                            }

                            // If there is no user object treat like a generic error
                            if (user == null) {
                                // Progress is hidden before the dialog so the dialog is not
                                // covered. Dismissing it leaves the user on the form to retry.
                                pelvizoFragmentCallback.hideFullPageProgress();
                                AlertDialogUtil.showDefaultDialog(getActivity(), null, "Problem registering account. Please try again later.", "OK", null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);

                                return;
                            } else {
                                // Only entries whose provider equals the converted current
                                // provider are looked at. The first such entry decides the outcome
                                // and both of its branches return. Example: entries {P,"7"} and
                                // {Q,"123"} with provider Q and socialId "123" skip P, match Q,
                                // and link; if Q's id were "999" the conflict dialog would show
                                // instead.
                                if (user.getSocialIds() != null) {
                                    for (GigyaSocialProvider provider : user.getSocialIds()) {
                                        if (!provider.getProvider().equals(SignInUtil.convertSocialProvider(socialProvider))) {
                                            continue;
                                        }

                                        if (provider.getId().equals(socialId)) {
                                            //Link and sign in
                                            FCAVADBClient.linkAccountInGigya(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), pelvizoApp.getAppFlavorBrand(), user.getUserId(), gigyaId, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<String, FCAClientException>() {
                                                @Override
                                                public void start() {

                                                }

                                                @Override
                                                public void success(String userId) {
                                                    // Same handling as registration success: a null id
                                                    // goes to ExistingAccountFoundActivity and anything
                                                    // else is signed in.
                                                    if (userId == null) {
                                                        Intent intent = new Intent(getActivity(), ExistingAccountFoundActivity.class);
                                                        pelvizoFragmentCallback.hideFullPageProgress();
                                                        getActivity().startActivity(intent);
                                                    } else {
                                                        //Sign in into app
                                                        signIn(userId);
                                                    }
                                                }

                                                @Override
                                                public void failure(FCAClientException exception) {
                                                    pelvizoFragmentCallback.hideFullPageProgress();
                                                    AlertDialogUtil.showDefaultDialog(getActivity(), null, "Problem registering account. Please try again later.", "OK", null, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }, null);
                                                }

                                                @Override
                                                public void complete() {

                                                }
                                            });

                                            // Returning here keeps the exception-type checks below
                                            // from also opening a screen while the link request is
                                            // running.
                                            return;
                                        } else {
                                            pelvizoFragmentCallback.hideFullPageProgress();
                                            // The account already has a different id for this
                                            // provider. Confirming the dialog finishes the whole
                                            // activity, not just this fragment.
                                            AlertDialogUtil.showDefaultDialog(getActivity(), null, getString(R.string.social_link_already_has_provider), getString(R.string.App_Button_Ok), null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getActivity().finish();
                                                }
                                            }, null, pelvizoApp.getCurrentBrand(), false);
                                            return;
                                        }
                                    }
                                }

                                // This point is reached only when the user has no social ids or
                                // none for this provider. The exception type then picks the next
                                // screen, and any type other than 14 or 13 gets the generic
                                // dialog.
                                if (exception.getType() == 14) {

                                    // Existing account exists with same gigya attributes
                                    Intent intent = new Intent(getActivity(), ExistingSocialAccountFoundActivity.class);
                                    // The extras carry both what the server found (providers, user
                                    // id) and what this screen was given (gigyaId, email,
                                    // provider, id), so the next screen can compare them.
                                    intent.putExtra("found_social_providers", user.getSocialIds());
                                    intent.putExtra("original_gigya_id", gigyaId);
                                    intent.putExtra("found_user_id", user.getUserId());
                                    intent.putExtra("given_email", createEmail.getText().toString());
                                    intent.putExtra("given_provider_id", socialId);
                                    intent.putExtra("given_provider", socialProvider);

                                    pelvizoFragmentCallback.hideFullPageProgress();
                                    getActivity().startActivity(intent);
                                } else if (exception.getType() == 13) {
                                    // Existing account exists
                                    Intent intent = new Intent(getActivity(), ExistingAccountFoundActivity.class);
                                    // These extra names end in "_key" and differ from the type-14
                                    // names above, so ExistingAccountFoundActivity must read
                                    // exactly these keys.
                                    intent.putExtra("found_email_key", createEmail.getText().toString());
                                    intent.putExtra("social_provider_key", socialProvider);
                                    intent.putExtra("social_id_key", socialId);
                                    intent.putExtra("gigya_uid_key", gigyaId);
                                    intent.putExtra("user_id_key", user.getUserId());

                                    pelvizoFragmentCallback.hideFullPageProgress();
                                    getActivity().startActivity(intent);
                                } else {
                                    // Generic error
                                    pelvizoFragmentCallback.hideFullPageProgress();
                                    AlertDialogUtil.showDefaultDialog(getActivity(), null, "Problem registering account. Please try again later.", "OK", null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);

                                    return;
                                }
                            }
                        }

                        @Override
                        public void complete() {

                        }
                    });
                }
            }
        });

        // Fields for the link-to-existing-account form. Its error wrapper and text are also handed
        // to attemptToLink and linkInGigyaAndSignIn, which write server-side errors into them.
        final CustomFontEditText linkEmail = view.findViewById(R.id.account_setup_existing_email);
        final CustomFontEditText password = view.findViewById(R.id.account_setup_existing_password);
        // Masks the password as it is typed.
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final LinearLayout linkAccountErrorWrapper = view.findViewById(R.id.account_setup_link_account_error_wrapper);
        final CustomFontTextView errorText = view.findViewById(R.id.account_setup_link_account_error_text);

        CallToActionButton linkButton = view.findViewById(R.id.account_setup_link_account_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean invalidInput = false;
                invalidInput = CustomFontEditTextUtil.setErrorStateOnEmpty(linkEmail, invalidInput);
                invalidInput = CustomFontEditTextUtil.setErrorStateOnBadEmail(getActivity(), linkEmail, invalidInput);
                invalidInput = CustomFontEditTextUtil.setErrorStateOnEmpty(password, invalidInput);

                // The error text is reset to the generic form message on each tap because the link
                // callbacks overwrite it with specific messages. Without this, a validation
                // failure would show a stale server error.
                errorText.setText(getString(R.string.App_Form_Error));
                linkAccountErrorWrapper.setVisibility(invalidInput ? View.VISIBLE : View.GONE);

                if (!invalidInput) {
                    final String email = linkEmail.getText().toString();
                    final String pass = password.getText().toString();

                    // Called only after all three checks pass. The values are read once here, so
                    // edits made during the request do not affect it.
                    attemptToLink(email, pass, pelvizoApp, errorText, linkAccountErrorWrapper);
                }
            }
        });

        RelativeLayout forgotWrapper = view.findViewById(R.id.account_setup_forgot_password_text_wrapper);
        CustomFontTextView forgotText = view.findViewById(R.id.account_setup_forgot_password_text);
        // The link text colour is looked up from the app flavour brand so it matches the branded
        // theme.
        forgotText.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getAppFlavorBrand())));
        forgotWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition must follow startActivity to apply the slide-in
                // animation to this transition.
                Intent forgotIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
                startActivity(forgotIntent);

                getActivity().overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
            }
        });
    }

    /**
     * Runs three steps in order: validateSocialLogin looks up the social user for the email,
     * pingToken checks the email and password, then the social account is linked and signed in.
     * Each failure writes into errorText and shows linkAccountErrorWrapper in the link section.
     */
    private void attemptToLink(final String email, final String pass, final PelvizoApp application, final CustomFontTextView errorText, final LinearLayout linkAccountErrorWrapper) {
        FCAVADBClient.validateSocialLogin(application.getFCAEnvironment(), getContext(), getLoggingTag(), email, application.getAppFlavorBrand(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<SocialUser, FCAClientException>() {
            @Override
            public void start() {
                // Unlike the registration path, start() shows the progress view without posting to
                // the UI thread.
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(final SocialUser result) {
                // Validate the email / password pair
                SignInUtil.getInstance().pingToken( email, pass, getActivity(), true, new SignInUtil.SignInCallback() {
                    @Override
                    public void success() {
                        // Check to see if the email/pw pair already has a social link for this provider
                        boolean alreadyLinked = false;

                        // Any entry for the current provider sets alreadyLinked, so
                        // linkSocialToPelvizo below is skipped whether the ids match or not. With
                        // a matching id, only the linkAccountInGigya step is run, using the user
                        // id from the lookup.
                        if (result.getSocialIds() != null && result.getSocialIds().length > 0) {
                            for (GigyaSocialProvider givenSocialProvider : result.getSocialIds()) {
                                if (!givenSocialProvider.getProvider().equals(SignInUtil.convertSocialProvider(socialProvider))) {
                                    continue;
                                }

                                alreadyLinked = true;

                                if (givenSocialProvider.getId().equals(socialId)) {
                                    // do gigya link
                                    linkInGigyaAndSignIn(application, result.getUserId(), errorText, linkAccountErrorWrapper);
                                } else {
                                    // A different id is already stored for this provider on the
                                    // account. As on the registration path, confirming the dialog
                                    // finishes the activity.
                                    pelvizoFragmentCallback.hideFullPageProgress();
                                    AlertDialogUtil.showDefaultDialog(getActivity(), null, getString(R.string.social_link_already_has_provider), getString(R.string.App_Button_Ok), null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    }, null, application.getCurrentBrand(), false);
                                }
                            }
                        }

                        // The account has no entry for this provider. The social id is first
                        // attached with linkSocialToPelvizo, then linked via linkInGigyaAndSignIn
                        // using the user id from that response.
                        if (!alreadyLinked) {
                            // No link for this provider yet, link the social account
                            FCAVADBClient.linkSocialToPelvizo(application.getFCAEnvironment(), getContext(), getLoggingTag(), result.getUserId(), application.getAppFlavorBrand(), SignInUtil.convertSocialProvider(socialProvider), socialId, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<SocialLinkResponse, FCAClientException>() {
                                @Override
                                public void start() {

                                }

                                @Override
                                public void success(SocialLinkResponse linkResult) {
                                    // do gigya link
                                    linkInGigyaAndSignIn(application, linkResult.getUserid(), errorText, linkAccountErrorWrapper);
                                }

                                @Override
                                public void failure(FCAClientException exception) {
                                    // The message is shown inline in the link section instead of a
                                    // dialog, and progress is hidden so the form can be used
                                    // again.
                                    errorText.setText(getString(R.string.App_Error_FormError));
                                    linkAccountErrorWrapper.setVisibility(View.VISIBLE);
                                    pelvizoFragmentCallback.hideFullPageProgress();
                                }

                                @Override
                                public void complete() {

                                }
                            });
                        }
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // Invalid email/pass pair or request error
                        pelvizoFragmentCallback.hideFullPageProgress();

                        // Checked in order and null-guarded: type -1 gives the save-data message,
                        // an API code of "503" gives the network message, and anything else,
                        // including a null exception, is reported as a bad email or password.
                        if (exception != null && exception.getType() == -1) {
                            errorText.setText(getString(R.string.App_Error_TryingToSaveData_Body));
                        } else if (exception != null && exception.getApiErrorCode() != null && exception.getApiErrorCode().equals("503")) {
                            errorText.setText(getString(R.string.App_Error_Network_Body));
                        } else {
                            errorText.setText(getString(R.string.Login_InvalidUserNameOrPassword_Body));
                        }

                        linkAccountErrorWrapper.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void failure(FCAClientException exception) {
                // Nothing rewrites the error text here, so the wrapper shows the generic form
                // message set when the link button was tapped.
                linkAccountErrorWrapper.setVisibility(View.VISIBLE);

                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                // complete() also hides the progress view, in addition to the hides in success and
                // failure paths.
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    /**
     * Links gigyaId to the given account id, then signs in with the id that call returns. Shared
     * by both link paths in attemptToLink. Errors go inline into the link section, not into a
     * dialog.
     */
    private void linkInGigyaAndSignIn(PelvizoApp pelvizoApp, String userId, final CustomFontTextView errorText, final LinearLayout linkAccountErrorWrapper) {
        FCAVADBClient.linkAccountInGigya(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), pelvizoApp.getAppFlavorBrand(), userId, gigyaId, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<String, FCAClientException>() {
            @Override
            public void start() {

            }

            @Override
            public void success(String socialUserId) {
                //Sign in into app
                signIn(socialUserId);
            }

            @Override
            public void failure(FCAClientException exception) {
                // Same inline handling as the linkSocialToPelvizo failure, so either link step
                // failing looks alike to the user.
                errorText.setText(getString(R.string.App_Error_FormError));
                linkAccountErrorWrapper.setVisibility(View.VISIBLE);
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {

            }
        });

    }

    /**
     * The common last step for both registration and linking: socialSignIn receives the
     * unconverted socialProvider. On success, progress is hidden and NavigationUtil.handleAppEntry
     * decides where the app goes next; on failure, a dialog is shown and the user stays on this
     * screen.
     */
    private void signIn(String userId) {
        SignInUtil.getInstance().socialSignIn(getActivity(), userId, socialProvider, new SignInUtil.SignInCallback() {
            @Override
            public void success() {
                pelvizoFragmentCallback.hideFullPageProgress();

                NavigationUtil.handleAppEntry(getActivity());
            }

            @Override
            public void failure(FCAClientException exception) {
                pelvizoFragmentCallback.hideFullPageProgress();

                // A sign-in failure gets its own message, distinct from the registration dialog.
                // Dismissing it only closes the dialog, and the account created or linked earlier
                // is left as is.
                AlertDialogUtil.showDefaultDialog(getActivity(), null, getString(R.string.sso_generic_error), "OK", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
            }
        });
    }
}
