/*
 * A multi-position sheet showing a location header above a scrollable content area; the header
 * holds a title, city and state, a distance and an online-scheduling badge. init inflates the
 * header and builds a PositionTrackingScrollView, adds both as children, and hands the scroll view
 * to the parent as its scrolling child. addContent inflates the layout named by contentLayoutId
 * into that scroll view. Setting the title or the location text re-measures the header views and
 * recomputes the lowest sheet height from the header height, so the collapsed sheet still fits the
 * header. The scroll view reports whether it sits at the top, middle or bottom through a numeric
 * position code.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fiat.companion.R;

public class ActionSheetLocationDetails extends ActionSheetMultiPosition {

    public static interface Listener {
        void onLocationDetailsDismissed();
    }

    Listener listener;
    String locationTitle;
    String physicalLocation;
    String distance;

    TextView locationTitleTextView;
    PositionTrackingScrollView scrollView;
    TextView physicalLocationTV;
    TextView distanceTV;
    View headerWrapper;
    LinearLayout dealerOSSBadge;
    CustomFontTextView mTxvDealerOSSBadge;

    public void setDismissListener(Listener listener) {
        this.listener = listener;
    }

    public ActionSheetLocationDetails(Context context) {
        super(context);
        init(null, 0);
    }

    public ActionSheetLocationDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActionSheetLocationDetails(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setLocationTitle(String title) {
        locationTitle = title;
        setTitle();
        remeasure();
    }

    public void setLocationAndDistance(String location, String distanceInMiles) {
        physicalLocation = location;
        // "12.4" becomes "12.4 Miles"; null or empty becomes null, which hides the distance view.
        distance = TextUtils.isEmpty(distanceInMiles) ? null : distanceInMiles + " Miles";

        setLocationDetails();
        if (headerWrapper == null)
            return;
    }

    /**
     * The badge is made visible in both cases; only its text differs.
     */
    public void showOSSBadge(boolean isDealerOnlineSchedulerSupported) {
        if (isDealerOnlineSchedulerSupported) {
            dealerOSSBadge.setVisibility(View.VISIBLE);
            mTxvDealerOSSBadge.setText(getContext().getString(R.string.oss_supported_dealer_header_text));

        } else {
            dealerOSSBadge.setVisibility(View.VISIBLE);
            mTxvDealerOSSBadge.setText(getContext().getString(R.string.oss_non_supported_dealer_header_text));
        }
    }

    public void scrollDetailsContent(int xLocation, int yLocation) {
        scrollView.smoothScrollTo(xLocation, yLocation);
    }

    private void setTitle() {
        if (locationTitleTextView != null) {
            locationTitleTextView.setText(locationTitle);
            remeasure();
            calculateMinHeight();
        }
    }
    private void setLocationDetails(){
        // A null or empty location leaves the previous text in place.
        if (physicalLocation != null && !physicalLocation.isEmpty()) {
            physicalLocationTV.setText(physicalLocation);
        }

        if (distance != null && !distance.isEmpty()) {
            distanceTV.setVisibility(VISIBLE);
            distanceTV.setText(distance);
        } else {
            // INVISIBLE rather than GONE keeps the distance view's space, so the header height
            // does not shrink.
            distanceTV.setVisibility(INVISIBLE);
        }
        remeasure();
        calculateMinHeight();
    }

    private void remeasure(){
        // The width left for the header text is the screen width minus the side spacing and the
        // title's right margin; for example 1080 − 48 − 120 caps the measurement at 912 px.
        int parentWidth = getContext().getResources().getDisplayMetrics().widthPixels -
                getContext().getResources().getDimensionPixelSize(R.dimen.element_spacing_m) -
                getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_location_details_title_margin_right);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Relies on init having created all four views, because it dereferences them without null
        // checks.
        locationTitleTextView.measure(childWidthSpec, childHeightSpec);
        headerWrapper.measure(childWidthSpec,childHeightSpec);
        distanceTV.measure(childWidthSpec, childHeightSpec);
        physicalLocationTV.measure(childWidthSpec, childHeightSpec);
    }

    private void calculateMinHeight() {
        // A medHeight of 0 means the middle height is not known yet, and a break point computed
        // from it would be meaningless.
        if (headerWrapper == null || medHeight == 0)
            return;

        Resources res = getContext().getResources();
        // A header measuring 200 px plus 32 px of spacing gives 232; a 300 px search minimum
        // raises that to 300, and with a medHeight of 900 the break becomes (900 − 300) / 2 + 300
        // = 600.
        minHeight = headerWrapper.getMeasuredHeight() + res.getDimensionPixelSize(R.dimen.element_spacing_xl);

        // Min height needs to be at least R.dimen.action_sheet_location_search_minheight
        int searchMinHeight = getContext().getResources().getDimensionPixelSize(R.dimen.action_sheet_location_search_minheight);
        if (minHeight < searchMinHeight)
            minHeight = searchMinHeight;

        // Min med break height is half way between min height and med height
        minMedBreakHeight = ((medHeight - minHeight) / 2) + minHeight;

        // If currently at position 1, go to it again so that the new heights take hold
        if (currentPosition == SHEET_MIN)
            goToPosition(SHEET_MIN, false);
    }

    private void init(AttributeSet attrs, int defStyle) {
        Resources res = getContext().getResources();

        // The listener is told immediately, not after the sheet finishes moving to SHEET_GONE.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPosition(SHEET_GONE, true);
                if (listener != null)
                    listener.onLocationDetailsDismissed();
            }
        });

        // Create header wrapper
        headerWrapper = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.action_sheet_dealer_header, null);
        // Full width, wrapping height, with medium spacing on three sides and extra-large spacing
        // below.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(res.getDimensionPixelSize(R.dimen.element_spacing_m), res.getDimensionPixelSize(R.dimen.element_spacing_m),
                res.getDimensionPixelSize(R.dimen.element_spacing_m), res.getDimensionPixelSize(R.dimen.element_spacing_xl));
        headerWrapper.setLayoutParams(lp);

        // Create title TextView
        locationTitleTextView = (TextView) headerWrapper.findViewById(R.id.action_sheet_location_details_title);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Replaces the title's inflated layout params with wrap-content params and a fixed 100 px
        // right margin.
        lp.setMargins(0,0,100,0);
        locationTitleTextView.setLayoutParams(lp);


        physicalLocationTV = (TextView) headerWrapper.findViewById(R.id.dealer_detail_city_state);
        distanceTV = (TextView) headerWrapper.findViewById(R.id.dealer_detail_distance);
        dealerOSSBadge = (LinearLayout) headerWrapper.findViewById(R.id.dealer_detail_oss_badge);
        mTxvDealerOSSBadge = (CustomFontTextView) dealerOSSBadge.findViewById(R.id.txv_vw_online_scheduling_available_tag);
        addView(headerWrapper);

        if (!TextUtils.isEmpty(locationTitle))
            remeasure();

        // Create the content ScrollView
        scrollView = new PositionTrackingScrollView(getContext());
        RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Anchors the scroll view below the view with id action_sheet_header_wrapper, so content
        // fills the space under the header.
        contentLp.addRule(RelativeLayout.BELOW, R.id.action_sheet_header_wrapper);
        scrollView.setLayoutParams(contentLp);
        scrollView.setPadding(res.getDimensionPixelSize(R.dimen.element_spacing_m), 0, res.getDimensionPixelSize(R.dimen.element_spacing_m), 0);

        // The scroll view is offered focus before its children, which keeps focus from jumping
        // into the content.
        scrollView.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        scrollView.setVerticalScrollBarEnabled(false);

        addView(scrollView);

        // Covers content inflated before the scroll view existed; addContent skips the scroll view
        // when it is still null.
        if (contentView != null) {
            scrollView.addView(contentView);
        }

        // Registers the scroll view with the parent sheet as the child whose scrolling it tracks.
        setScrollingChild(scrollView);
    }

    @Override
    protected void addContent() {
        try {
            // Inflating with a null root returns the layout's root view; a non-ViewGroup root is
            // rethrown with a clearer message.
            contentView = (ViewGroup) inflate(getContext(), contentLayoutId, null);
        } catch (ClassCastException e) {
            throw new ClassCastException("Content view must be a ViewGroup.");
        }

        if (contentView == null) {
            return;
        }


        if(scrollView != null) {
            // A ScrollView accepts only one direct child, so any previous content is removed
            // before the new one is added.
            scrollView.removeAllViews();
            scrollView.addView(contentView);
        }
    }

    public static class PositionTrackingScrollView extends ScrollView implements PositionTrackingScrollingContent {

        /**
         * 6 is set at the top, 5 in between and 4 at the bottom; it starts at 6 because an
         * unscrolled view is at the top.
         */
        int svCurrentPosition = 6;

        public PositionTrackingScrollView(Context context) {
            super(context);
        }

        @Override
        public int getCurrentPosition() {
            return svCurrentPosition;
        }

        @Override
        public void scrollToPosTop() {
            smoothScrollTo(0, 0);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            boolean isAtBottom = false, isAtTop = false;

            //first we'll check if we're at the bottom
            View view = getChildAt(getChildCount()-1);
            // With a child bottom of 2000, a height of 800 and scrollY at 1200, diff is 0, so the
            // view counts as at the bottom.
            int diff = (view.getBottom() - (getHeight() + getScrollY()));

            if( diff <= 0 ){
                svCurrentPosition = 4;
                isAtBottom = true;
            }

            //now check if we're at the top
            view = getChildAt(0);
            // The top check runs second, so content shorter than the view, which is at both ends
            // at once, ends up as 6.
            diff = (getScrollY() - view.getTop());

            if( diff <= 0 ){
                svCurrentPosition = 6;
                isAtTop = true;
            }

            //else we're somewhere between the two
            if ( !isAtBottom && !isAtTop ) {
                svCurrentPosition = 5;
            }

            // The position code is updated before the superclass handles the scroll change.
            super.onScrollChanged(l,t,oldl,oldt);
        }
    }
}
