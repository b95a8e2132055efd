/*
 * RecyclerView adapter that shows one of two lists: place-autocomplete predictions, or dealer and
 * body-shop locations that can be filtered or unfiltered. Two flags, inGeneralLocationsMode and
 * useFilteredTypeLocations, pick the list. getItemCount and onBindViewHolder make the same choice,
 * so row counts and bound items stay in step. Each setter stores its list and calls
 * notifyDataSetChanged only when that list is the one on screen. The switch methods always
 * refresh, so data and mode can be set in either order. Row taps, Book Now, Get Estimate and phone
 * taps go to the OssLocationListAdapterCallback, and most of them also pass analytics actions to
 * AnalyticsUtil.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.networking.autobodylocator.AutobodyShop;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds every row into one inflated layout and shows or hides its parts by row kind: prediction,
 * dealer or body shop.
 */
public class OssLocationListAdapter extends RecyclerView.Adapter<OssLocationListAdapter.ViewHolder> {
    public static final String TAG = OssLocationListAdapter.class.getCanonicalName();
    /**
     * Used both as the analytics action name and as the evar/prop key when a dealer row is tapped.
     */
    private final static String DEALER_SEARCH_RESULT_TAP = "dealerSearchResultTap";

    /**
     * Passed to getLocationIcon when a row's icon is chosen; it starts as the app's current brand.
     */
    int brand;

    /**
     * The unfiltered location list, shown when not in general mode and useFilteredTypeLocations is
     * false; elements may be dealers, shops or other implementations.
     */
    ArrayList<? extends PelvizoLocationInterface> typeLocations;
    /**
     * Shown only when the adapter is in typed mode and useFilteredTypeLocations is true.
     */
    ArrayList<? extends PelvizoLocationInterface> typeLocationsFiltered;
    /**
     * Autocomplete predictions shown in general mode; a null list counts as zero rows.
     */
    ArrayList<AutocompletePrediction> generalLocations;

    /**
     * Starts false, so a new adapter shows the unfiltered typed list until a switch method is
     * called.
     */
    boolean inGeneralLocationsMode;
    boolean useFilteredTypeLocations;

    OssLocationListAdapterCallback callback;
    /**
     * Origin for distance text; when null, the distance view is still made visible but its text is
     * not set.
     */
    LatLng typedLocationsSearchFromLocation;
    private Context mContext;

    /**
     * Receiver for every user action on a row; the adapter does no navigation or dialing itself.
     */
    public interface OssLocationListAdapterCallback {
        void onTypeLocationClicked(PelvizoLocationInterface location);

        void onGeneralLocationClicked(AutocompletePrediction location);

        /**
         * Called only for shops whose three ids are all non-empty, since the Get Estimate button
         * is hidden otherwise.
         */
        void onGetEstimateClick(String shopId, String bodyShopId, String bodyShopLocationId);

        void onBookNowClick(PelvizoDealer dealer);

        void onPhoneNumberClick(String phoneNumber);
    }

    /**
     * Holds one row's views, looked up once when the row is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
         TextView title;
         TextView distance;
         ImageView icon;
         TextView subTitle;
         LinearLayout ossBadge;
         CallToActionButton mBtnBookNow;
         CallToActionButton mBtnGetEstimate;
         ImageView mImgExpressLogo;
         ImageView mImgPickUpNDrop;
         CustomFontTextView mTxvPhone;
         CustomFontTextView mTxvOssBadge;
         RelativeLayout mRlContainer;


        ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.locations_list_title);
            distance = (TextView) v.findViewById(R.id.locations_list_distance);
            icon = (ImageView) v.findViewById(R.id.locations_list_icon);
            subTitle = (TextView) v.findViewById(R.id.locations_list_subtitle);
            ossBadge = (LinearLayout) v.findViewById(R.id.dealer_detail_oss_badge);
            // The badge text is found inside the ossBadge container, not the whole row, so the
            // layout must nest it there.
            mTxvOssBadge = (CustomFontTextView) ossBadge.findViewById(R.id.txv_vw_online_scheduling_available_tag);
            mTxvPhone = (CustomFontTextView) v.findViewById(R.id.txv_adapter_oss_search_dealer_phone);
            mBtnBookNow = (CallToActionButton) v.findViewById(R.id.btn_adaper_oss_search_dealer_book_now);
            mBtnGetEstimate = (CallToActionButton) v.findViewById(R.id.btn_adaper_oss_search_dealer_get_estimate);
            mImgExpressLogo = (ImageView) v.findViewById(R.id.img_adapter_oss_search_dealer_express_logo);
            mImgPickUpNDrop = (ImageView) v.findViewById(R.id.img_adapter_oss_search_dealer_pick_up_drop_logo);
            mRlContainer = (RelativeLayout) v.findViewById(R.id.rl_adapter_oss_select_dealer_container);
        }
    }

    /**
     * The callback is used from click listeners without a null check, so it must be non-null.
     */
    public OssLocationListAdapter(Context context, OssLocationListAdapterCallback callback) {
        mContext = context;
        this.callback = callback;

        // The brand is read once here; later changes reach the adapter only through setBrand.
        brand = PelvizoApp.getInstance().getCurrentBrand();
    }

    /**
     * Rebinds every row so the icons are fetched again for the new brand.
     */
    public void setBrand(int brand) {
        this.brand = brand;
        notifyDataSetChanged();
    }

    /**
     * A new prediction list refreshes the view only in general mode; otherwise it waits for
     * switchToGeneralLocationsMode.
     */
    public void setGeneralLocations(ArrayList<AutocompletePrediction> locations) {
        generalLocations = locations;

        if (inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<AutocompletePrediction> getGeneralLocations() {
        return generalLocations;
    }

    /**
     * The search origin is stored with the list because distances are measured from it at bind
     * time. The refresh runs in typed mode even when the filtered list is the one shown.
     */
    public void setTypedLocations(ArrayList<? extends PelvizoLocationInterface> locations, LatLng searchLocation) {
        typeLocations = locations;
        typedLocationsSearchFromLocation = searchLocation;

        if (!inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the stored list as is, which may be null if it was never set.
     */
    public ArrayList<? extends PelvizoLocationInterface> getTypedLocations(boolean filtered) {
        return filtered ? typeLocationsFiltered : typeLocations;
    }

    /**
     * Refreshes only when the filtered list is actually visible, meaning typed mode with filtering
     * on.
     */
    public void setTypedLocationsFiltered(ArrayList<? extends PelvizoLocationInterface> locations) {
        typeLocationsFiltered = locations;

        if (!inGeneralLocationsMode) {
            if (useFilteredTypeLocations) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Forwards straight to the callback, with none of the analytics that a tapped row would send.
     */
    public void selectGeneralLocation(AutocompletePrediction location) {
        callback.onGeneralLocationClicked(location);
    }

    public void switchToGeneralLocationsMode() {
        inGeneralLocationsMode = true;
        notifyDataSetChanged();
    }

    /**
     * The filter choice is made only here, so it lasts until the next call.
     */
    public void switchToTypedLocationsMode(boolean filtered) {
        inGeneralLocationsMode = false;
        useFilteredTypeLocations = filtered;

        notifyDataSetChanged();
    }

    public boolean isInGeneralLocationsMode() {
        return inGeneralLocationsMode;
    }

    @Override
    public OssLocationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // used for layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_oss_search_dealer, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Each branch sets only some views; for example, mRlContainer is hidden for predictions
        // and no branch shows it again. Marking the holder non-recyclable keeps one row kind's
        // view state from reaching another row.
        holder.setIsRecyclable(false);

        if (inGeneralLocationsMode) {
            final AutocompletePrediction location = generalLocations.get(position);
            // Rows are numbered from one, so position 0 with primary text "Paris" shows "1 .
            // Paris"; the null argument asks for the text without a style.
            holder.title.setText(String.format("%s . %s", (position + 1),
                    location.getPrimaryText(null)));
            holder.distance.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.subTitle.setText(location.getSecondaryText(null));
            holder.mTxvPhone.setVisibility(View.GONE);
            holder.mTxvOssBadge.setVisibility(View.GONE);
            holder.ossBadge.setVisibility(View.GONE);
            holder.mBtnBookNow.setVisibility(View.GONE);
            holder.mBtnGetEstimate.setVisibility(View.GONE);
            holder.mImgExpressLogo.setVisibility(View.GONE);
            holder.mImgPickUpNDrop.setVisibility(View.GONE);
            holder.mRlContainer.setVisibility(View.GONE);

            // The position is stored on the view, and the click handler reads the prediction from
            // the current list when the tap happens.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onGeneralLocationClicked(generalLocations.get((Integer) holder.itemView.getTag()));
                }
            });
        } else {
            // Location
            final PelvizoLocationInterface baseLocation;
            // The list is picked the same way as in getItemCount, so position stays within its
            // size.
            if (useFilteredTypeLocations) {
                baseLocation = typeLocationsFiltered.get(position);
            } else {
                baseLocation = typeLocations.get(position);
            }
            // cast object to among dealer and shop
            PelvizoDealer dealer;
            AutobodyShop shop;

            try {
                // The test matches the exact runtime class name, ignoring case, so subclasses of
                // PelvizoDealer or AutobodyShop fall into the neither branch, unlike an instanceof
                // test.
                if (baseLocation.getClass().getName().equalsIgnoreCase("com.pelvizo.companion.data.PelvizoDealer")) {

                    dealer = (PelvizoDealer) baseLocation;
                    shop = null;

                } else if (baseLocation.getClass().getName().equalsIgnoreCase("com.pelvizo.companion.networking.autobodylocator.AutobodyShop")) {

                    dealer = null;
                    shop = (AutobodyShop) baseLocation;

                } else {

                    // object is of neither type
                    dealer = null;
                    shop = null;

                }
            } catch (Exception ex) {
                dealer = null;
                shop = null;
                Log.e("ClassCastException", "Error while casting object");
            }
            // show fields according to the supported class
            if (dealer != null) {
                // set Online Scheduling
                holder.mTxvOssBadge.setText(dealer.supportsOSS() ? mContext.getString(R.string.online_schd_available) : mContext.getString(R.string.online_schd_not_available));
                // Book Now appears only for dealers that support online scheduling; its page name
                // comes from a string resource.
                if (dealer.supportsOSS()) {
                    holder.mBtnBookNow.setVisibility(View.VISIBLE);
                    holder.mBtnBookNow.setPageName(mContext.getString(R.string.OSS_Entry_Error_NoPreferredDealer_Button));
                    final PelvizoDealer finalDealer = dealer;
                    holder.mBtnBookNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The start action is logged before the callback runs.
                            AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                            callback.onBookNowClick(finalDealer);
                        }
                    });
                } else {
                    holder.mBtnBookNow.setVisibility(View.GONE);
                }

                // set Express and Pick-up ~ Drop logo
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

                // select which phone number to display
                String phoneNumber = null;
                if (!TextUtils.isEmpty(dealer.getPhone())) {
                    phoneNumber = dealer.getPhone();
                } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
                    phoneNumber = dealer.getSalesPhone();
                } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
                    phoneNumber = dealer.getServicePhone();
                } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
                    phoneNumber = dealer.getPartsPhone();
                } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
                    phoneNumber = dealer.getBodyShopPhone();
                }

                if (phoneNumber != null) {
                    final String dealerPhone = phoneNumber;

                    // set phone number and underline it
                    SpannableString spannableString = new SpannableString(Util.formatPhoneNumber(dealerPhone));
                    // The underline spans the whole formatted string; flags 0 gives default span
                    // behaviour.
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                    holder.mTxvPhone.setText(spannableString);
                    holder.mTxvPhone.setVisibility(View.VISIBLE);

                    // listen to phone number click
                    holder.mTxvPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "Phone Number", mContext.getString(R.string.OSS_Entry_Error_NoPreferredDealer_Button));
                            callback.onPhoneNumberClick(dealerPhone);
                        }
                    });

                } else {
                    holder.mTxvPhone.setVisibility(View.GONE);
                }

                // set spannable string for location title
                final SpannableString mLocationTitle = new SpannableString(String.format("%s . %s", position + 1, dealer.getLocationTitle()));

                // underline location title
                mLocationTitle.setSpan(new UnderlineSpan(), 0, mLocationTitle.length(), 0);

                holder.title.setText(mLocationTitle);
                holder.distance.setVisibility(View.VISIBLE);
                if (typedLocationsSearchFromLocation != null) {
                    String distance = dealer.getLocationDistanceMiles(
                            typedLocationsSearchFromLocation.latitude, typedLocationsSearchFromLocation.longitude);
                    // The distance string goes into a resource format string, formatted with
                    // Locale.US so the result does not follow the device locale.
                    holder.distance.setText(String.format(Locale.US, holder.itemView.getContext().getResources().getString(R.string.App_Unit_Miles_Formatted), distance));
                }
                // getLocationIcon is called a second time when the icon is set, so both calls must
                // give the same result for the check to hold.
                if (dealer.getLocationIcon(holder.itemView.getContext(), brand) == null) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(dealer.getLocationIcon(holder.itemView.getContext(), brand));
                }

                // The address is shown only when street, city, state and ZIP are all non-empty. It
                // takes two lines: street, then city, state and the formatted ZIP.
                if (!TextUtils.isEmpty(dealer.getAddress()) && !TextUtils.isEmpty(dealer.getCity())
                        && !TextUtils.isEmpty(dealer.getState()) && !TextUtils.isEmpty(dealer.getZipCode())) {
                    holder.subTitle.setVisibility(View.VISIBLE);
                    String subTitle = dealer.getAddress() + "\n"
                            + dealer.getCity() + ", " + dealer.getState() + " " + Util.formatZipCode(dealer.getZipCode());
                    holder.subTitle.setText(subTitle);
                } else {
                    holder.subTitle.setVisibility(View.GONE);
                }
                // An effectively final copy, so the anonymous listener can capture the dealer.
                final PelvizoDealer finalLocation = dealer;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsUtil.adobeTrackAction(DEALER_SEARCH_RESULT_TAP, DEALER_SEARCH_RESULT_TAP, "default", null);
                        PropsAndEvars propsData = new PropsAndEvars();
                        // The tracked value is the title as shown, so it includes the "n . "
                        // position prefix.
                        propsData.addBothEvarAndProp(DEALER_SEARCH_RESULT_TAP, holder.title.getText().toString());
                        AnalyticsUtil.adobeTrackActionWithGlobals(DEALER_SEARCH_RESULT_TAP, propsData);
                        callback.onTypeLocationClicked(finalLocation);
                    }
                });
            } else if (shop != null) {
                // Set Online Scheduling
                holder.mTxvOssBadge.setVisibility(View.GONE);
                holder.ossBadge.setVisibility(View.GONE);

                // check if the shop has all mandatory get estimate parameters
                if (TextUtils.isEmpty(shop.getShopId()) || TextUtils.isEmpty(shop.getBodyShopId())
                        || TextUtils.isEmpty(shop.getBodyShopLocationId())) {
                    holder.mBtnGetEstimate.setVisibility(View.GONE);
                } else {
                    holder.mBtnGetEstimate.setVisibility(View.VISIBLE);
                    holder.mBtnGetEstimate.setPageName(mContext.getString(R.string.find_certified_dealer_list));
                    // The right-hand icon is set on every bind in which the button is shown.
                    holder.mBtnGetEstimate.setButtonRightIcon(ContextCompat.getDrawable(mContext,
                            R.drawable.icon_external_link_white));
                    final AutobodyShop finalShop = shop;
                    holder.mBtnGetEstimate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onGetEstimateClick(finalShop.getShopId(), finalShop.getBodyShopId(), finalShop.getBodyShopLocationId());
                        }
                    });
                }

                // hide pick-up and drop as well as express
                holder.mImgExpressLogo.setVisibility(View.GONE);
                holder.mImgPickUpNDrop.setVisibility(View.GONE);

                // show phone number
                // check if body shop has a phone number
                if (!TextUtils.isEmpty(shop.getPhone())) {
                    final String shopPhone = shop.getPhone();
                    // set phone number and underline it
                    SpannableString spannableString = new SpannableString(Util.formatPhoneNumber(shopPhone));
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                    holder.mTxvPhone.setText(spannableString);
                    holder.mTxvPhone.setVisibility(View.VISIBLE);

                    // listen to phone number click
                    holder.mTxvPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same phone action as for dealers, but the page label comes from the
                            // find-certified-dealer string.
                            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "Phone Number", mContext.getString(R.string.find_certified_dealer_list));
                            callback.onPhoneNumberClick(shopPhone);
                        }
                    });
                } else {
                    holder.mTxvPhone.setVisibility(View.GONE);
                }

                // show location title
                if (!TextUtils.isEmpty(shop.getLocationTitle())) {
                    final SpannableString mLocationTitle = new SpannableString(String.format("%s . %s", position + 1, shop.getLocationTitle()));

                    // underline location title
                    mLocationTitle.setSpan(new UnderlineSpan(), 0, mLocationTitle.length(), 0);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(mLocationTitle);
                } else {
                    holder.title.setVisibility(View.GONE);
                }

                // show distance
                holder.distance.setVisibility(View.VISIBLE);
                // Distance is measured from the same search origin used for dealers.
                if (typedLocationsSearchFromLocation != null) {
                    String distance = shop.getLocationDistanceMiles(
                            typedLocationsSearchFromLocation.latitude, typedLocationsSearchFromLocation.longitude);
                    holder.distance.setText(String.format(Locale.US, holder.itemView.getContext().getResources().getString(R.string.App_Unit_Miles_Formatted), distance));
                }

                // shows shop logo
                if (shop.getLocationIcon(holder.itemView.getContext(), brand) == null) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(shop.getLocationIcon(holder.itemView.getContext(), brand));
                }

                // show address
                if (!TextUtils.isEmpty(shop.getAddress1()) && !TextUtils.isEmpty(shop.getCity())
                        && !TextUtils.isEmpty(shop.getState()) && !TextUtils.isEmpty(shop.getZipcode())) {
                    holder.subTitle.setVisibility(View.VISIBLE);
                    String subTitle = shop.getAddress1() + "\n"
                            + shop.getCity() + ", " + shop.getState() + " " + Util.formatZipCode(shop.getZipcode());
                    holder.subTitle.setText(subTitle);
                } else {
                    holder.subTitle.setVisibility(View.GONE);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PropsAndEvars propsData = new PropsAndEvars();
                        // baseLocation is the same object as shop, so this cast holds; the company
                        // name is tracked under the "favoriteShop" key.
                        propsData.addBothEvarAndProp("favoriteShop", ((AutobodyShop) baseLocation).getCompanyName());
                        AnalyticsUtil.adobeTrackAction("favoriteShop", propsData);
                        // The original list element is passed on, not the cast shop reference.
                        callback.onTypeLocationClicked(baseLocation);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Mirrors the list choice in onBindViewHolder. A null list gives zero rows, so the adapter
        // can be attached before any data arrives.
        if (inGeneralLocationsMode) {
            return generalLocations != null ? generalLocations.size() : 0;
        } else if (useFilteredTypeLocations) {
            return typeLocationsFiltered != null ? typeLocationsFiltered.size() : 0;
        } else {
            return typeLocations != null ? typeLocations.size() : 0;
        }
    }
}
