/*
 * Presents an action sheet that cannot be dragged, scrolled or backed out of, and asks the current
 * user to sign in again or else signs them out to the landing screen. onCreate picks the flow. A
 * social provider in the intent gives a social login bar limited to that provider; otherwise the
 * sheet offers a password field plus an optional fingerprint shortcut. The fingerprint path
 * decrypts stored credentials and feeds them into the same signIn as the password path. Success
 * paths clear the static showingActionSheet flag and dismiss the sheet. Most failure paths go
 * through signOut, which also clears the flag before leaving.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.obdaren.fcaclient.exception.FCAClientException;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.SocialOptionsUser;
import com.pelvizo.companion.startup.fingerprint.FingerprintDialogFragment;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;

import javax.crypto.Cipher;

public class ActionSheetSignBackIn extends ActionSheetDialogActivity {

    public static final String SOCIAL_PROVIDER_KEY = "social_provider_for_login";

    /**
     * Shared by every caller in the process. It is set when a sheet is launched and cleared only
     * in the success handlers and in signOut. While it is true, showSignBackInActionSheet does
     * nothing.
     */
    private static boolean showingActionSheet = false;

    /**
     * Show an ActionSheetSignBackIn dialog on top of current activity
     *
     * @param activity The activity to show from
     */
    public static void showSignBackInActionSheet(Activity activity, Integer socialProvider) {
        if (!showingActionSheet) {
            showingActionSheet = true;
            Intent intent = new Intent(activity, ActionSheetSignBackIn.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // prevent the same activity from being launched several times
            // Without this extra, the sheet opens in the password and fingerprint flow.
            if (socialProvider != null) {
                intent.putExtra(SOCIAL_PROVIDER_KEY, socialProvider);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public int getContentLayout() {
        // The social layout is used whenever the current user has social state, whatever the
        // intent says. The setUp methods look up views in whichever layout this returns; the
        // sign-in button, sign-out button and root layout are null-checked there because they may
        // be absent.
        int layout = R.layout.action_sheet_sign_back_in;
        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (currentUser != null &&
                currentUser.hasSocialState()) {
            layout = R.layout.action_sheet_social_sign_back_in;
        }

        return layout;
    }


    /**
     * These views and helpers are assigned only in setUpPelvizoUser and stay null in the social
     * flow. authenticate reads them, and it is reached only from the fingerprint click listener
     * set up in that same method.
     */
    View error;
    ImageView fingerPrint;
    private CustomFontTextView errorMessage;
    FingerprintManagerCompat fingerprintManager;
    SecurityUtil securityUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionSheetDialog actionSheetDialog = getActionSheet();

        Integer socialProvider = null;
        if (getIntent().getExtras() != null) {
            // Bundle.getInt returns 0 for a missing key. So whenever the intent carries any
            // extras, socialProvider is non-null, and its value is 0 unless the key was set.
            socialProvider = getIntent().getExtras().getInt(SOCIAL_PROVIDER_KEY);
        }

        // Force to request focus on the root view to prevent the keyboard from popping up if the login fields take focus
        actionSheetDialog.getRootView().requestFocus();

        // Together with the empty onBackPressed, these settings leave sign-in or sign-out as the
        // only ways out of the sheet.
        actionSheetDialog.showCloseButton(false);
        actionSheetDialog.showDimple(false);
        actionSheetDialog.setHasGestureDetection(false); // make sure user cannot drag up or down to close, or up to expand
        actionSheetDialog.setScrollingEnabled(false);

        if (socialProvider == null) {
            setUpPelvizoUser(actionSheetDialog);
        } else {
            setUpSocialUser(actionSheetDialog, socialProvider);
        }

        // Both flows share this handler. Tapping sign out ends the session immediately, with no
        // confirmation.
        CallToActionButton signOutButton = (CallToActionButton) findViewById(R.id.session_expired_sign_out_button);
        if (signOutButton != null) {
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut(actionSheetDialog);
                }
            });
        }

    }

    /**
     * Shows only the provider passed in, then checks that the account the user logs in with is the
     * same one already stored as current.
     */
    private void setUpSocialUser(final ActionSheetDialog actionSheetDialog, Integer socialProvider) {
        final UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        SocialOptionsBar socialOptionsBar = (SocialOptionsBar) findViewById(R.id.sign_back_in_social_options);

        ArrayList<Integer> socialProviders = new ArrayList<>();
        socialProviders.add(socialProvider);
        socialOptionsBar.showProviders(socialProviders);
        socialOptionsBar.setCallback(new SocialOptionsBar.SocialLoginCallback() {
            @Override
            public void loginWillBegin() {
                // The progress overlay is shown before login starts. Each outcome below hides it
                // before dismissing the sheet or signing out.
                getFullPageProgress().show();
            }

            @Override
            public void loginFailed(String message, int errorCode) {
                getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        signOut(actionSheetDialog);
                    }
                });
            }

            @Override
            public void loginWasSuccessful(final SocialOptionsUser user) {
                String signedInUserId = user.getUserId();
                String oldUserId = currentUser.getUserId();
                // Logging in as a different account than the current one signs out instead of
                // switching users.
                if (!signedInUserId.equals(oldUserId)) {
                    signOut(actionSheetDialog);
                }
                else {
                    // The IDs match at this point, so this is the same value as signedInUserId.
                    final String userId = currentUser.getUserId();
                    SignInUtil.getInstance().socialSignIn(ActionSheetSignBackIn.this, userId, user.getProvider(), new SignInUtil.SignInCallback() {
                        @Override
                        public void success() {
                            getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    // The flag is cleared before dismissing so that a later call
                                    // can show the sheet again.
                                    showingActionSheet = false;
                                    actionSheetDialog.dismiss();
                                }
                            });
                        }

                        @Override
                        public void failure(FCAClientException e) {
                            getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    signOut(actionSheetDialog);
                                }
                            });

                        }
                    });

                }
            }
        });
    }

    private void setUpPelvizoUser(final ActionSheetDialog actionSheetDialog) {
        securityUtil = new SecurityUtil(this);
        fingerprintManager = FingerprintManagerCompat.from(this);
        error = findViewById(R.id.activity_sign_in_error);
        errorMessage = (CustomFontTextView) findViewById(R.id.activity_sign_in_error_text);
        fingerPrint = (ImageView) findViewById(R.id.sign_in_fingerprint_image);
        // The icon appears only when fingerprint hardware exists and credentials are stored.
        // Enrollment and a secure lock screen are checked later, on tap, in authenticate.
        fingerPrint.setVisibility(fingerprintManager.isHardwareDetected() &&
                securityUtil.hasStoredLoginCredentials() ? View.VISIBLE : View.GONE);
        fingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authenticate(actionSheetDialog);
            }
        });

        final CustomFontEditText passwordField = (CustomFontEditText) findViewById(R.id.session_expired_password_field);
        // Uses the same maximum password length as SignInActivity.
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(SignInActivity.PASSWORD_MAXIMUM_INPUT_LENGTH)});
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.sign_back_in_root_layout);
        if (mainLayout != null) {
            // Tapping empty space in the sheet clears the current focus and hides the keyboard.
            // Nothing happens when no view has focus.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().clearFocus();
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(ActionSheetSignBackIn.this);
                    }
                }
            });
        }

        CallToActionButton signInButton = (CallToActionButton) findViewById(R.id.session_expired_sign_in_button);

        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email comes from the current user, so the user types only the password.
                    String email = PelvizoApp.getInstance().getCurrentUser().getUserEmail();
                    String password = passwordField.getText().toString();
                    signIn(email, password, actionSheetDialog);
                }
            });
        }
    }

    /**
     * Shows the progress overlay, then calls pingToken with the given credentials and false as the
     * flag. The callback either dismisses the sheet or signs out.
     */
    private void signIn(String userName, String password, final ActionSheetDialog actionSheetDialog) {
        getFullPageProgress().show();
        final PelvizoUserManager currentUser = (PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser();
        SignInUtil.getInstance().pingToken(userName, password, this, false, new SignInUtil.SignInCallback() {
            @Override
            public void success() {
                getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        showingActionSheet = false;
                        actionSheetDialog.dismiss();
                    }
                });
            }

            @Override
            public void failure(FCAClientException e) {
                // Any failure, including a wrong password, ends in signOut; the user does not get
                // another attempt.
                signOut(actionSheetDialog);
            }
        });
    }

    /**
     * The order matters: the flag is cleared first, then the sheet is dismissed, and only then
     * does the app navigate to the landing screen.
     */
    private void signOut(final ActionSheetDialog actionSheetDialog) {
        showingActionSheet = false;
        actionSheetDialog.dismiss();

        NavigationUtil.signOutToLanding(this);
    }

    @Override
    public void onBackPressed() {
        // Do not navigate back from this view
    }

    /**
     * Opens the scan dialog only when fingerprints are enrolled, credentials are stored, and the
     * lock screen is secure. A null KeyguardManager counts as secure here. Otherwise the error
     * view is shown with the fingerprint_sign_in_to_enable text.
     */
    private void authenticate(final ActionSheetDialog actionSheetDialog) {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (fingerprintManager.hasEnrolledFingerprints() && securityUtil.hasStoredLoginCredentials() &&
                (keyguardManager == null || keyguardManager.isKeyguardSecure())) {
            error.setVisibility(View.GONE);
            launchFingerprintDialog("scan_fingerprint_to_auth_login", actionSheetDialog);
        }
        else {
            error.setVisibility(View.VISIBLE);
            errorMessage.setText(getString(R.string.fingerprint_sign_in_to_enable));
        }
    }

    private void launchFingerprintDialog(String key, final ActionSheetDialog actionSheetDialog) {
        // The dialog gets the fingerprint manager, the key name and the security helper, and is
        // shown through the platform fragment manager rather than the support one.
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.init(fingerprintManager, key, new FingerprintDialogFragment.Callback() {
            @Override
            public void success(Cipher cipher) {

                // The cipher unlocked by the scan decrypts the stored credentials. If the result
                // is null, the progress overlay is hidden and the user is signed out.
                final SecurityUtil.LoginCredentials loginCredentials = securityUtil.getLoginCredentials(cipher);
                if (loginCredentials != null) {
                    signIn(loginCredentials.email, loginCredentials.password, getActionSheet());
                }
                else {
                    getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            signOut(actionSheetDialog);
                        }
                    });
                }
            }

            @Override
            public void failure() {

            }
        }, securityUtil, getString(R.string.fingerprint_scan_finger_title));

        fragment.show(getFragmentManager(), "fingerprint_dialog_tag");
    }

}
