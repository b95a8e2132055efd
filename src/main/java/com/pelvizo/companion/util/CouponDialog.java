/*
 * Displays one dealer coupon in a non-cancelable dialog and lets the user share it by email, copy
 * its ID or close it. onCreate reads the ListOfCouponResponse given to the constructor. When the
 * coupon has an image URL, Glide loads it into the image view; otherwise the text layout is shown
 * with a header and up to four price lines. The clipboard service is fetched in onCreate and used
 * later in onClick, which also forwards the share tap, with the coupon and dealer code, to the
 * CouponDialogCallback.
 */
package com.pelvizo.companion.util;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.obdaren.fcaclient.data.dealer_coupon.ListOfCouponResponse;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class CouponDialog extends Dialog implements View.OnClickListener {

    private CouponDialogCallback mCallback;
    private ClipboardManager mClipboard;
    private Context mContext;
    private ListOfCouponResponse mCoupon;
    private String mDealerCode;

    /**
     * The coupon must be non-null before show(), because onCreate reads its fields
     * unconditionally. dealerCode is only stored and later passed back through onShareCoupon.
     */
    public CouponDialog(Context context, CouponDialogCallback callback, ListOfCouponResponse coupon, String dealerCode) {
        super(context);
        this.mContext = context;
        this.mCallback = callback;
        this.mCoupon = coupon;
        this.mDealerCode = dealerCode;
    }

    public CouponDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_coupon);

        //
        // initialize views
        //
        ImageView imgCoupon = (ImageView) findViewById(R.id.img_dialog_coupon);
        ImageView imgClose = (ImageView) findViewById(R.id.img_dialog_coupon_close);
        LinearLayout vwCouponList = (LinearLayout) findViewById(R.id.vw_dialog_coupon);
        CustomFontTextView txvCouponHeader = vwCouponList.findViewById(R.id.txv_vw_coupon_list_header);
        CustomFontTextView txvPriceHeaderOne = vwCouponList.findViewById(R.id.txv_vw_coupon_list_price_header);
        CustomFontTextView txvPriceHeaderTwo = vwCouponList.findViewById(R.id.txv_vw_coupon_list_price_header_2);
        CustomFontTextView txvPriceHeaderThree = vwCouponList.findViewById(R.id.txv_vw_coupon_list_price_header_3);
        CustomFontTextView txvPriceHeaderFour = vwCouponList.findViewById(R.id.txv_vw_coupon_list_price_header_4);
        CustomFontTextView txvCouponId = (CustomFontTextView) findViewById(R.id.txv_dialog_coupon_coupon_id);
        CallToActionButton btnShareEmail = (CallToActionButton) findViewById(R.id.btn_dialog_coupon_share_email);

        //  Set the icon for the email button
        if (FCABrandTools.BRAND_JEEP == PelvizoApp.getInstance().getCurrentBrand()) {
            btnShareEmail.setButtonIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_action));
        } else {
            btnShareEmail.setButtonIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_action_white));
        }

        //  Set the disclaimer text
        CustomFontTextView txvDisclaimer = (CustomFontTextView) findViewById(R.id.txv_vw_dialog_coupon_disclaimer);
        // includes is parsed as HTML so its markup renders as styled text, and the scrolling
        // movement method lets a long disclaimer scroll inside its own view.
        txvDisclaimer.setText(Html.fromHtml(mCoupon.includes));
        txvDisclaimer.setMovementMethod(new ScrollingMovementMethod());

        // A non-null URL chooses the image layout and leaves the price list untouched. Glide shows
        // the same background drawable while loading, when the load fails and when the model is
        // null.
        if (mCoupon.couponImageUrl != null) {
            imgCoupon.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(mCoupon.couponImageUrl)
                    .placeholder(R.drawable.bg_non_feature_coupon)
                    .error(R.drawable.bg_non_feature_coupon)
                    .fallback(R.drawable.bg_non_feature_coupon)
                    .into(imgCoupon);
        } else {
            vwCouponList.setVisibility(View.VISIBLE);
            // The header arrives with <br> tags but the text view shows plain text here, so each
            // tag becomes a newline; for example, "Oil<br>Change" shows as two lines.
            txvCouponHeader.setText(mCoupon.header.replaceAll("<br>", "\n"));
            //  Set the price fields only if they have a price
            if (!TextUtils.isEmpty(mCoupon.price1)) {
                txvPriceHeaderOne.setVisibility(View.VISIBLE);
                txvPriceHeaderOne.setText(String.format("%s %s %s", mCoupon.priceHeader1,
                        Util.removeZeroAddDollar(mCoupon.price1), mCoupon.postPrice1));
            } else {
                txvPriceHeaderOne.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mCoupon.price2)) {
                txvPriceHeaderTwo.setVisibility(View.VISIBLE);
                txvPriceHeaderTwo.setText(String.format("%s %s %s", mCoupon.priceHeader2,
                        Util.removeZeroAddDollar(mCoupon.price2), mCoupon.postPrice2));
            } else {
                txvPriceHeaderTwo.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mCoupon.price3)) {
                txvPriceHeaderThree.setVisibility(View.VISIBLE);
                txvPriceHeaderThree.setText(String.format("%s %s %s", mCoupon.priceHeader3,
                        Util.removeZeroAddDollar(mCoupon.price3), mCoupon.postPrice3));
            } else {
                txvPriceHeaderThree.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mCoupon.price4)) {
                txvPriceHeaderFour.setVisibility(View.VISIBLE);
                txvPriceHeaderFour.setText(String.format("%s %s %s", mCoupon.priceHeader4,
                        Util.removeZeroAddDollar(mCoupon.price4), mCoupon.postPrice4));
            } else {
                txvPriceHeaderFour.setVisibility(View.GONE);
            }
        }
        // The format adds a space after the label, which already ends in one, so id "123" shows as
        // "Coupon ID :  123" with two spaces before the id.
        txvCouponId.setText(String.format("%s %s", "Coupon ID : ", mCoupon.id));

        btnShareEmail.setOnClickListener(this);
        txvCouponId.setOnClickListener(this);
        imgClose.setOnClickListener(this);

        mClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

        // Back presses and outside taps are ignored, so only the close icon or the share button
        // dismisses the dialog.
        setCancelable(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_dialog_coupon_share_email) {
            // The coupon and dealer code go to the callback first, and only then is the dialog
            // closed.
            mCallback.onShareCoupon(mCoupon, mDealerCode);
            dismiss();
        } else if (id == R.id.img_dialog_coupon_close) {
            dismiss();
        } else if (id == R.id.txv_dialog_coupon_coupon_id) {
            //  Copy coupon id to clipboard for user
            ClipData clip = ClipData.newPlainText("simple text", mCoupon.id);
            // Copying the ID does not dismiss, so after the toast the dialog stays open and the
            // user can still share or close.
            mClipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), R.string.copy_to_clipboard, Toast.LENGTH_LONG).show();
        }
    }

    public interface CouponDialogCallback {
        void onShareCoupon(ListOfCouponResponse coupon, String dealerCode);
    }
}
