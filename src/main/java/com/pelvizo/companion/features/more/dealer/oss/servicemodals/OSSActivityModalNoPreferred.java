/*
 * Shows the no-preferred-dealer modal and reports its single choice to the launching activity. The
 * find-a-dealer button returns RESULT_OK with NO_PREFERRED_RESULT_KEY set to FIND_A_DEALER_RESULT.
 * The close icon finishes without a result, so the caller sees RESULT_CANCELED and no data.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Modal shown when the user has no preferred dealer, offering to find a dealer
 */
public class OSSActivityModalNoPreferred extends AppStateListenerActivity {

    /**
     * Callers read the chosen action from the result Intent under this key; FIND_A_DEALER_RESULT
     * is the only value ever set.
     */
    public static final String NO_PREFERRED_RESULT_KEY = "no_preferred_result_key";
    public static final String FIND_A_DEALER_RESULT = "find_a_dealer_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_modal_no_dealer);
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
        CallToActionButton findADealerButton = findViewById(R.id.oss_no_dealer_find_a_dealer_button);
        findADealerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(NO_PREFERRED_RESULT_KEY, FIND_A_DEALER_RESULT);
                // setResult must run before finish, or the caller would receive RESULT_CANCELED
                // instead of this choice.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
