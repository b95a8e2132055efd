/*
 * Shows a non-cancelable, title-less dialog with three tap targets and reports the user's choice
 * to a CompanyCarDialogCallback. Views are looked up in onCreate and all route to one onClick. The
 * dashboard and select-another-vehicle taps are forwarded to the callback before dismissing, while
 * the continue-to-coupon tap only dismisses.
 */
package com.pelvizo.companion.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.fiat.companion.R;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class CompanyCarDialog extends Dialog implements View.OnClickListener {

    private LinearLayout mLlDashboard;
    private CallToActionButton mBtnSelectAnotherVehicle;
    private CustomFontTextView mTxvContinueToCoupon;
    private CompanyCarDialogCallback mCallback;

    /**
     * The callback given here is the one onClick invokes for the dashboard and
     * select-another-vehicle taps; the theme constructor leaves it unset.
     */
    public CompanyCarDialog(Context context, CompanyCarDialogCallback callback) {
        super(context);

        this.mCallback = callback;
    }

    public CompanyCarDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_company_car);

        mLlDashboard = (LinearLayout) findViewById(R.id.ll_dialog_company_car_dashboard);
        mBtnSelectAnotherVehicle = (CallToActionButton) findViewById(R.id.btn_dialog_company_car_select_another_vehicle);
        mTxvContinueToCoupon = (CustomFontTextView) findViewById(R.id.btn_dialog_company_car_continue_to_coupon);

        mLlDashboard.setOnClickListener(this);
        mBtnSelectAnotherVehicle.setOnClickListener(this);
        mTxvContinueToCoupon.setOnClickListener(this);

        // With cancel disabled, back presses and outside taps do not close the dialog, so one of
        // the three tap targets is the only way out.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The callback runs before dismiss(), so it executes while the dialog is still showing.
        if (id == R.id.ll_dialog_company_car_dashboard) {
            mCallback.onDashboardClick();
            dismiss();
        } else if (id == R.id.btn_dialog_company_car_select_another_vehicle) {
            mCallback.onSelectAnotherVehicleClick();
            dismiss();
        } else if (id == R.id.btn_dialog_company_car_continue_to_coupon) {
            //  Just close this pop up when clicked
            dismiss();
        }
    }

    public interface CompanyCarDialogCallback {
        void onDashboardClick();

        void onSelectAnotherVehicleClick();

        void onContinueToCouponClick();
    }
}
