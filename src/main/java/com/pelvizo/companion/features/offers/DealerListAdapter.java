/*
 * Feeds one RecyclerView row layout with either place autocomplete predictions or dealer
 * locations, choosing between them by mode. Callers store lists through the setters, which refresh
 * the view only when the changed list is the one on screen, and switch modes with
 * switchToGeneralLocationsMode or switchToTypedLocationsMode, the latter also choosing between the
 * full and the filtered dealer list. getItemCount and onBindViewHolder read the same two flags, so
 * the count and the bound rows come from one list. Row, phone and coupon-button taps, some after
 * an analytics event, are handed to DealerListAdapterCallback.
 */
package com.pelvizo.companion.features.offers;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

public class DealerListAdapter extends RecyclerView.Adapter<DealerListAdapter.ViewHolder> {
    public static final String TAG = DealerListAdapter.class.getName();

    private static final String DEALER_SEARCH_RESULT_TAP = "dealerSearchResultTap";

    private Context mContext;
    private DealerListAdapterCallback callback;

    /**
     * Full dealer list and the caller-supplied filtered list; useFilteredTypeLocations picks which
     * one is displayed, and getTypedLocations returns either.
     */
    private ArrayList<? extends PelvizoLocationInterface> typeLocations;
    private ArrayList<? extends PelvizoLocationInterface> typeLocationsFiltered;

    /**
     * Point dealer distances are measured from; when null, the distance view keeps its layout
     * text.
     */
    private LatLng typedLocationsSearchFromLocation;

    private ArrayList<AutocompletePrediction> generalLocations;

    /**
     * Brand id passed to getLocationIcon; read from PelvizoApp at construction and replaceable
     * through setBrand, which rebinds every row.
     */
    private int brand;

    /**
     * Both flags start false, so the adapter begins in typed mode showing the unfiltered list.
     */
    private boolean inGeneralLocationsMode;
    private boolean useFilteredTypeLocations;

    public interface DealerListAdapterCallback {
        void onViewCouponClick(PelvizoLocationInterface mopartLocation);
        void onTypeLocationClicked(PelvizoLocationInterface location);
        void onGeneralLocationClicked(AutocompletePrediction googlePlace);
        void onPhoneNumberClick(String phoneNumber);
    }

    public DealerListAdapter(Context context, DealerListAdapterCallback callback) {
        mContext = context;
        this.callback = callback;

        brand = PelvizoApp.getInstance().getCurrentBrand();
    }

    public void setBrand(int brand) {
        this.brand = brand;
        notifyDataSetChanged();
    }

    /**
     * The view is refreshed only in general mode, since otherwise these predictions are not on
     * screen until switchToGeneralLocationsMode.
     */
    public void setGeneralLocations(ArrayList<AutocompletePrediction> list) {
        generalLocations = list;
        if (inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<AutocompletePrediction> getGeneralLocations() {
        return generalLocations;
    }

    /**
     * Refreshes in typed mode whether the full or the filtered list is the one shown.
     */
    public void setTypedLocations(ArrayList<? extends PelvizoLocationInterface> typedLocations, LatLng searchFromLocation) {
        typeLocations = typedLocations;
        typedLocationsSearchFromLocation = searchFromLocation;
        if (!inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<? extends PelvizoLocationInterface> getTypedLocations(boolean filtered) {
        return filtered ? typeLocationsFiltered : typeLocations;
    }

    /**
     * Refreshes only when the filtered list is actually displayed: typed mode with the filter
     * switched on.
     */
    public void setTypedLocationsFiltered (ArrayList<? extends PelvizoLocationInterface> filteredValues) {
        typeLocationsFiltered = filteredValues;
        if (!inGeneralLocationsMode && useFilteredTypeLocations) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sends a prediction to the same callback a general row tap uses, without it needing to be on
     * screen.
     */
    public void selectGeneralLocation (AutocompletePrediction place) {
        callback.onGeneralLocationClicked(place);
    }

    public void switchToGeneralLocationsMode () {
        inGeneralLocationsMode = true;
        notifyDataSetChanged();
    }

    /**
     * Both flags change before the single refresh, so count and rows move to the chosen list
     * together.
     */
    public void switchToTypedLocationsMode (boolean useFilter) {
        inGeneralLocationsMode = false;
        useFilteredTypeLocations = useFilter;
        notifyDataSetChanged();
    }

    public boolean isInGeneralLocationsMode() {
        return inGeneralLocationsMode;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_coupon_dealer_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int i) {
        // Keeps the holder out of the recycle pool, so each bind works on a fresh layout and views
        // a branch leaves untouched keep their layout defaults.
        holder.setIsRecyclable(false);

        if (inGeneralLocationsMode) {
            // General Locations Mode
            final AutocompletePrediction place = generalLocations.get(i);

            // Rows are numbered from one: position 0 with primary text "Main St" reads "1 . Main
            // St"; the null style argument asks for the plain text without match styling.
            holder.mTxvDealerName.setText(String.format("%s . %s", (i+1), place.getPrimaryText(null)));
            // General rows hide the dealer-only views: distance, preferred icon, phone, coupon
            // button and both logos.
            holder.mTxvDealerDistance.setVisibility(View.GONE);
            holder.mImgPreferredDealerIcon.setVisibility(View.GONE);
            holder.mTxvDealerAddress.setText(place.getSecondaryText(null));
            holder.mTxvPhone.setVisibility(View.GONE);
            holder.mBtnViewCoupon.setVisibility(View.GONE);
            holder.mImgExpressLogo.setVisibility(View.GONE);
            holder.mImgPickUpNDrop.setVisibility(View.GONE);

            // The position is stored as the view's tag and read back at tap time to pick the
            // prediction from generalLocations.
            holder.itemView.setTag(i);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onGeneralLocationClicked(generalLocations.get((int) holder.itemView.getTag()));
                }
            });
        } else {
            // Type Locations Mode
            PelvizoLocationInterface pelvizoLocationInterface = useFilteredTypeLocations ? typeLocationsFiltered.get(i) : typeLocations.get(i);
            if (pelvizoLocationInterface != null) {
                // Every non-null entry in the dealer lists must be a PelvizoDealer, or this cast
                // throws. A null entry leaves the row at its layout defaults with no click
                // handling.
                final PelvizoDealer dealer = (PelvizoDealer) pelvizoLocationInterface;

                final PelvizoLocationInterface finalLocation = pelvizoLocationInterface;

                // Same one-based numbering as the general rows, with the whole title underlined.
                SpannableString content = new SpannableString(String.format("%s . %s", (i+1), dealer.getLocationTitle()));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

                holder.mTxvDealerName.setText(content);

                if (typedLocationsSearchFromLocation != null) {
                    // The dealer's distance string is put into the App_Unit_Miles_Formatted
                    // resource, formatted with Locale.US.
                    String dealerDistance = dealer.getLocationDistanceMiles(typedLocationsSearchFromLocation.latitude, typedLocationsSearchFromLocation.longitude);
                    holder.mTxvDealerDistance.setText(String.format(Locale.US, holder.itemView.getContext().getResources().getString(R.string.App_Unit_Miles_Formatted), dealerDistance));
                }

                // A null icon for the current brand hides the image; otherwise the icon is fetched
                // a second time and shown.
                if (dealer.getLocationIcon(holder.itemView.getContext(), brand) == null) {
                    holder.mImgPreferredDealerIcon.setVisibility(View.GONE);
                } else {
                    holder.mImgPreferredDealerIcon.setVisibility(View.VISIBLE);
                    holder.mImgPreferredDealerIcon.setImageDrawable(dealer.getLocationIcon(holder.itemView.getContext(), brand));
                }

                holder.mTxvDealerAddress.setText(dealer.getDealerAddress());

                if (!TextUtils.isEmpty(dealer.getServiceTiming())) {
                    holder.mTxvOpenCloseTiming.setText(dealer.getServiceTiming());
                    holder.mTxvOpenCloseTiming.setVisibility(View.VISIBLE);
                } else {
                    holder.mTxvOpenCloseTiming.setVisibility(View.GONE);
                }

                // A phone number is shown formatted by Util.formatPhoneNumber and underlined; a
                // tap logs a ctaClick event with the offer page name, then passes the unformatted
                // number to the callback.
                if (!TextUtils.isEmpty(dealer.getDealerPhoneNumber())) {
                    holder.mTxvPhone.setVisibility(View.VISIBLE);
                    final String dealerPhone = dealer.getDealerPhoneNumber();
                    SpannableString contentP = new SpannableString(Util.formatPhoneNumber(dealerPhone));
                    contentP.setSpan(new UnderlineSpan(), 0, contentP.length(), 0);
                    holder.mTxvPhone.setText(contentP);
                    holder.mTxvPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsUtil.adobeTrackAction("ctaClick",
                                    Boolean.TRUE, "ctaClick", "Phone Number",
                                    mContext.getString(R.string.your_pelvizo_offer));
                            callback.onPhoneNumberClick(dealerPhone);
                        }
                    });
                } else {
                    holder.mTxvPhone.setVisibility(View.GONE);
                }

                // hasExpressLube and hasPUDO each decide on their own whether their logo is shown.
                if (dealer.hasExpressLube()) {
                    holder.mImgExpressLogo.setVisibility(View.VISIBLE);
                } else {
                    holder.mImgExpressLogo.setVisibility(View.GONE);
                }

                if (dealer.hasPUDO()) {
                    holder.mImgPickUpNDrop.setVisibility(View.VISIBLE);
                } else {
                    holder.mImgPickUpNDrop.setVisibility(View.GONE);
                }

                // The button gets the offer page name; its tap logs viewCouponSelect before
                // passing this location to onViewCouponClick.
                holder.mBtnViewCoupon.setPageName(mContext.getString(R.string.your_pelvizo_offer));
                holder.mBtnViewCoupon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Add Adobe Analytics Button Click Event
                        AnalyticsUtil.adobeTrackAction("viewCouponSelect", "viewCouponSelect", "default", null);

                        callback.onViewCouponClick(finalLocation);
                    }
                });

                // A tap on the row outside the phone text and coupon button reports the location
                // through onTypeLocationClicked.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onTypeLocationClicked(finalLocation);
                    }
                });
            }
        }

    }

    /**
     * Picks the list by the same flags as onBindViewHolder and counts a null list as empty, so
     * general mode before any predictions arrive gives 0.
     */
    @Override
    public int getItemCount() {
        return inGeneralLocationsMode ?
                generalLocations != null ? generalLocations.size() : 0
                : useFilteredTypeLocations ?
                typeLocationsFiltered != null ? typeLocationsFiltered.size() : 0
                : typeLocations != null ? typeLocations.size() : 0;
    }

    /**
     * Holds the row views, looked up once when the row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxvDealerName;
        TextView mTxvDealerDistance;
        ImageView mImgPreferredDealerIcon;
        TextView mTxvDealerAddress;
        CustomFontTextView mTxvPhone;
        CustomFontTextView mTxvOpenCloseTiming;
        CallToActionButton mBtnViewCoupon;
        ImageView mImgExpressLogo;
        ImageView mImgPickUpNDrop;

        ViewHolder(View v) {
            super(v);
            mTxvDealerName = v.findViewById(R.id.txv_adapter_coupon_dealer_list_dealer_name);
            mTxvDealerDistance = v.findViewById(R.id.txv_adapter_coupon_dealer_list_dealer_distance);
            mImgPreferredDealerIcon = v.findViewById(R.id.img_adapter_coupon_dealer_list_dealer_preferred_dealer_icon);
            mTxvDealerAddress = v.findViewById(R.id.txv_adapter_coupon_dealer_list_dealer_address);
            mTxvPhone = v.findViewById(R.id.txv_adapter_coupon_dealer_list_dealer_phone);
            mTxvOpenCloseTiming = v.findViewById(R.id.txv_adapter_coupon_dealer_list_dealer_open_close_timing);
            mBtnViewCoupon = v.findViewById(R.id.btn_adaper_coupon_dealer_list_view_coupon);
            mImgExpressLogo = v.findViewById(R.id.img_adapter_coupon_dealer_list_express_logo);
            mImgPickUpNDrop = v.findViewById(R.id.img_adapter_coupon_dealer_list_pick_up_drop_logo);
        }
    }
}
