/*
 * Builds a guest-user modal with three exits, none of which sets result data. The toolbar close
 * icon just finishes. The underlined continue-as-guest text opens YourDealerActivity with a slide
 * transition, then finishes. The sign-in button hands off to NavigationUtil.signOutToLanding, then
 * finishes. Because setResult is never called, a caller that started this for a result receives
 * RESULT_CANCELED on every path.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Modal shown to guest users, offering to sign in or to continue as a guest
 */
public class OSSActivityModalGuest extends AppStateListenerActivity {

    /**
     * Public result key and values meant for callers; onCreate here never puts any of them into a
     * result Intent.
     */
    public static String GUEST_RESULT_KEY = "guest_result_key";
    public static String SIGN_OUT_RESULT = "sign_in_result";
    public static String CONTINUE_AS_GUEST_RESULT = "continue_guest_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_modal_guest);
        ((CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title)).setText(R.string.oss_modal_title);
        ImageView closeButton = findViewById(R.id.pelvizo_toolbar_right_button_icon);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The underline spans the whole text supplied by the layout. For a 17-character label the
        // span runs from index 0 to 17, with flags 0.
        CustomFontTextView continueAsGuestText = findViewById(R.id.txv_act_oss_modal_guest_continue_as_guest);
        SpannableString spannableString = new SpannableString(continueAsGuestText.getText().toString());
        spannableString.setSpan(new UnderlineSpan(), 0, continueAsGuestText.getText().toString().length(), 0);
        continueAsGuestText.setText(spannableString);
        continueAsGuestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OSSActivityModalGuest.this, YourDealerActivity.class);
                intent.putExtra("fragment_type", 0);
                startActivity(intent);
                // overridePendingTransition must come right after startActivity so the slide-in
                // from the right applies to this launch. finish then drops the modal, so going
                // back from the dealer screen does not return here.
                overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                finish();
            }
        });
        CallToActionButton signInButton = findViewById(R.id.oss_guest_modal_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtil.signOutToLanding(OSSActivityModalGuest.this);
                finish();
            }
        });
    }
}
