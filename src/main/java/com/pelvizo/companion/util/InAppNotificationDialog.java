/*
 * Presents an app update prompt with ignore, update and remind-me-later choices, and reports the
 * choice through an InAppNotificationCallback. onCreate inflates the layout, tints the ignore text
 * with the current brand's text color and wires all three controls to one onClick. The heading and
 * description are filled in afterwards through the two setters, and every choice dismisses the
 * dialog whether or not a callback was supplied.
 */
package com.pelvizo.companion.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class InAppNotificationDialog extends Dialog implements View.OnClickListener {

    private InAppNotificationCallback mCallback;
    private CustomFontTextView mTxvHeading;
    private CustomFontTextView mTxvDescription;

    public InAppNotificationDialog(Context context, InAppNotificationCallback callback) {
        super(context);
        this.mCallback = callback;
    }

    public InAppNotificationDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_update);

        // BrandUtil gives a color resource id, which ContextCompat.getColor resolves for the
        // ignore label below.
        final int brandTextColor = BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand());

        mTxvDescription = (CustomFontTextView) findViewById(R.id.txv_dialog_app_update_description);
        mTxvDescription.setMovementMethod(new ScrollingMovementMethod());
        mTxvHeading = (CustomFontTextView) findViewById(R.id.txv_dialog_app_update_heading);

        CustomFontTextView txvIgnore = (CustomFontTextView) findViewById(R.id.txv_dialog_app_update_ignore);
        txvIgnore.setTextColor(ContextCompat.getColor(getContext(), brandTextColor));

        CallToActionButton btnUpdate = (CallToActionButton) findViewById(R.id.btn_dialog_app_update_update);
        CallToActionButton btnRemindMeLater = (CallToActionButton) findViewById(R.id.btn_dialog_app_update_remind_me_later);

        txvIgnore.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnRemindMeLater.setOnClickListener(this);

        // Cancel is disabled, so the prompt closes only through one of its three controls.
        setCancelable(false);
    }

    /**
     * Both setters use views found in onCreate, so they must be called after the dialog is
     * created, which Dialog does on the first show(). Before that, the fields are still null.
     */
    public void setHeading(String heading) {
        mTxvHeading.setText(heading);
    }

    public void setDescriptionData(String description) {
        mTxvDescription.setText(description);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txv_dialog_app_update_ignore) {
            //  Track ignore event only if callback is set
            if (mCallback != null) {
                // The analytics action is sent before onIgnore and carries the localized Ignore
                // string.
                AnalyticsUtil.adobeTrackAction("ctaClick",
                        Boolean.TRUE,
                        "ctaClick",
                        getContext().getString(R.string.ignore),
                        null);
                mCallback.onIgnore();
            }
            // dismiss() sits outside the null check, so the dialog closes even without a callback;
            // the other two buttons behave the same way.
            dismiss();
        } else if (id == R.id.btn_dialog_app_update_update) {
            if (mCallback != null) {
                mCallback.onUpdateClick();
            }
            dismiss();
        } else if (id == R.id.btn_dialog_app_update_remind_me_later) {
            if (mCallback != null) {
                mCallback.onRemindMeLater();
            }
            dismiss();
        }
    }

    public interface InAppNotificationCallback {
        void onIgnore();

        void onUpdateClick();

        void onRemindMeLater();
    }
}
