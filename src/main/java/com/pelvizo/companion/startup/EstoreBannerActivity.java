/*
 * Shows a full-screen promotional banner. Its heading, subheading, body text and link label come
 * from intent extras keyed by the four public constants, and its image is chosen by the brand of
 * the current user's vehicle. Every exit finishes the screen with the same slide-up transition and
 * updates the banner close count in SharedPreferenceManager. The close icon and continue button
 * add one to that count and store the current time. The underlined link sets the count to 3 and
 * returns RESULT_OK with a btnClick extra. The close icon and the link also send a ctaClick
 * analytics action first.
 */
package com.pelvizo.companion.startup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.SubscriptSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SharedPreferenceManager;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Date;

public class EstoreBannerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Keys a caller uses to put the banner strings on the starting intent; onCreate reads each one
     * with getStringExtra.
     */
    public static final String ESTORE_BANNER_HEADING = "buy3_banner_heading";
    public static final String ESTORE_BANNER_SUB_HEADING = "buy3_banner_sub_heading";
    public static final String ESTORE_BANNER_CONTENT = "buy3_banner_content";
    public static final String ESTORE_BANNER_VIEW_SPECIAL_OFFER = "buy3_banner_view_special_offer";

    private CustomFontTextView mTxvEstoreHeading;
    private CustomFontTextView mTxvEstoreSubHeading;
    private CustomFontTextView mTxvEstoreContent;
    private CustomFontTextView mTxvGetStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estore_banner);
        mTxvEstoreHeading = findViewById(R.id.txv_act_estore_banner_heading1);
        mTxvEstoreSubHeading = findViewById(R.id.txv_act_estore_banner_heading2);
        mTxvEstoreContent = findViewById(R.id.txv_act_estore_banner_description1);
        mTxvGetStarted = findViewById(R.id.txv_act_estore_banner_get_started);
        ImageView imgEstore = findViewById(R.id.img_act_estore_banner_banner);
        ImageView imgCancel = findViewById(R.id.img_act_estore_banner_close);

        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            mTxvEstoreHeading.setText(dataIntent.getStringExtra(ESTORE_BANNER_HEADING));
            mTxvEstoreSubHeading.setText(dataIntent.getStringExtra(ESTORE_BANNER_SUB_HEADING));
            // The body text goes through setSubScript so that a registered sign in it is drawn as
            // a subscript.
            setSubScript(mTxvEstoreContent, dataIntent.getStringExtra(ESTORE_BANNER_CONTENT));
            mTxvGetStarted.setText(dataIntent.getStringExtra(ESTORE_BANNER_VIEW_SPECIAL_OFFER));
        }
        handleGetStarted();

        // BrandUtil picks the image from the current vehicle's brand; Glide shows white while
        // loading, when the load fails and when the model is null.
        Glide.with(this).load(BrandUtil.getBrandEStoreImage(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()))
                .placeholder(R.color.white).error(R.color.white).fallback(R.color.white)
                .into(imgEstore);

        CallToActionButton continueButton = findViewById(R.id.btn_act_estore_banner_continue);
        continueButton.setButtonText(getString(R.string.continue_to_app));
        continueButton.setPageName(getString(R.string.estore_banner));

        imgCancel.setOnClickListener(this);
        continueButton.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Both buttons record the close the same way: the stored count goes up by one, for example
     * from 1 to 2, and the time is saved in epoch milliseconds. Only the close icon also sends an
     * analytics action.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_act_estore_banner_close) {
            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick",
                    getString(R.string.close), getString(R.string.estore_banner));
            SharedPreferenceManager.setEstoreBannerCloseCount(this, SharedPreferenceManager.getEstoreBannerCloseCount(this) + 1);
            SharedPreferenceManager.setEstoreBannerCloseTime(this, new Date().getTime());
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
        } else if (id == R.id.btn_act_estore_banner_continue) {
            SharedPreferenceManager.setEstoreBannerCloseCount(this, SharedPreferenceManager.getEstoreBannerCloseCount(this) + 1);
            SharedPreferenceManager.setEstoreBannerCloseTime(this, new Date().getTime());
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
        }
    }

    private void handleGetStarted() {

        SpannableString spannableString = new SpannableString(getString(R.string.estore_get_started));
        // The link's tap handler tracks the click, then closes the screen with a result for the
        // caller, which the other two exits do not set.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick",
                        EstoreBannerActivity.this.getString(R.string.estore_get_started), EstoreBannerActivity.this.getString(R.string.estore_banner));

                // A Handler built on the UI thread posts to the main looper, so the closing steps
                // run on the main thread 200 ms after the tap.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the count straight to 3 instead of adding one, so the link does not
                        // depend on the earlier value.
                        SharedPreferenceManager.setEstoreBannerCloseCount(EstoreBannerActivity.this, 3);
                        Intent intent = new Intent();
                        // The btnClick extra with RESULT_OK lets the caller tell this exit apart
                        // from the close and continue exits, which set no result.
                        intent.putExtra("btnClick", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
                    }
                }, 200);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(ContextCompat.getColor(EstoreBannerActivity.this, BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand())));
            }
        };

        // The span covers characters 0 to 10. The link string must have at least 11 characters, or
        // setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(clickableSpan, 0, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mTxvGetStarted.setText(spannableString);
        // Taps on a ClickableSpan reach its onClick only when the TextView uses
        // LinkMovementMethod.
        mTxvGetStarted.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Subscripts only the first registered sign, found with indexOf. Example: "Brand® Store" has
     * it at index 5, so the span covers 5 to 6. Because the test is index > 0, a sign at position
     * 0 or no sign (-1) leaves the text plain.
     */
    private void setSubScript(CustomFontTextView view, String feature) {
        SpannableString spannableString = new SpannableString(feature);
        char c = '\u00AE';
        int index = feature.indexOf(c);
        if (index > 0) {
            spannableString.setSpan(new SubscriptSpan(), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannableString);
        } else {
            view.setText(feature);
        }
    }
}
