/*
 * A footer that inflates a layout of three labelled steps, each paired with a divider view, and
 * lets the caller toggle two of those pairs. Each setter applies one View visibility value to both
 * the divider and its label, so a step and its divider appear or disappear together. Despite the
 * names, passing VISIBLE shows the pair again.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fiat.companion.R;

public class OssFooterView extends LinearLayout {
    private View mServiceRepairDivider;
    private CustomFontTextView mTxvServiceRepair;
    private View mDateTimeDivider;
    private CustomFontTextView mTxvDateTime;
    private View mConfirmBookDivider;
    private CustomFontTextView mTxvConfirmBook;

    public OssFooterView(Context context) {
        super(context, null);
        initView(context, null);
    }

    public OssFooterView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public OssFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * All six views are looked up once here; the setters rely on these fields being set during
     * construction.
     */
    private void initView(Context context, AttributeSet attrs) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.vw_oss_footer, this);

        mServiceRepairDivider = rootView.findViewById(R.id.vw_oss_footer_service_repair);
        mTxvServiceRepair = rootView.findViewById(R.id.txv_vw_oss_footer_service_repair);

        mDateTimeDivider = rootView.findViewById(R.id.vw_oss_footer_date_time);
        mTxvDateTime = rootView.findViewById(R.id.txv_vw_oss_footer_date_time);

        mConfirmBookDivider = rootView.findViewById(R.id.vw_oss_footer_confirm_book);
        mTxvConfirmBook = rootView.findViewById(R.id.txv_vw_oss_footer_confirm_book);
    }

    public void hideServiceRepairView(int inVisibility) {
        mServiceRepairDivider.setVisibility(inVisibility);
        mTxvServiceRepair.setVisibility(inVisibility);
    }

    public void hideDateTimeView(int inVisibility) {
        mDateTimeDivider.setVisibility(inVisibility);
        mTxvDateTime.setVisibility(inVisibility);
    }

}
