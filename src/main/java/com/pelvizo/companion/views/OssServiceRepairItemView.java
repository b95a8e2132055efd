/*
 * Shows one line item, a name and a money amount, inflated from its own layout; it has only the
 * single-Context constructor, so it is built in code and filled through setServiceRepairItemData.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fiat.companion.R;

import java.text.NumberFormat;

@SuppressWarnings({"unused", "WeakerAccess"})
public class OssServiceRepairItemView extends LinearLayout {

    private CustomFontTextView mTxvItemName, mTxvItemAmount;

    public OssServiceRepairItemView(Context context) {
        super(context, null);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        View mContainerView = LayoutInflater.from(getContext()).inflate(R.layout.view_oss_service_repair_item, this);

        mTxvItemName = mContainerView.findViewById(R.id.txv_vw_oss_service_repair_item_name);
        mTxvItemAmount = mContainerView.findViewById(R.id.txv_vw_oss_service_repair_item_amount);

    }

    // The name is shown as given, and the raw amount goes through formatNumber, so callers pass a
    // number rather than a preformatted string.
    public void setServiceRepairItemData(String itemName, float itemAmount) {
        mTxvItemName.setText(itemName);
        mTxvItemAmount.setText(formatNumber(itemAmount));

    }

    // Uses the device's default-locale currency format, so 12.5f shows as "$12.50" under a US
    // locale; the symbol and separators follow the locale.
    private String formatNumber(float amount) {
        return NumberFormat.getCurrencyInstance().format(amount);
    }
}
