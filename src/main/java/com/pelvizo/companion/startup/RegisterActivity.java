/*
 * Runs the email registration flow inside one activity that swaps fragments in a single toolbar
 * container. The activity starts with the email entry fragment. That fragment validates the
 * address locally, sends a registration request and, after the progress overlay hides, asks the
 * activity to replace it with a confirmation fragment carrying the email. Server failures map to
 * inline error messages, and one error code is retried several times first. The activity also
 * hides the soft keyboard when a touch lands outside the focused text field, and a social sign-on
 * bar offers a direct path into the app.
 */
package com.pelvizo.companion.startup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.registeruser.RegisterUserStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.startup.social.SocialSignOnCompleteAction;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

/**
 * Hosting activity that manages 2 fragments (Registration fragment, Confirmation fragment) in
 * the register flow
 */
public class RegisterActivity extends ToolbarFragmentActivity {

    /**
     * Tags given to the fragments when they are added to or replace content in the container, so
     * they can be found again by tag.
     */
    public static final String TAG_FRAGMENT_HOME = "registeractivity_fragment_tag_home";
    public static final String TAG_FRAGMENT_CONFIRMATION = "registeractivity_fragment_tag_confirmation";

    /**
     * Longest email the entry field accepts; a LengthFilter cuts typed or pasted input at 150
     * characters.
     */
    public static final int EMAIL_MAXIMUM_INPUT_LENGTH = 150;

    PelvizoApp pelvizoApp;
    FragmentManager fragmentManager;

    /**
     * Declare how to handle when the back button is pressed in the toolbar.
     */
    @Override
    public void goBack() {
        // Closing the activity ends the whole flow rather than stepping back between fragments,
        // since no transaction here is added to the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        fragmentManager = getSupportFragmentManager();

        // Add initial fragment; on recreation the restored fragment is kept
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.activity_toolbar_fragment_fragment_container,
                            new RegisterFragmentHome(), TAG_FRAGMENT_HOME)
                    .commit();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If touch outside current edit text, dismiss keyboard
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm
                            = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touched view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Called from the registration success callback once the progress overlay has hidden; it swaps
     * the entry fragment for the confirmation fragment and passes along the email.
     */
    public void showConfirmationPage(String email) {
        // Prefill in the arguments to display in the confirmation fragment
        Fragment fragment = new ConfirmationFragment();
        Bundle b = new Bundle();
        // These are the arguments the confirmation fragment reads; the email key string must
        // match ConfirmationFragment.ARG_EMAIL.
        b.putInt(ConfirmationFragment.ARG_TYPE, ConfirmationFragment.TYPE_REGISTER);
        b.putString("confirmationfragment_arg_email", email);
        fragment.setArguments(b);

        // Replaces the entry fragment without a back stack entry. commitAllowingStateLoss avoids
        // the exception a plain commit throws if the activity has already saved its state, which
        // this asynchronous callback may hit; the replacement can then be lost if the activity is
        // recreated.
        fragmentManager.beginTransaction()
                .replace(R.id.activity_toolbar_fragment_fragment_container, fragment,
                        TAG_FRAGMENT_CONFIRMATION)
                .commitAllowingStateLoss();
    }

    /**
     * Email entry screen: shows the form, validates the address, sends the registration request
     * and reports failures inline.
     */
    public static class RegisterFragmentHome extends PelvizoFragment {

        /**
         * Server error codes compared as strings with the exception's API error code. The
         * email-in-use code gets its own message, and the search error code triggers retries.
         */
        static final String SERVER_ERRORCODE_EMAIL_IN_USE = "155";
        static final String SERVER_ERRORCODE_INVALID_EMAIL = "10";
        static final String SERVER_ERRORCODE_LDAP_ERROR_SEARCHING_EMAIL = "58";

        RegisterActivity registerActivity;

        PelvizoApp pelvizoApp;

        CustomFontEditText emailEntry;
        CustomFontTextView error;
        /**
         * Counts retries for the search error code and goes back to zero once the limit is
         * reached.
         */
        int retryCount;

        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                // Fails at attach time under any other host, since the back button and the
                // confirmation step call RegisterActivity methods directly.
                registerActivity = (RegisterActivity) context;
            } catch (ClassCastException e) {
                throw new RuntimeException("Must be hosted by RegisterActivity", e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater,  ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_register,
                    container, false);
        }

        @Override
        public void onViewCreated(View view,  Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pelvizoApp = PelvizoApp.getInstance();

            // Sets the title and heading, plus a back button that finishes the activity with the
            // reverse slide, mirroring the enter-from-right transition used to open it.
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.Login_Register_Title),
                    getString(R.string.Login_Register_Title_Heading), true);
            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registerActivity.finish();
                            registerActivity.overridePendingTransition(
                                    R.anim.page_transition_enter_from_left,
                                    R.anim.page_transition_exit_to_right);
                        }
                    });



            // Extract views
            emailEntry = (CustomFontEditText)view.findViewById(
                    R.id.fragment_register_edittext);
            emailEntry.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                    EMAIL_MAXIMUM_INPUT_LENGTH) });
            // Combines the text class with the email variation so the keyboard offers
            // email-friendly keys.
            emailEntry.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            error = (CustomFontTextView)view.findViewById(R.id.fragment_register_error);
            error.setVisibility(View.GONE);
            CallToActionButton button = (CallToActionButton)view.findViewById(
                    R.id.fragment_register_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding whitespace is trimmed before validation. An empty or malformed
                    // address fails the pattern, shows the inline error and sends nothing; a valid
                    // one hides any earlier error before the request.
                    String email = emailEntry.getText().toString().trim();
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        error.setVisibility(View.VISIBLE);
                        error.setText(R.string.Login_Register_Error);
                    } else {
                        error.setVisibility(View.GONE);
                        requestRegister(email);
                    }
                }
            });

            // Setup social bar
            SocialOptionsBar socialOptionsBar = (SocialOptionsBar) view.findViewById(
                    R.id.register_social_bar);
            // Social sign-on reuses the sign-in screen's handler with the shared progress view; on
            // completion the user enters the app directly, skipping the confirmation page.
            socialOptionsBar.setCallback(
                    SignInActivity.getCallbackForSocialHandling(pelvizoFragmentCallback.getProgressView(),
                            getActivity(), new SocialSignOnCompleteAction() {
                                @Override
                                public void socialSignOnComplete() {
                                    // Social sign on done, enter the app
                                    NavigationUtil.handleAppEntry(getActivity());
                                }
                            }));

            // Hide social bar views if social sign on not enabled
            if (!pelvizoApp.isSocialSignOnEnabled()) {
                // INVISIBLE rather than GONE keeps the space these views take in the layout; the
                // null checks allow layouts without them.
                View signInSocialText = view.findViewById(R.id.sign_in_social_text);
                if (signInSocialText != null) {
                    signInSocialText.setVisibility(View.INVISIBLE);
                }
                View registerSocialBar = view.findViewById(R.id.register_social_bar);
                if (registerSocialBar != null) {
                    registerSocialBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void requestRegister(final String email) {
            // Sends the registration request tagged with this fragment's logging tag, the same tag
            // onStop uses when cancelling. Progress is shown when the request starts, and both
            // success and failure act only once the overlay reports it has hidden, so the
            // confirmation page or the error text appears after the overlay is gone.
            FCAVADBClient.doRegisterUser(pelvizoApp.getFCAEnvironment(), getActivity(),
                    getLoggingTag(),
                    email,
                    pelvizoApp.getAppFlavorBrand(),
                    false,
                    SignInUtil.getEncodedGigyaToken(),
                    SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<RegisterUserStatusData, FCAClientException>() {
                        @Override
                        public void start() {
                            // Show full page progress during request
                            pelvizoFragmentCallback.showFullPageProgress();
                        }

                        @Override
                        public void success(RegisterUserStatusData result) {
                            // Adobe tracking
                            AnalyticsUtil.adobeTrackAction("registration",
                                    "registration",
                                    "default",
                                    null);

                            // Hide loading progress bar
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    registerActivity.showConfirmationPage(email);
                                }
                            });
                        }

                        @Override
                        public void failure(final FCAClientException apiError) {
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    // A missing or empty error code, and any code other than the
                                    // two handled, shows the general error.
                                    if (!TextUtils.isEmpty(apiError.getApiErrorCode())) {
                                        if (apiError.getApiErrorCode().equals(SERVER_ERRORCODE_LDAP_ERROR_SEARCHING_EMAIL)) {
                                            // Retry a few times before showing an error
                                            if (retryCount < 5) {
                                                retryCount++;
                                                requestRegister(email);
                                                return;
                                            } else {
                                                retryCount = 0;
                                                error.setText(R.string.Login_Register_ServerError_General_Body);
                                            }
                                        } else if (apiError.getApiErrorCode().equals(SERVER_ERRORCODE_EMAIL_IN_USE)) {
                                            error.setText(R.string.Login_Register_ServerError_Email_Body);
                                        } else {
                                            error.setText(R.string.Login_Register_ServerError_General_Body);
                                        }
                                    } else {
                                        error.setText(R.string.Login_Register_ServerError_General_Body);
                                    }

                                    // Reached for every failure except a retry, so whichever
                                    // message was chosen becomes visible.
                                    error.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void complete() {
                            // Do nothing
                        }
                    });
        }

        @Override
        public void onStop() {
            // Cancels using the same logging tag the request was sent with, before super.onStop
            // runs.
            FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
            super.onStop();
        }
    }
}
