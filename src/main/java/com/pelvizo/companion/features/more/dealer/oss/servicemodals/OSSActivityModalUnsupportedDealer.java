/*
 * Shows why a dealer is unsupported and returns the user's next step to the caller.
 * startForResultWithDealer packs the body text, header, dealer code and display fields into
 * extras. onCreate fills the views from them and wires buttons that return VIEW_PREFERRED_DEALER
 * or FIND_ANOTHER_DEALER under UNSUPPORTED_DEALER_RESULT_KEY with RESULT_OK. It makes the
 * view-preferred button visible only when the user has a different preferred dealer. Closing
 * finishes with no result.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.OSSModalUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Activity that displays information to the user about an unsupported dealer
 */
public class OSSActivityModalUnsupportedDealer extends AppStateListenerActivity {

    public static final String UNSUPPORTED_DEALER_RESULT_KEY = "unsupported_result_key";
    public static final String VIEW_PREFERRED_DEALER = "view_preferred_dealer";
    public static final String FIND_ANOTHER_DEALER = "find_another_dealer";
    private static final String BODY_TEXT_KEY = "body_text_key";
    /**
     * Only the dealer code is passed, not the full dealer; onCreate compares it with the preferred
     * dealer's code.
     */
    private static final String DEALER_CODE_KEY = "dealer_code_key";

    /**
     * dealer and currentCtaIsPreferred must be non-null, since getters are called on the dealer
     * and the Boolean is unboxed. The flag picks both the body and the header strings, using the
     * preferred variants when true.
     */
    public static void startForResultWithDealer(Activity activity, PelvizoDealer dealer, Boolean currentCtaIsPreferred, int requestCode) {
        Intent newActivity = new Intent(activity, OSSActivityModalUnsupportedDealer.class);
        newActivity.putExtra(BODY_TEXT_KEY, currentCtaIsPreferred ? activity.getString(R.string.oss_unsupported_dealer_body_text_preferred) : activity.getString(R.string.oss_unsupported_dealer_body_text));
        newActivity.putExtra("dealer_header_text_key", currentCtaIsPreferred ? activity.getString(R.string.oss_unsupported_dealer_dealer_title_preferred) : activity.getString(R.string.oss_unsupported_dealer_dealer_title));
        newActivity.putExtra(DEALER_CODE_KEY, dealer.getDealerCode());
        newActivity.putExtra("dealer_name_key", dealer.getName());
        newActivity.putExtra("dealer_address_key", dealer.getAddress());
        newActivity.putExtra("dealer_city_key", dealer.getDealershipCityLine());
        newActivity.putExtra("dealer_phone_key", Util.formatPhoneNumber(dealer.getDisplayPhone()));
        activity.startActivityForResult(newActivity, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_modal_unspported_dealer);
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

        Bundle extras = getIntent().getExtras();
        // Without extras, no body text, dealer details or button listeners are set; only the close
        // icon is wired.
        if (extras != null) {
            CustomFontTextView bodyText = findViewById(R.id.oss_unsupported_dealer_body_text);
            // Falls back to the non-preferred body text when the extra is absent.
            bodyText.setText(extras.getString(BODY_TEXT_KEY, getString(R.string.oss_unsupported_dealer_body_text)));
            OSSModalUtil.populateModalDealershipInformation(this, getWindow().getDecorView(), extras);

            final CallToActionButton viewPreferredButton = findViewById(R.id.oss_modal_unsupported_dealer_view_preferred_button);
            // Wired unconditionally; the check further down decides whether this button is made
            // visible.
            viewPreferredButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(UNSUPPORTED_DEALER_RESULT_KEY, VIEW_PREFERRED_DEALER);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            final CallToActionButton findAnotherDealerButton = findViewById(R.id.oss_modal_unsupported_dealer_find_another_dealer_button);
            findAnotherDealerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(UNSUPPORTED_DEALER_RESULT_KEY, FIND_ANOTHER_DEALER);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
            // The dealer code defaults to an empty string when missing. Example: preferred A1 and
            // shown B2 make the button visible, while preferred B2 and shown B2 leave it as the
            // layout set it.
            if (currentUser != null && currentUser.getPreferredDealer() != null && !currentUser.getPreferredDealer().getDealerCode().equals(extras.getString(DEALER_CODE_KEY, ""))) {
                viewPreferredButton.setVisibility(View.VISIBLE);
                // When the second choice is shown, the find-another button's action level changes
                // to 2; otherwise it keeps the level from the layout.
                findAnotherDealerButton.setActionLevel(2);
            }
        }
    }
}
