/*
 * Shows a list of dealer coupons in a RecyclerView, one adapter_coupon_list row per
 * ListOfCouponResponse. The caller hands in the list and a dealer code through setCouponList, and
 * onBindViewHolder fills each row from that list. A row tap sends the coupon and the stored dealer
 * code back through CouponListAdapterCallback. Each row shows either the remote coupon image
 * loaded with Glide or, when no image URL is given, a text design built from the heading and up to
 * four price lines.
 */
package com.pelvizo.companion.features.offers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdaren.fcaclient.data.dealer_coupon.ListOfCouponResponse;
import com.fiat.companion.R;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.ViewHolder> {
    public static final String TAG = CouponListAdapter.class.getName();

    private Context mContext;
    /**
     * Starts empty so getItemCount returns 0 before any setCouponList call; after that it is the
     * very list object the caller passed in.
     */
    private ArrayList<ListOfCouponResponse> mCouponList = new ArrayList<>();
    private CouponListAdapterCallback mCallback;
    private String mDealerCode;

    public interface CouponListAdapterCallback {
        void onCouponClick(ListOfCouponResponse data, String dealerCode);
    }

    public CouponListAdapter(Context context, CouponListAdapterCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Keeps the given list by reference and rebinds every row, so clear() later empties the
     * caller's own list too.
     */
    public void setCouponList(ArrayList<ListOfCouponResponse> data, String dealerCode) {
        mCouponList = data;
        mDealerCode = dealerCode;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_coupon_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Keeps this holder out of the recycle pool, so each bind works on a freshly inflated row;
        // the image and the text container, of which only one is made visible below, otherwise
        // keep the layout's default visibility.
        holder.setIsRecyclable(false);

        holder.mTxvCouponHeader.setText(mCouponList.get(position).category);
        // Joins the offer_expires resource text and the expiry value with a spaced dash, as in
        // "<offer_expires> - <expires>".
        holder.mTxvOfferExpiry.setText(String.format("%s - %s", mContext.getString(R.string.offer_expires), mCouponList.get(position).expires));

        // Any non-null URL, even an empty one, selects the image branch; the text design is filled
        // only when the URL is null.
        if (mCouponList.get(position).couponImageUrl != null) {
            holder.mImgCoupon.setVisibility(View.VISIBLE);

            // One drawable serves as placeholder during the load, as error image on failure and as
            // fallback for a null model.
            Glide.with(mContext)
                    .load(mCouponList.get(position).couponImageUrl)
                    .placeholder(R.drawable.bg_non_feature_coupon)
                    .error(R.drawable.bg_non_feature_coupon)
                    .fallback(R.drawable.bg_non_feature_coupon)
                    .into(holder.mImgCoupon);
        } else {
            // Every <br> in the header becomes a newline, so "Oil<br>Change" shows on two lines;
            // each of the four price lines is shown only when its price is non-empty and is set to
            // GONE otherwise.
            holder.mLlCouponContainer.setVisibility(View.VISIBLE);

            // Coupon Heading
            holder.mTxvCouponHeading.setText(mCouponList.get(position).header.replaceAll("<br>", "\n"));

            // Coupon Price Header 1
            if (!TextUtils.isEmpty(mCouponList.get(position).price1)) {
                holder.mTxvCouponPriceHeader1.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader1.setText(String.format("%s %s %s",
                        mCouponList.get(position).priceHeader1,
                        Util.removeZeroAddDollar(mCouponList.get(position).price1),
                        mCouponList.get(position).postPrice1));
            } else {
                holder.mTxvCouponPriceHeader1.setVisibility(View.GONE);
            }
            // Coupon Price Header 2
            if (!TextUtils.isEmpty(mCouponList.get(position).price2)) {
                holder.mTxvCouponPriceHeader2.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader2.setText(String.format("%s %s %s",
                        mCouponList.get(position).priceHeader2,
                        Util.removeZeroAddDollar(mCouponList.get(position).price2),
                        mCouponList.get(position).postPrice2));
            } else {
                holder.mTxvCouponPriceHeader2.setVisibility(View.GONE);
            }
            // Coupon Price Header 3
            if (!TextUtils.isEmpty(mCouponList.get(position).price3)) {
                holder.mTxvCouponPriceHeader3.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader3.setText(String.format("%s %s %s",
                        mCouponList.get(position).priceHeader3,
                        Util.removeZeroAddDollar(mCouponList.get(position).price3),
                        mCouponList.get(position).postPrice3));
            } else {
                holder.mTxvCouponPriceHeader3.setVisibility(View.GONE);
            }
            // Coupon Price Header 4
            if (!TextUtils.isEmpty(mCouponList.get(position).price4)) {
                holder.mTxvCouponPriceHeader4.setVisibility(View.VISIBLE);
                holder.mTxvCouponPriceHeader4.setText(String.format("%s %s %s",
                        mCouponList.get(position).priceHeader4,
                        Util.removeZeroAddDollar(mCouponList.get(position).price4),
                        mCouponList.get(position).postPrice4));
            } else {
                holder.mTxvCouponPriceHeader4.setVisibility(View.GONE);
            }
        }

        // Reports the coupon at the position bound here, together with mDealerCode as it stands
        // when the tap happens.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onCouponClick(mCouponList.get(position), mDealerCode);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCouponList.size();
    }

    /**
     * Empties the list in place, the same object given to setCouponList, then rebinds so no rows
     * are shown.
     */
    public void clear() {
        mCouponList.clear();
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView mTxvCouponHeader;
        ImageView mImgCoupon;
        CustomFontTextView mTxvOfferExpiry;
        LinearLayout mLlCouponContainer;

        CustomFontTextView mTxvCouponHeading;
        CustomFontTextView mTxvCouponPriceHeader1;
        CustomFontTextView mTxvCouponPriceHeader2;
        CustomFontTextView mTxvCouponPriceHeader3;
        CustomFontTextView mTxvCouponPriceHeader4;

        ViewHolder(View v) {
            super(v);
            mTxvCouponHeader = v.findViewById(R.id.txv_adapter_coupon_list_feature_service);
            mImgCoupon = v.findViewById(R.id.img_adapter_coupon_list_coupon);
            mTxvOfferExpiry = v.findViewById(R.id.txv_adapter_coupon_list_offer_expire);
            // The heading and price views below are searched only inside this container, so the
            // layout must place those ids within vw_coupon_list.
            mLlCouponContainer = v.findViewById(R.id.vw_coupon_list);

            // View Containing Coupon Design
            mTxvCouponHeading = mLlCouponContainer.findViewById(R.id.txv_vw_coupon_list_header);
            mTxvCouponPriceHeader1 = mLlCouponContainer.findViewById(R.id.txv_vw_coupon_list_price_header);
            mTxvCouponPriceHeader2 = mLlCouponContainer.findViewById(R.id.txv_vw_coupon_list_price_header_2);
            mTxvCouponPriceHeader3 = mLlCouponContainer.findViewById(R.id.txv_vw_coupon_list_price_header_3);
            mTxvCouponPriceHeader4 = mLlCouponContainer.findViewById(R.id.txv_vw_coupon_list_price_header_4);

        }
    }
}
