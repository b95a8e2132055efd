/*
 * Runs the sign-in screen: it collects an email and password, sends them through
 * SignInUtil.pingToken, and on success sets RESULT_OK and finishes, or on failure shows an inline
 * error banner. When encrypted credentials are stored, onCreate calls authenticate. That method
 * checks for enrolled fingerprints and a secure keyguard, then opens a FingerprintDialogFragment
 * whose cipher decrypts the credentials and replays them through the same pingToken call. Password
 * and social sign-in both consult a per-user terms list in SecureStore first, and route unseen
 * users through TermsAndConditionsActivity. The full-page progress overlay acts as the busy state:
 * back is ignored while it shows, and onStop cancels pending client requests tagged with this
 * activity's logging tag.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.SocialOptionsUser;
import com.pelvizo.companion.startup.fingerprint.ActionSheetFingerprintActivity;
import com.pelvizo.companion.startup.fingerprint.FingerprintDialogFragment;
import com.pelvizo.companion.startup.social.AccountSetupActivity;
import com.pelvizo.companion.startup.social.SocialSignOnCompleteAction;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.util.TestingUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Provides username/password fields for signing in with an FCA token/ID.
 *
 */
public class SignInActivity extends DebugLoggingActivity implements SocialSignOnCompleteAction {

    /**
     * Caps enforced by InputFilter.LengthFilter in onCreate: input that would push the email past
     * 150 or the password past 50 characters is cut down by the filter as it is typed or pasted.
     */
    public static final int EMAIL_MAXIMUM_INPUT_LENGTH = 150;
    public static final int PASSWORD_MAXIMUM_INPUT_LENGTH = 50;
    /**
     * Keys in the app_state_shared_preferences file; this class only writes
     * SHOW_FINGERPRINT_SETUP_PROMPT, setting it true when a fingerprint sign-in is attempted
     * before any credentials are stored.
     */
    public static final String USE_FINGERPRINT_PREFERENCES_KEY = "use_fingerprint_for_login_key";
    public static final String SHOW_FINGERPRINT_SETUP_PROMPT = "show_fingerprint_setupt_prompt_key";
    private static final String TWITTER_PROVIDER = "twitter"; /** Provider string for sending to Gigya */
    private static final String PROVIDER_KEY = "provider";
    /**
     * Overlay shown during every network sign-in; its visibility also decides whether
     * onBackPressed lets the user leave.
     */
    FullPageBrandedProgress progress;
    CustomFontEditText emailEntry, passwordEntry;
    CallToActionButton signin;
    ImageView close,fingerPrint;
    View error;
    TextView forgotPassword;
    /**
     * startTimeMillis is set when a password sign-in begins and endTimeMillis when any sign-in
     * completes; their difference is logged as the total sign-in time.
     */
    long startTimeMillis, endTimeMillis;
    PelvizoApp pelvizoApp;
    private CustomFontTextView errorMessage;
    ImageView mImgError;
    SharedPreferences sharedPreferences;
    FingerprintManagerCompat fingerprintManager;
    /**
     * Holds the cipher handed back by a successful fingerprint scan, the same one used to decrypt
     * the stored credentials.
     */
    Cipher authenticatedCipher;
    SecurityUtil securityUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        // SecurityUtil, the fingerprint manager and the preferences are created before any view is
        // bound, because onCreate itself may call authenticate, which needs all three.
        securityUtil = new SecurityUtil(this);
        fingerprintManager = FingerprintManagerCompat.from(this);
        sharedPreferences = getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_signin);

        progress = (FullPageBrandedProgress) findViewById(R.id.activity_sign_in_progress);
        progress.setBrand(pelvizoApp.getAppFlavorBrand());
        close = (ImageView) findViewById(R.id.activity_sign_in_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
            }
        });


        emailEntry = (CustomFontEditText) findViewById(R.id.activity_sign_in_email);
        // setFilters replaces the whole filter array, so the length cap is the only filter left on
        // this field.
        emailEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(EMAIL_MAXIMUM_INPUT_LENGTH)});
        emailEntry.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the sign-in button after every edit, so the button tracks both
                // fields live.
                checkSignInEnabled();
            }
        });

        fingerPrint = (ImageView) findViewById(R.id.sign_in_fingerprint_image);
        // The fingerprint icon only appears on devices that report fingerprint hardware; without
        // it, authenticate can only be reached from onCreate.
        fingerPrint.setVisibility(fingerprintManager.isHardwareDetected() ? View.VISIBLE : View.GONE);
        fingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               authenticate();
            }
        });

        passwordEntry = (CustomFontEditText) findViewById(R.id.activity_sign_in_password);
        // Runs before the password field is configured; it drops the hint when touch exploration
        // is on.
        setAccessibility();
        passwordEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_MAXIMUM_INPUT_LENGTH)});
        passwordEntry.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The mask transformation hides the characters even though the input type variation added
        // above is a visible-password one.
        passwordEntry.setTransformationMethod(new PasswordTransformationMethod());
        passwordEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkSignInEnabled();
                // The icon is shown only while the password field is empty, so typing hides it and
                // clearing the field brings it back; filling the field from stored credentials
                // also hides it.
                if(fingerprintManager.isHardwareDetected()){
                    fingerPrint.setVisibility(TextUtils.isEmpty(s)?View.VISIBLE:View.GONE);
                }
            }
        });

        mImgError = (ImageView) findViewById(R.id.img_activity_sign_in_error);
        errorMessage = (CustomFontTextView) findViewById(R.id.activity_sign_in_error_text);
        signin = (CallToActionButton) findViewById(R.id.btn_activity_sign_in);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        // Sets the button's starting state from whatever the fields hold now; with both empty it
        // starts disabled.
        checkSignInEnabled();

        forgotPassword = (TextView) findViewById(R.id.activity_sign_in_forgot_password);

        forgotPassword.setTextColor(
                ContextCompat.getColor(this, BrandUtil.getBrandTextColor(pelvizoApp.getAppFlavorBrand())));

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                SignInActivity.this.overridePendingTransition(R.anim.page_transition_enter_from_right,
                        R.anim.page_transition_exit_to_left);
            }
        });

        // Social options bar
        SocialOptionsBar socialOptionsBar = (SocialOptionsBar) findViewById(R.id.sign_in_social_bar);
        // This activity is passed both as the calling Activity and as the completion action, so a
        // finished social sign-in ends in signInComplete just like a password sign-in.
        socialOptionsBar.setCallback(getCallbackForSocialHandling(progress, this, this));
        //we have persisted credentials so lets authenticate
        if (securityUtil.hasStoredLoginCredentials()) {
            // Opens the fingerprint prompt on arrival whenever credentials are stored, going
            // through the same checks as tapping the icon.
            authenticate();
        }
        // Social Sign On Hide Check
        if (!PelvizoApp.getInstance().isSocialSignOnEnabled()) {
            View socialMedia = findViewById(R.id.sign_in_social_text);
            if (socialMedia != null) {
                // INVISIBLE rather than GONE keeps the space these views take, so the rest of the
                // layout does not shift when social sign-on is off.
                socialMedia.setVisibility(View.INVISIBLE);
            }
            socialMedia = findViewById(R.id.sign_in_social_bar);
            if (socialMedia != null) {
                socialMedia.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Checks run in a fixed order: enrolled fingerprints first (otherwise the setup action sheet
     * opens), then a secure keyguard (otherwise a general error dialog), then stored credentials.
     * If the keyguard service is unavailable, the check is skipped and the flow continues.
     */
    private void authenticate() {
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            showFingerprintRequiredActionSheet();
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager!=null && !keyguardManager.isKeyguardSecure()) {
            showFingerprintGeneralError();
            return;
        }
        if(!securityUtil.hasStoredLoginCredentials()) {
                // With no stored credentials, the banner asks the user to sign in normally first,
                // and the saved flag marks that the setup prompt should be shown later.
                mImgError.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(getString(R.string.fingerprint_sign_in_to_enable));
                sharedPreferences.edit().putBoolean(SHOW_FINGERPRINT_SETUP_PROMPT, true).apply();
            } else {
                // The action string is handed to the dialog fragment, which decides how to use it.
                launchFingerprintDialog("scan_fingerprint_to_auth_login");
        }
    }

    //show the fingerprint dialog
    private void launchFingerprintDialog(String action) {
        // On success, the overlay is shown, the cipher decrypts the stored credentials, the fields
        // are filled, and pingToken runs. A null credentials object, email or password hides the
        // overlay and stops. A failed scan does nothing here and is left to the dialog.
        FingerprintDialogFragment fragment
                = new FingerprintDialogFragment();
        fragment.init(fingerprintManager,
                action,
                new FingerprintDialogFragment.Callback() {
            @Override
            public void success(Cipher cipher) {
                progress.show();
                authenticatedCipher = cipher;
                SecurityUtil.LoginCredentials loginCredentials =securityUtil.getLoginCredentials(cipher);
                if (loginCredentials != null) {
                    final String userName = loginCredentials.email;
                    final String password  = loginCredentials.password;
                    if (userName!=null && password!=null) {
                        // Setting the text fires the field watchers, which enables the sign-in
                        // button and hides the fingerprint icon.
                        emailEntry.setText(userName);
                        passwordEntry.setText(password);
                        //sign in
                        SignInUtil.getInstance().pingToken(userName, password, SignInActivity.this, false,new SignInUtil.SignInCallback() {
                            @Override
                            public void success() {
                                signInComplete();
                            }

                            @Override
                            public void failure(FCAClientException fcaClientException) {
                                progress.hide();
                                signInFailure(fcaClientException);
                            }
                        });
                    } else {
                        progress.hide();
                    }
                } else {
                    progress.hide();
                }
            }
            @Override
            public void failure() {
            }
        },securityUtil, getString(R.string.fingerprint_scan_finger_title));
        // Uses the platform fragment manager, matching the FingerprintDialogFragment type this
        // class creates.
        fragment.show(getFragmentManager(), "fingerprint_dialog_tag");
    }

    private void showFingerprintGeneralError() {
        AlertDialogUtil.showDefaultDialog(this,
                R.string.fingerprint_general_error_title,
                R.string.fingerprint_general_error_body,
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

    private void showFingerprintRequiredActionSheet() {
        Intent setupIntent = new Intent(this, ActionSheetFingerprintActivity.class);
        // SINGLE_TOP makes repeated launches reuse an action sheet that is already on top instead
        // of stacking copies.
        setupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(setupIntent);
    }

    private void showGeneralSocialSignOnError(){
        AlertDialogUtil.showDefaultDialog(this, null,
                getString(R.string.sso_generic_error), "OK", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                null);
    }

    @Override
    public void onBackPressed() {
        // Back only works while the overlay is GONE, so an in-flight sign-in cannot be abandoned
        // by pressing back.
        if (progress.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancels every request queued under this activity's logging tag before the superclass
        // stops, so callbacks should not arrive after the screen is hidden.
        FCAVADBClient.cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    private void checkSignInEnabled() {
        // Both fields must be non-empty; an email of only spaces still counts here, even though
        // signIn trims it before sending.
        if (emailEntry.getText().length() > 0 && passwordEntry.getText().length() > 0) {
            signin.setEnabled(true);
        } else {
            signin.setEnabled(false);
        }
    }

    /**
     * Helper method for adding the test accounts fill button
     */
    private void addTestAccountsButton() {
        // Builds a small red TEST label at the bottom-right of the root layout. Inserting it at
        // child index 2 sets where it falls in the drawing order among the root's children.
        TextView btn = new TextView(SignInActivity.this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.element_spacing_s),
                getResources().getDimensionPixelSize(R.dimen.element_spacing_s));
        btn.setLayoutParams(params);
        btn.setBackground(ContextCompat.getDrawable(this, R.drawable.debug_shape_circle_outline));
        btn.setText("TEST");
        btn.setPadding(8, 5, 8, 5);
        ((RelativeLayout) findViewById(R.id.activity_sign_in_root)).addView(btn, 2);
        btn.setTextColor(ContextCompat.getColor(SignInActivity.this, android.R.color.holo_red_light));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map is looked up for the current environment on every tap, so switching
                // environments changes which accounts are offered.
                final ArrayMap<String, PelvizoUserManager> testUserSignInMap =
                        TestingUtil.getTestUserSignInInfo(pelvizoApp.getEnvironment(), getApplicationContext());
                if (testUserSignInMap.isEmpty()) {
                    Toast.makeText(SignInActivity.this, "There are no pre-fill test accounts for this environment.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog's position i indexes this key array, which maps the chosen row
                    // back to its user's credentials.
                    final String[] entrySet = testUserSignInMap.keySet()
                            .toArray(new String[testUserSignInMap.size()]);
                    AlertDialogUtil.showListDialog(SignInActivity.this,
                            "Select test account to autofill sign in fields",
                            entrySet, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // Filling both fields fires their watchers, so the sign-in
                                    // button becomes enabled without further typing.
                                    emailEntry.setText(testUserSignInMap.get(entrySet[i]).
                                            getVADBOauthCredentials().getUserName());
                                    passwordEntry.setText(testUserSignInMap.get(entrySet[i]).
                                            getVADBOauthCredentials().getPassword());
                                }
                            }, null);
                }
            }
        });
    }

    /**
     * Helper method for setting fields and values on a sign in error
     */
    private void showError(final String message) {
        // The banner is revealed only once the overlay reports it has actually hidden, so the
        // error never appears underneath the progress screen.
        progress.hide(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                mImgError.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(message);
            }
        });
    }

    /**
     * Helper method to begin the sign in flow.
     */
    private void signIn() {
        // The overlay is shown before the terms check, so a declined terms screen has to hide it
        // again.
        startTimeMillis = System.currentTimeMillis();
        mImgError.setVisibility(View.INVISIBLE);
        errorMessage.setVisibility(View.INVISIBLE);
        progress.show();
        // The email is trimmed but the password is not; spaces in a password are treated as part
        // of it.
        final String username = emailEntry.getText().toString().trim();
        final String password = passwordEntry.getText().toString();
        if (needsToCheckTermsAndConditions(SignInActivity.this, username)) {
            TermsAndConditionsActivity.createActivity(SignInActivity.this, false, new TermsAndConditionsActivity.TermsAndConditionsCallback() {
                @Override
                public void termsAccepted() {
                    // Sign-in continues only once the terms are accepted, with the values captured
                    // before the terms screen opened.
                    signInWithUsernameAndPass(username, password);
                }

                @Override
                public void termsDeclined() {
                    progress.hide();
                }
            });
        } else {
            signInWithUsernameAndPass(username, password);
        }
    }

    /**
     * Helper method for authenticating credentials
     */
    private void signInWithUsernameAndPass(final String username, final String password) {
        SignInUtil.getInstance().pingToken(username, password, this, false,new SignInUtil.SignInCallback() {
            @Override
            public void success() {
                // After a successful typed sign-in, the password is kept on the current user
                // object before completion runs.
                pelvizoApp.getCurrentUser().setUserPassword(password);
                signInComplete();
            }

            @Override
            public void failure(FCAClientException fcaClientException) {
                progress.hide();
                signInFailure(fcaClientException);
            }
        });
    }

    /**
     * Hides the keyboard when the user touches outside of the focused edittext.
     *
     * @param ev touch event
     * @return result of the default dispatch
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On touch-down, the raw screen coordinates are compared with the focused EditText's
        // on-screen rectangle. A touch outside it closes the keyboard. The event is still
        // dispatched either way, so the touched view receives it as normal.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final View currentFocus = getCurrentFocus();

            if (currentFocus instanceof EditText) {
                Rect outRect = new Rect();
                currentFocus.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void signInFailure(FCAClientException e) {
        // The exception is logged before any null check, and a null exception shows no message at
        // all.
        stacktrace(e);
        String version = Util.getVersionName();
        if (e != null) {
            // Type 13 shows the invalid username/password message, type 15 shows the
            // account-locked message, and any other type shows the generic error text.
            if (e.getType() == 13) {
                showError(getString(R.string.Login_InvalidUserNameOrPassword_Body));
            } else if (e.getType() == 15) {
                // The customer care number follows the message text after a space.
                showError(getString(R.string.account_locked_msg) + " "
                        + BrandUtil.getCustomerCareBrandNumberUsingBrandCode());
            } else {
                // Covers every error type other than 13 and 15.
                showError(getString(R.string.App_Error_TryingToSaveData_Body));
            }
        }
    }

    /**
     * Helper method to determine whether or not to show T&C to user when signing in.
     *
     * @param activity - running activity
     * @param userId   - unique user id
     * @return true for show or false for not to show
     */
    private static boolean needsToCheckTermsAndConditions(Context activity, String userId) {
        final SecureStore mSecureStore =
                new SecureStore(activity, "showed_tandc_alias");
        final Gson gson = new Gson();
        ArrayList<String> usernamesList = new ArrayList<>();
        try {
            final String usernames = mSecureStore.secureRetrieveKey("iv_tandc_key");
            if (usernames != null) {
                usernamesList = gson.fromJson(usernames, new TypeToken<ArrayList<String>>() {
                }.getType());
            }
        } catch (Exception ex) {
            // The failure is only logged when the application instance exists, and the method
            // still returns a result either way.
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log("SignInActivity", ex.getMessage());
            }
        }
        return !usernamesList.contains(userId);
    }

    @Override
    public void socialSignOnComplete() {
        // Social sign-in finishes through the same path as password sign-in.
        signInComplete();
    }

    /**
     * Finishes the activity after a successful sign in
     */
    public void signInComplete() {
        endTimeMillis = System.currentTimeMillis();
        // For sign-ins that do not pass through signIn, startTimeMillis keeps whatever value it
        // last held, so the logged time is only meaningful for password sign-ins.
        log("Total sign in time " + Long.toString(endTimeMillis - startTimeMillis));
        // The result is set before finish runs, so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        AnalyticsUtil.adobeTrackAction("signIn", "signIn", "stateLoggedIn", null);
        // finish waits for the overlay's hide to complete, keeping the closing transition after
        // the progress screen is gone.
        progress.hide(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                finish();
            }
        });
    }

    /**************************** Social Login Methods ***********************************/
    /**
     * Callback to handle social login
     */
    public static SocialOptionsBar.SocialLoginCallback getCallbackForSocialHandling(final FullPageBrandedProgress progress, final Activity callingActivity, final SocialSignOnCompleteAction completeAction) {
        // The callback captures the given overlay, activity and completion action; every outcome
        // hides the overlay except a successful login, which hands it on to the terms check or
        // socialSignInFlow.
        return new SocialOptionsBar.SocialLoginCallback() {

            @Override
            public void loginWillBegin() {
                progress.show();
            }

            @Override
            public void loginFailed(String reason, int errorCode) {
                progress.hide();
                // Error code 200001 hides the overlay silently; any other code also shows the
                // generic social sign-on error dialog.
                if (errorCode != 200001) {
                    AlertDialogUtil.showDefaultDialog(callingActivity, null,
                            callingActivity.getString(R.string.sso_generic_error), "OK", null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null);
                }
            }

            @Override
            public void loginWasSuccessful(final SocialOptionsUser socialUser) {
                // The terms check is keyed by the social user id rather than an email.
                if (needsToCheckTermsAndConditions(callingActivity, socialUser.getUserId())) {
                    TermsAndConditionsActivity.createActivity(callingActivity, false, new TermsAndConditionsActivity.TermsAndConditionsCallback() {
                        @Override
                        public void termsAccepted() {
                            socialSignInFlow(socialUser, callingActivity, progress, completeAction);
                        }

                        @Override
                        public void termsDeclined() {
                            progress.hide();
                        }
                    });
                } else {
                    socialSignInFlow(socialUser, callingActivity, progress, completeAction);
                }
            }


        };
    }

    private static void socialSignInFlow(SocialOptionsUser socialUser, final Activity callingActivity, FullPageBrandedProgress progress, final SocialSignOnCompleteAction completeAction) {
        // Users without a site UID are sent to account setup, carrying the provider, provider UID,
        // user id and timestamp. First name, last name and email are added only when non-empty. No
        // completion callback runs on this branch.
        if (!socialUser.isSiteUid()) {
            // Go to AccountSetupActivity to set up the account
            Intent setupIntent = new Intent(callingActivity, AccountSetupActivity.class);
            //Gigya
            setupIntent.putExtra("social_provider", socialUser.getProvider());
            setupIntent.putExtra("social_id", socialUser.getProviderUID());
            setupIntent.putExtra("gigya_uid", socialUser.getUserId());
            setupIntent.putExtra("gigya_timestamp", socialUser.getTimestamp());

            //add first name, last name and email for account setup.
            if (!socialUser.getFirstName().isEmpty()) {
                setupIntent.putExtra("first_name", socialUser.getFirstName());
            }
            if (!socialUser.getLastName().isEmpty()) {
                setupIntent.putExtra("last_name", socialUser.getLastName());
            }
            if (!socialUser.getEmail().isEmpty()) {
                setupIntent.putExtra("email", socialUser.getEmail());
            }
            // The overlay is hidden before the setup screen opens, so it is not left showing on
            // return.
            progress.hide();
            callingActivity.startActivity(setupIntent);
        } else {
            PelvizoApp.getInstance();
            // Users with a site UID sign in directly. Success hides the overlay and then calls the
            // completion action; failure shows the generic social error dialog.
            SignInUtil.getInstance().socialSignIn(callingActivity, socialUser.getUserId(), socialUser.getProvider(),
                    new SignInUtil.SignInCallback() {
                        @Override
                        public void success() {
                            progress.hide();
                            completeAction.socialSignOnComplete();
                        }

                        @Override
                        public void failure(FCAClientException fcaClientException) {
                            progress.hide();
                            // General error
                            AlertDialogUtil.showDefaultDialog(callingActivity, null,
                                    callingActivity.getString(R.string.sso_generic_error), "OK", null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                        }
                    });
        }
    }


    /******************************* Helper Accessibility Methods ***************************/
    private void setAccessibility() {
        // With touch exploration on, the password field's hint is removed.
        if(isExploreByTouchEnabled()) {
            passwordEntry.setHint(null);
        }
    }

    public boolean isExploreByTouchEnabled() {
        // Returns true only when accessibility is enabled and touch exploration is on as well.
        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        return am.isEnabled() && am.isTouchExplorationEnabled();
    }
}
