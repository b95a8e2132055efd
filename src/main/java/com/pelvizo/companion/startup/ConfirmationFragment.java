/*
 * Confirmation screen for either registration or password recovery, chosen by the type argument,
 * that displays the email argument. onCreate reads the arguments: the email is required, and the
 * type defaults to register. onViewCreated sets up the toolbar through pelvizoFragmentCallback,
 * fills in the email and body text, and wires the close icon and the button to goBack. For the
 * register type only, part of the disclaimer becomes a bold, underlined link. The link goes back
 * first and then opens ForgotPasswordActivity.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class ConfirmationFragment extends PelvizoFragment {

    /**
     * Only TYPE_REGISTER is checked directly. Any other value gets the forgot-password body text
     * and a hidden disclaimer.
     */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_PASSWORD = 2;

    /**
     * Argument keys read in onCreate. ARG_EMAIL is required, and ARG_TYPE is optional.
     */
    public static final String ARG_EMAIL = "confirmationfragment_arg_email";
    public static final String ARG_TYPE = "confirmationfragment_arg_type";

    String email;
    int type;
    private CustomFontTextView mTxvConfirmationDisclaimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or a missing email key throws when the fragment is created. A key that
        // is present but mapped to null is accepted.
        if (getArguments() != null && getArguments().containsKey(ARG_EMAIL)) {
            this.email = getArguments().getString(ARG_EMAIL);
        } else {
            throw new RuntimeException("Must provide email argument!");
        }
        if (getArguments() != null && getArguments().containsKey(ARG_TYPE)) {
            this.type = getArguments().getInt(ARG_TYPE);
        } else {
            // When no type is given, the screen behaves as a registration confirmation.
            this.type = TYPE_REGISTER;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_forgotpassword_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host callback sets a title with a heading, hides the back button, and shows a close
        // icon whose tap calls goBack.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.Login_Register_Confirmation_Header_Title),
                getString(R.string.Login_Register_Confirmation_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_close),
                ContextCompat.getDrawable(getActivity(), R.drawable.icon_close_white), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pelvizoFragmentCallback.goBack();
                    }
                });

        CustomFontTextView confirmationEmail = (CustomFontTextView) view.findViewById(R.id.fragment_confirmation_email);
        // The email view is null-checked, so a layout without it still works.
        if (confirmationEmail != null) {
            confirmationEmail.setText(email);
        }

        // Handle the disclaimer text view
        mTxvConfirmationDisclaimer =
                (CustomFontTextView) view.findViewById(R.id.fragment_confirmation_disclaimer);
        // Must run after mTxvConfirmationDisclaimer is looked up, because handleRegisterDisclaimer
        // uses it without a null check.
        handleRegisterDisclaimer();

        CustomFontTextView typeText = (CustomFontTextView) view.findViewById(R.id.fragment_confirmation_type_text);
        if (typeText != null) {
            if (type == TYPE_REGISTER) {
                typeText.setText(R.string.Login_Register_Confirmation_Body2);
            } else {
                typeText.setText(R.string.Login_ForgotPassword_Confirmation_Body2);
            }

        }

        // The close icon and this button both just call goBack.
        CallToActionButton button = (CallToActionButton) view.findViewById(R.id.fragment_confirmation_button);
        if (button != null) {
            button.setPageName(getString(R.string.Login_Register_Confirmation_Header_Title));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pelvizoFragmentCallback.goBack();
                }
            });
        }
    }

    /* Handle the Register disclaimer text to be clickable and to redirect
     * Password recovery process*/
    private void handleRegisterDisclaimer() {
        if (type == ConfirmationFragment.TYPE_REGISTER) {
            mTxvConfirmationDisclaimer.setVisibility(View.VISIBLE);
            final SpannableString registerDisclaimerSpannableText =
                    new SpannableString(this.getString(R.string.registeration_disclaimer));
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            ClickableSpan forgotPasswordSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // The activity and page name are captured before goBack. That way the delayed
                    // runnable does not depend on this fragment still being attached.
                    final Activity activity = getActivity();
                    final String pageName = getString(R.string.Login_Register_Confirmation_Header_Title);
                    pelvizoFragmentCallback.goBack();
                    // Posting with a 10 ms delay runs the tracking and the launch after goBack has
                    // returned and after messages already queued on this thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "setting a new password", pageName);
                            Intent intent = new Intent(activity, ForgotPasswordActivity.class);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                        }
                    }, 10);
                }

                // from the ClickableSpan class
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link is drawn underlined in black instead of in the default link colour.
                    ds.setUnderlineText(true);
                    ds.setColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            };
            // Characters 86 to 108 of registeration_disclaimer are fixed offsets, not found by
            // searching the text. If the string or a translation changes, these must move with it.
            // setSpan throws when the string is shorter than 108 characters.
            registerDisclaimerSpannableText.setSpan(forgotPasswordSpan, 86, 108, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            registerDisclaimerSpannableText.setSpan(boldSpan, 86, 108, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            mTxvConfirmationDisclaimer.setText(registerDisclaimerSpannableText);
            // Without LinkMovementMethod, the TextView never passes taps to the ClickableSpan.
            mTxvConfirmationDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // For the password type the disclaimer is hidden and no spans are built.
            mTxvConfirmationDisclaimer.setVisibility(View.GONE);
        }

    }
}
