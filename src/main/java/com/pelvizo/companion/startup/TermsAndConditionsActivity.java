/*
 * Shows the terms screen, where a tap on the row toggles acceptance and the button continues only
 * once the terms are accepted. createActivity stores the caller's callback in a static field
 * before starting the screen, so that call must come first and each call replaces the previous
 * callback. Accepting in guest mode makes the guest user current and logs analytics before
 * termsAccepted runs and the screen finishes; the toolbar back button finishes and reports
 * termsDeclined.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class TermsAndConditionsActivity extends DebugLoggingActivity {

    public static final String ARG_STARTED_BY_CONDITION = "activity_tandc_arg_started_by";

    public static final int STARTED_BY_GUEST = 1;
    public static final int STARTED_BY_USER = 2;

    public static final String SHOWED_ALIAS = "showed_tandc_alias";
    public static final String IV_TANDC = "iv_tandc_key";

    public interface TermsAndConditionsCallback {
        void termsAccepted();

        void termsDeclined();
    }

    /**
     * Static so the new activity instance can reach the caller's object without passing it in the
     * intent; it may be null, and every use checks that.
     */
    private static TermsAndConditionsCallback callback;

    boolean guestMode;
    boolean termsAccepted;

    PelvizoApp pelvizoApp;

    public static void createActivity(Activity activity, boolean guestMode, TermsAndConditionsCallback callback) {
        TermsAndConditionsActivity.callback = callback;
        Intent intent = new Intent(activity, TermsAndConditionsActivity.class);
        // Only guest mode adds the extra; leaving it out is read as user mode in onCreate.
        if (guestMode) {
            intent.putExtra(TermsAndConditionsActivity.ARG_STARTED_BY_CONDITION, TermsAndConditionsActivity.STARTED_BY_GUEST);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or extra means user mode; with the extra, only value 1 means guest, so
        // 2 or any unknown value gives false.
        if (getIntent() != null && getIntent().hasExtra(ARG_STARTED_BY_CONDITION)) {
            guestMode = getIntent().getIntExtra(ARG_STARTED_BY_CONDITION, TermsAndConditionsActivity.STARTED_BY_USER) == TermsAndConditionsActivity.STARTED_BY_GUEST;
        } else {
            guestMode = false;
        }

        pelvizoApp = PelvizoApp.getInstance();

        setContentView(R.layout.activity_termsandconditions);

        ((CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title)).setText(getString(R.string.Login_TermsAndConditions_Header_Title));
        ((CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title)).setContentDescription(getString(R.string.Login_TermsAndConditions_Header_Title_heading));

        final ImageView backButton = (ImageView) findViewById(R.id.pelvizo_toolbar_left_button_icon);
        backButton.setContentDescription(getString(R.string.back));
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_sub_back));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes with the reverse slide of the entry transition, then reports
                // termsDeclined.
                finish();
                overridePendingTransition(R.anim.page_transition_enter_from_left, R.anim.page_transition_exit_to_right);
                if (callback != null) {
                    callback.termsDeclined();
                }
            }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_activity_tandc);
        final ImageView imgCheckBox = (ImageView) findViewById(R.id.img_activity_tandc_checkbox);
        // The row and button are wired only if present in the layout; without the button the terms
        // cannot be accepted from this screen.
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles acceptance: the first tap shows the check icon and sets
                    // termsAccepted, the next clears both the icon and the flag.
                    if (termsAccepted) {
                        imgCheckBox.setImageDrawable(null);
                        termsAccepted = false;
                    } else {
                        imgCheckBox.setImageDrawable(ContextCompat.getDrawable(TermsAndConditionsActivity.this, R.drawable.icon_check_small));
                        termsAccepted = true;
                    }
                }
            });
        }

        CallToActionButton button = (CallToActionButton) findViewById(R.id.activity_tandc_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without acceptance a dialog explains that the terms are required; its OK
                    // only dismisses, so the screen stays open.
                    if (!termsAccepted) {
                        AlertDialogUtil.showDefaultDialog(TermsAndConditionsActivity.this,
                                R.string.App_Button_SignIn, R.string.Login_TermsAndConditions_Required_Body, R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    } else {
                        if (guestMode) {
                            // The guest becomes current before the callback runs, so the callback
                            // sees the guest user; the two events record continuing as guest and a
                            // guest sign-in.
                            pelvizoApp.setCurrentUser(pelvizoApp.getGuestUser());
                            AnalyticsUtil.adobeTrackAction("continueAsGuest", "continueAsGuest", "default", null);
                            AnalyticsUtil.adobeTrackAction("signIn", "signIn", "stateGuest", null);
                        }

                        if (callback != null) {
                            callback.termsAccepted();
                        }

                        finish();
                    }
                }
            });
        }
    }

	@Override
	public void onBackPressed() {
		// System back sets a cancelled result and finishes, but unlike the toolbar back button it
		// does not call termsDeclined.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
}
