/*
 * Runs the forgot-password flow. A home fragment collects and checks an email address and sends a
 * reset request through FCAVADBClient. On success, the activity replaces the home fragment with a
 * ConfirmationFragment that carries that email. The fragment reaches the activity through the
 * reference it casts in onAttach, and it drives the toolbar and full-page progress through
 * pelvizoFragmentCallback. Both goBack and the toolbar back button finish with the same
 * left-to-right transition. A touch outside the focused text field hides the soft keyboard.
 */
package com.pelvizo.companion.startup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class ForgotPasswordActivity extends ToolbarFragmentActivity {

    /**
     * A LengthFilter in onViewCreated uses this value to cap the typed email at 150 characters.
     */
    public static final int EMAIL_MAXIMUM_INPUT_LENGTH = 150;
    public static final String TAG_FRAGMENT_HOME = "passwordactivity_fragment_tag_home";
    public static final String TAG_FRAGMENT_CONFIRMATION = "passwordactivity_fragment_tag_confirmation";

    PelvizoApp pelvizoApp;
    FragmentManager fragmentManager;

    @Override
    public void goBack() {
        finish();
        overridePendingTransition(R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        fragmentManager = getSupportFragmentManager();

        // Adds the home fragment only on first creation. After recreation the FragmentManager
        // restores it under TAG_FRAGMENT_HOME, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.activity_toolbar_fragment_fragment_container, new ForgotPasswordFragmentHome(), TAG_FRAGMENT_HOME)
                    .commit();
        }
    }

    public static class ForgotPasswordFragmentHome extends PelvizoFragment {

        // Server error codes
        final static String SERVER_ERRORCODE_EMAIL_NOT_FOUND = "9";

        PelvizoApp pelvizoApp;

        ForgotPasswordActivity forgotPasswordActivity;
        CustomFontTextView error;
        CustomFontEditText emailEntry;

        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }

        /**
         * Any other host fails the cast, and the error is rethrown at attach time rather than at
         * the first use of forgotPasswordActivity.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                forgotPasswordActivity = (ForgotPasswordActivity)context;
            } catch (ClassCastException e) {
                throw new RuntimeException("Must be hosted by ForgotPasswordActivity", e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            return inflater.inflate(R.layout.fragment_forgotpassword, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pelvizoApp = PelvizoApp.getInstance();

            pelvizoFragmentCallback.setToolbarTitle(
                    getString(R.string.Login_ForgotPassword_Header_Title),
                    getString(R.string.Login_ForgotPassword_Header_Title_Heading),
                    true
            );
            // This back listener does the same as the activity's goBack: it finishes with the
            // left-to-right transition.
            pelvizoFragmentCallback.showToolbarBackButton(
                    true,
                    getString(R.string.back),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            forgotPasswordActivity.finish();
                            forgotPasswordActivity.overridePendingTransition(R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
                        }
                    }
            );
            emailEntry = (CustomFontEditText)view.findViewById(R.id.fragment_forgotpassword_edittext);
            emailEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(EMAIL_MAXIMUM_INPUT_LENGTH)});
            // The email variation shows a keyboard laid out for addresses, while the input class
            // stays plain text.
            emailEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            error = (CustomFontTextView)view.findViewById(R.id.fragment_forgotpassword_error);
            // The error starts INVISIBLE so it keeps its space in the layout. It is shown only
            // when validation or the request fails.
            error.setVisibility(View.INVISIBLE);
            CallToActionButton btn = view.findViewById(R.id.fragment_forgotpassword_button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validate email form
                    String email = emailEntry.getText().toString().trim();
                    // The whole trimmed string must match Patterns.EMAIL_ADDRESS. Otherwise no
                    // request is sent and the register error text is shown.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        error.setVisibility(View.VISIBLE);
                        error.setText(R.string.Login_Register_Error);
                        Util.getVersionName();
                    } else {
                        // Track forgot password action
                        AnalyticsUtil.adobeTrackAction(
                                "forgotPassword", "forgotPassword",
                                "default", null
                        );

                        error.setVisibility(View.INVISIBLE);
                        requestPasswordReset(email);
                    }
                }
            });
        }

        private void requestPasswordReset(final String email) {
            // This is true only when a current user exists and has social state. A null user gives
            // false instead of a NullPointerException.
            boolean isADARegistered = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            // The request is tagged with getLoggingTag(), the same tag onStop passes to
            // cancelAllRequests.
            FCAVADBClient.requestResetPassword(
                    pelvizoApp.getFCAEnvironment(),
                    pelvizoApp.getAppFlavorBrand(),
                    getActivity(),
                    getLoggingTag(),
                    email,
                    isADARegistered,
                    SignInUtil.getEncodedGigyaToken(),
                    SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                        @Override
                        public void start() {
                            pelvizoFragmentCallback.showFullPageProgress();
                        }

                        @Override
                        public void success(VADBUpdateResponse vadbUpdateResponse) {
                            // The confirmation page opens only after the progress overlay reports
                            // that it has hidden, so the two never appear together.
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    forgotPasswordActivity.showConfirmationPage(email);
                                }
                            });
                        }

                        @Override
                        public void failure(FCAClientException fcaClientException) {
                            // On any failure the request is rejected with the same message, shown
                            // after the overlay hides; the exception is not inspected.
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    error.setVisibility(View.VISIBLE);
                                    error.setText(R.string.Login_InvalidUserNameOrPassword_Body);
                                    Util.getVersionName();
                                }
                            });
                        }

                        @Override
                        public void complete() {}
                    }
            );
        }

        @Override
        public void onStop() {
            // Cancels requests made under this fragment's logging tag before the fragment stops.
            FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
            super.onStop();
        }

    }

    /**
     * Called from the success callback with the email that was sent. TYPE_PASSWORD tells
     * ConfirmationFragment which confirmation to show. The replace removes the home fragment, and
     * the transaction is not added to the back stack.
     */
    public void showConfirmationPage(String email) {
        Bundle args = new Bundle();
        args.putInt(ConfirmationFragment.ARG_TYPE, ConfirmationFragment.TYPE_PASSWORD);
        args.putString("confirmationfragment_arg_email", email);
        Fragment fragment = new ConfirmationFragment();
        fragment.setArguments(args);
        // commitAllowingStateLoss does not throw if the callback arrives after the activity saved
        // its state; the change may then be lost on restore.
        fragmentManager.beginTransaction()
                .replace(R.id.activity_toolbar_fragment_fragment_container, fragment, TAG_FRAGMENT_CONFIRMATION)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so the test runs once per gesture.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if(v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // The touch's raw coordinates are tested against the focused field's global
                // visible rect; a touch outside it hides the keyboard.
                if(!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the touch still reaches its target, such as another
        // field or a button.
        return super.dispatchTouchEvent(ev);
    }

}
