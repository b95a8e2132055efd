/*
 * Shows one dealer's name, street, city line and phone number in an action sheet, taking the
 * dealer from the launching intent, and lets the user tap the number to call. onCreate fills or
 * hides the four text views; onClick dismisses the sheet and passes the dealer's number and
 * message text to Util.makePhoneCallIntent.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class ActionSheetScheduleRecallServiceActivity extends ActionSheetDialogActivity implements
        View.OnClickListener {

    /**
     * Extra key for the dealer. Its value must be a Serializable PelvizoDealer, or the cast below
     * throws.
     */
    public static final String PELVIZO_DEALER = "pelvizo_dealer";

    /**
     * Stays null when there is no intent or no extra. onCreate and onClick both read it.
     */
    private PelvizoDealer mDealer;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Intent intent = getIntent();
        // With a null intent the dealer stays null, and the else branch below hides every detail
        // view.
        if(intent != null){
            mDealer = (PelvizoDealer)intent.getSerializableExtra(PELVIZO_DEALER);
        }
        CustomFontTextView dealerNameTextView = (CustomFontTextView) findViewById(R.id.txv_vw_schedule_recall_service_dealer_name);
        CustomFontTextView dealerAddressTextView = (CustomFontTextView) findViewById(R.id.txv_vw_schedule_recall_service_dealer_address);
        CustomFontTextView dealerCityLineTextView = (CustomFontTextView) findViewById(R.id.txv_vw_schedule_recall_service_dealer_city);
        CustomFontTextView dealerPhoneNumberTextView = (CustomFontTextView) findViewById(R.id.txv_vw_schedule_recall_service_dealer__phone_number);

        if (mDealer != null) {
            dealerNameTextView.setText(mDealer.getName());
            dealerAddressTextView.setText(mDealer.getAddress());

            // For city Austin and state TX the line reads "Austin, TX, " followed by whatever
            // Util.formatZipCode returns for the zip.
            String cityLine = String
                    .format("%s, %s, %s", mDealer.getCity(), mDealer.getState(), Util.formatZipCode(mDealer.getZipCode()));
            dealerCityLineTextView.setText(cityLine);

            SpannableString phoneText = new SpannableString(Util.formatPhoneNumber(mDealer.getDealerPhoneNumber()));
            // The underline covers the full formatted number, from 0 to its length, and the color
            // comes from the current brand.
            phoneText.setSpan(new UnderlineSpan(), 0, phoneText.length(), 0);
            dealerPhoneNumberTextView.setText(phoneText);
            dealerPhoneNumberTextView.setTextColor(
                    ContextCompat.getColor(this, BrandUtil.getBrandTextColor(PelvizoApp.getInstance()
                            .getCurrentBrand())));
        }else{
            // No dealer to show: hide the dealer details
            dealerNameTextView.setVisibility(View.GONE);
            dealerAddressTextView.setVisibility(View.GONE);
            dealerCityLineTextView.setVisibility(View.GONE);
            dealerPhoneNumberTextView.setVisibility(View.GONE);
        }

        // The listener is set in both branches, but in the else branch the view is GONE.
        dealerPhoneNumberTextView.setOnClickListener(this);
    }

    @Override
    public int getContentLayout() {
        // onCreate looks up four text views by id, so this layout must contain them.
        return R.layout.action_sheet_schedule_recall_service;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txv_vw_schedule_recall_service_dealer__phone_number) {
            // The sheet is dismissed, with a fast slide-out animation, before the call is started.
            getActionSheet().dismiss();
            overridePendingTransition(R.anim.slide_out_up_fast,R.anim.stay);

            // The dealer's address is formatted into the PhoneCall_NotSupported resource text,
            // which is passed with the service_repairs title.
            Util.makePhoneCallIntent(mDealer.getDealerPhoneNumber(), ActionSheetScheduleRecallServiceActivity.this,
                    String.format(getString(R.string.PhoneCall_NotSupported_service_Repair_Body),
                            mDealer.getDealerAddress()),
                    getString(R.string.service_repairs)
            );

        }
    }
}
