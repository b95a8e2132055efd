/*
 * Shows a dealer's title, address, distance, contact details, preferred-dealer toggle and a coupon
 * list inside a multi-position bottom sheet. The constructors build one header view holding every
 * widget, and the setters write their text into it. Each setter then measures the header
 * off-screen and derives the sheet's minimum height and the break point between the minimum and
 * medium positions. The close button and the find-another-dealer link both move the sheet to
 * SHEET_GONE and then notify the dismiss listener. Content from setContent goes into the inner
 * scroll view instead of directly into the sheet.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.features.offers.CouponListAdapter;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

/**
 * If using this action sheet, the data should be set in the following order.
 * 1. Title 2. Location and Distance 3. PhoneNumber and Web url
 *
 * You only need to provide as much data in above points as you desire to show in the Action Sheet.
 */
public class ActionSheetDealerDetailsForCoupon extends ActionSheetMultiPosition {

    public LinearLayout mCouponNotFoundContainer;
    /**
     * Listener interface notified when the dealer details are dismissed.
     */
    public interface Listener {
        /**
         * Called after the sheet has been sent to SHEET_GONE, from either the close button or the
         * find-another-dealer link.
         */
        public void onLocationDetailsDismissed();
    }

    String locationTitle;
    TextView locationTitleTextView;

    String physicalLocation;
    TextView physicalLocationTV;

    String distance;
    TextView distanceTV;

    String mPhoneNumber;
    TextView mTxvPhoneNumber;

    String mWebsite;
    TextView mTxvWebsite;

    TextView mTxvFindAnotherDealer;
    ImageView mImgYourDealer;
    LinearLayout mLlYourDealerContainer;
    LinearLayout mLlContactContainer;

    TextView mTxvYourDealer;
    boolean mYourDealer;

    public CouponListAdapter mCouponAdapter;
    public PositionTrackingRecyclerView mCouponList;

    /**
     * Root of the inflated header; every TextView and container below is looked up inside it, and
     * its measured height drives calculateMinHeight.
     */
    View headerWrapper;

    Listener listener;

    /**
     * Host for content layouts; addContent leaves the content unattached while this is null.
     */
    PositionTrackingScrollView scrollView;

    public FrameLayout mCouponListProgressBar;
    /**
     * Expanding progress bar inside the pop up view.
     */
    public BrandedProgressGif mProgressBar;

    public ActionSheetDealerDetailsForCoupon(Context context) {
        super(context);
        // Runs after the superclass constructor has built the base sheet, so close already exists
        // when init replaces its click handler.
        init(null, 0);
    }

    public ActionSheetDealerDetailsForCoupon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActionSheetDealerDetailsForCoupon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Sets the listener which should receive callbacks when actions occur inside this action sheet.
     *
     * @param locationListener Interface looking for the events.
     */
    public void setDismissListener(Listener locationListener) {
        listener = locationListener;
    }

    /**
     * Sets the name of the location to display.
     *
     * @param title The title of the location.
     */
    public void setLocationTitle(String title) {
        locationTitle = title;
        setTitle();
        // setTitle has already measured, but only when the title view exists; this call measures
        // again regardless.
        remeasure();
    }

    /**
     * Sets the physical location and the distance from the user.
     *
     * @param address            The physical location of the dealer (address).
     * @param distanceFromDealer The distance form the dealer, from the current GPS position.
     */
    public void setLocationAndDistance(String address, String distanceFromDealer) {
        // Reset first so a null or empty distance leaves the field null and setLocationDetails
        // hides the distance view instead of showing an old value.
        distance = null;

        physicalLocation = address;

        if (!TextUtils.isEmpty(distanceFromDealer)) {
            // For example "3.2" becomes "3.2 Miles"; the unit is always appended here, never by
            // the caller.
            distance = distanceFromDealer + " Miles";
        }

        setLocationDetails();

        if (headerWrapper == null) return;
    }

    public void setYourDealerViewText(boolean isYourDealer) {
        this.mYourDealer = isYourDealer;
        setDealerHeading();
    }

    public void showYourDealerView(int visibilityStatus) {
        mLlYourDealerContainer.setVisibility(visibilityStatus);
    }

    /**
     * Sets the dealer's phone number and website.
     *
     * @param phoneNumber The phone number of the dealer, formatted before display.
     * @param website     The website of the dealer.
     */
    public void setPhoneNumberAndWebsite(String phoneNumber, String website) {

        // Stored in its formatted form, so setContactDetails underlines exactly the text that is
        // shown.
        mPhoneNumber = Util.formatPhoneNumber(phoneNumber);
        this.mWebsite = website;
        setContactDetails();

    }

    public void scrollDetailsContent(int x, int y) {
        if (scrollView != null) {
            scrollView.smoothScrollTo(x, y);
        }
    }

    private void setTitle() {
        // The header views are looked up in init, so before that there is nothing to write the
        // title into.
        if (locationTitleTextView == null) return;

        if (locationTitleTextView != null) {
            locationTitleTextView.setText(locationTitle);
        }

        remeasure();
        // Runs after remeasure because it reads the header's freshly measured height.
        calculateMinHeight();
    }

    private void setLocationDetails() {

        // A null or empty address keeps whatever text the view already shows.
        if (physicalLocation != null && !physicalLocation.isEmpty()) {
            physicalLocationTV.setText(physicalLocation);
        }

        if (distance != null && !distance.isEmpty()) {
            distanceTV.setVisibility(View.VISIBLE);
            distanceTV.setText(distance);
        } else {
            // INVISIBLE keeps the distance's space in the header, so the header height does not
            // change when the distance comes and goes.
            distanceTV.setVisibility(View.INVISIBLE);
        }

        remeasure();
        calculateMinHeight();
    }

    private void setContactDetails() {

        if (!TextUtils.isEmpty(mPhoneNumber)) {
            mTxvPhoneNumber.setVisibility(View.VISIBLE);

            SpannableString content = new SpannableString(mPhoneNumber);
            // The underline spans the whole number, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, mPhoneNumber.length(), 0);
            mTxvPhoneNumber.setText(content);

        } else {
            // GONE removes the row's space, which shrinks the measured header and therefore the
            // minimum sheet height.
            mTxvPhoneNumber.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mWebsite)) {
            mTxvWebsite.setVisibility(View.VISIBLE);
            // Only visibility and colour change here; the colour follows the brand of the current
            // user's current vehicle, so that user and vehicle must be set.
            mTxvWebsite.setTextColor(ContextCompat.getColor(getContext(),
                    BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand())));
        } else {
            mTxvWebsite.setVisibility(View.GONE);
        }
        remeasure();
        calculateMinHeight();
    }

    private void setDealerHeading() {
        // Picks both the label and the filled or empty brand star from the one flag, so they
        // always agree.
        if (mYourDealer) {
            mTxvYourDealer.setText(getContext().getString(R.string.your_dealer));
            mImgYourDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeFilled(PelvizoApp.getInstance().getCurrentBrand())));
        } else {
            mTxvYourDealer.setText(getContext().getString(R.string.make_your_dealer));
            mImgYourDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeEmpty(PelvizoApp.getInstance().getCurrentBrand())));
        }
        remeasure();
        calculateMinHeight();
    }

    private void remeasure() {
        // The available width is the screen width minus two margins, e.g. 1080 - 48 - 96 = 936 px
        // if those dimens resolve to 48 and 96.
        int contentWidth = getContext().getResources().getDisplayMetrics().widthPixels -
                getContext().getResources().getDimensionPixelSize(R.dimen.element_spacing_m) -
                getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_location_details_title_margin_right);

        // AT_MOST lets text wrap within that width, and UNSPECIFIED height lets each view report
        // its full natural height before any layout pass has run.
        int widthMS = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
        int heightMS = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        locationTitleTextView.measure(widthMS, heightMS);
        headerWrapper.measure(widthMS, heightMS);

        distanceTV.measure(widthMS, heightMS);
        physicalLocationTV.measure(widthMS, heightMS);
        mTxvFindAnotherDealer.measure(widthMS, heightMS);
        mLlContactContainer.measure(widthMS, heightMS);
        mLlYourDealerContainer.measure(widthMS, heightMS);
    }

    private void calculateMinHeight() {
        // medHeight of 0 means the medium position is not known yet, and the break point below
        // would be meaningless.
        if ((headerWrapper == null) || (medHeight == 0)) return;

        Resources resources = getContext().getResources();

        // Derived from the header alone; example: header 300 + xl spacing 40 = 340, raised to a
        // search minimum of 400 if that dimen is larger.
        minHeight = headerWrapper.getMeasuredHeight();

        int minHeightMargin = resources.getDimensionPixelSize(R.dimen.element_spacing_xl);

        minHeight += minHeightMargin;

        int searchMinHeight = getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_location_search_minheight);

        if (minHeight < searchMinHeight) {
            minHeight = searchMinHeight;
        }

        // Midpoint between the minimum and medium heights; with minHeight 400 and medHeight 1000
        // this gives 400 + 300 = 700.
        minMedBreakHeight = minHeight + ((medHeight - minHeight) / 2);

        // If at the minimum position, re-apply it with the new heights
        if (currentPosition == SHEET_MIN) {
            // Re-applies the minimum so a sheet resting there follows the header's new height.
            goToPosition(SHEET_MIN, false);
        }
    }

    private void init(AttributeSet attrs, int defStyle) {

        Resources resources = getContext().getResources();

        //override the default close behavior
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPosition(SHEET_GONE, true);

                if (listener != null) {
                    listener.onLocationDetailsDismissed();
                }
            }
        });

        //inflate the location header.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerWrapper = inflater.inflate(R.layout.action_sheet_dealer_detail_coupon_header, null);
        RelativeLayout.LayoutParams wrapperLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins on left, top and right only; the bottom edge has none.
        wrapperLayout.setMargins(resources.getDimensionPixelSize(R.dimen.element_spacing_m),
                resources.getDimensionPixelSize(R.dimen.element_spacing_m),
                resources.getDimensionPixelSize(R.dimen.element_spacing_m),
                0);
        headerWrapper.setLayoutParams(wrapperLayout);

        locationTitleTextView = (TextView) headerWrapper.findViewById(R.id.action_sheet_dealer_details_coupon_header_title);
        physicalLocationTV = (TextView) headerWrapper.findViewById(R.id.action_sheet_dealer_details_coupon_header_city_state);
        distanceTV = (TextView) headerWrapper.findViewById(R.id.action_sheet_dealer_details_coupon_header_distance);
        mTxvPhoneNumber = (TextView) headerWrapper.findViewById(R.id.action_sheet_dealer_details_coupon_header_phone_number);
        mTxvWebsite = (TextView) headerWrapper.findViewById(R.id.action_sheet_dealer_details_coupon_header_website);
        mTxvFindAnotherDealer = (TextView) headerWrapper.findViewById(R.id.action_sheet_dealer_details_coupon_header_find_another_dealer);
        mLlYourDealerContainer = (LinearLayout) headerWrapper.findViewById(R.id.ll_action_sheet_dealer_details_coupon_header_your_dealer_container);
        mImgYourDealer = (ImageView) headerWrapper.findViewById(R.id.img_action_sheet_dealer_details_coupon_header_your_dealer);
        mLlContactContainer = (LinearLayout) headerWrapper.findViewById(R.id.ll_action_sheet_dealer_details_coupon_header_contact_container);
        mTxvYourDealer = (TextView) headerWrapper.findViewById(R.id.txv_img_action_sheet_dealer_details_coupon_header_your_dealer);
        mCouponList = (PositionTrackingRecyclerView) headerWrapper.findViewById(R.id.rl_frg_dealer_coupon_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The coupon list needs a layout manager before an adapter is attached, otherwise it shows
        // no items.
        mCouponList.setLayoutManager(linearLayoutManager);
        mCouponNotFoundContainer = (LinearLayout) headerWrapper.findViewById(R.id.ll_dealer_coupon_list_no_results_found_wrapper);
        mCouponListProgressBar = (FrameLayout) headerWrapper.findViewById(R.id.frm_frg_dealer_coupon_list_progress_bar_container);
        mProgressBar = (BrandedProgressGif) headerWrapper.findViewById(R.id.frg_dealer_coupon_list_progress_bar);
        mTxvFindAnotherDealer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the click to analytics before hiding the sheet, so the event is recorded
                // even if the listener then replaces the screen.
                AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", getContext().getString(R.string.find_another_dealer), getContext().getString(R.string.your_pelvizo_offer));
                goToPosition(SHEET_GONE, true);

                if (listener != null) {
                    listener.onLocationDetailsDismissed();
                }
            }
        });

        this.addView(headerWrapper);

        // At construction no title has been set yet, so the header is first measured only when a
        // setter runs.
        if (!TextUtils.isEmpty(locationTitle)) {
            remeasure();
        }

        //setup the scroll view
        setScrollingChild(scrollView);
    }

    public void setPhoneNumberClickListener(OnClickListener listener) {
        mTxvPhoneNumber.setOnClickListener(listener);
    }

    public void setWebsiteClickListener(OnClickListener listener) {
        mTxvWebsite.setOnClickListener(listener);
    }

    public void setMakeYourPreferredDealer(OnClickListener listener) {
        mLlYourDealerContainer.setOnClickListener(listener);
    }

    @Override
    protected void addContent() {
        try {
            // Unlike the base version, contentView is not cleared first and the content is never
            // added to the sheet itself.
            contentView = (ViewGroup) inflate(getContext(), contentLayoutId, null);
        } catch (ClassCastException cce) {
            throw new ClassCastException("Content view must be a ViewGroup.");
        }

        if (contentView == null) return;

        if (scrollView != null) {
            // A ScrollView accepts only one direct child, so the old content must be removed
            // before the new one is added.
            scrollView.removeAllViews();
            scrollView.addView(contentView);
        }

    }

    /**
     * Scroll view that records whether its content is at the top, at the bottom or in between, for
     * getCurrentPosition.
     */
    public static class PositionTrackingScrollView extends ScrollView implements PositionTrackingScrollingContent {
        int svCurrentPosition;

        protected PositionTrackingScrollView() {
            super(null);
        }

        @Override
        public int getCurrentPosition() {
            return svCurrentPosition;
        }

        @Override
        public void scrollToPosTop() {
            smoothScrollTo(0, 0);
        }

        // positions: 4 = bottom reached, 6 = top reached, 5 = in between
        @Override
        protected void onScrollChanged(int l, int t, int ol, int ot) {
            boolean foundPosition = false;
            // The scroll view has a single child, so the last child and the first child are the
            // same view.
            View child = getChildAt(getChildCount() - 1);
            int diff = (child.getBottom() - (getHeight() + getScrollY()));// Calculate the scrolldiff
            // Example: child bottom 1200, view height 800, scrollY 400 gives diff 0, which is the
            // bottom.
            if (diff <= 0)  // if diff is zero, then the bottom has been reached
            {
                svCurrentPosition = 4;
                foundPosition = true;
            }

            View topChild = getChildAt(0);
            int diffTop = getScrollY() - topChild.getTop();
            // Tested after the bottom check so that content shorter than the view, which is at
            // both ends at once, reports 6.
            if (diffTop <= 0) {
                svCurrentPosition = 6;
                foundPosition = true;
            }

            // Neither end reached, so the content is somewhere in between and the position is 5.
            if (!foundPosition) svCurrentPosition = 5;

            super.onScrollChanged(l, t, ol, ot);
        }

    }
}
