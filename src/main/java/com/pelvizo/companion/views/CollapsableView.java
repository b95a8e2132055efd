/*
 * A header with a chevron that expands or collapses a holder of child views, animating its own
 * layout height. init inflates the layout, starts closed with the children hidden, and shrinks the
 * view to the closed height after the first layout pass. Each header tap flips the closed flag and
 * animates between the current height and either the measured full height or the closed height,
 * rotating the chevron along the way. Every height step goes through resizeView, which tells an
 * optional callback how much the height changed. The one-argument addView and removeAllViews act
 * on the children holder, not on the view itself.
 */
package com.pelvizo.companion.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.util.BrandUtil;

public class CollapsableView extends LinearLayout {

    private ImageView              arrowImage;
    private RelativeLayout         collapsableHeaderLayout;
    private CustomFontTextView     collapsableHeaderText;
    private LinearLayout           childLayout;
    private int                    currentBrand;
    private boolean                closed;
    private AnimatingCallback      callback;
    private String                 title;

    /**
     * Called on every animation step with the change in layout height, so a containing view can
     * adjust its own layout.
     */
    public interface AnimatingCallback{
        void viewAnimating(CollapsableView collapsableView, int heightDelta);
    }

    public CollapsableView(Context context) {
        super(context);
        init(null, 0);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setCallback(AnimatingCallback callback) {
        this.callback = callback;
    }

    public CollapsableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    /**
     * Changes only the displayed header text; the title field used for analytics keeps its XML
     * value.
     */
    public void setTitle(String text){
        if(text != null)
            collapsableHeaderText.setText(text);
    }

    public CollapsableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.layout_collapsable_view, this);
        // The view starts closed, matching the hidden children holder below.
        closed = true;
        collapsableHeaderLayout = (RelativeLayout) findViewById(R.id.collapsable_header_container);
        collapsableHeaderText = (CustomFontTextView) findViewById(R.id.collapsable_header_title);
        arrowImage     = (ImageView)        findViewById(R.id.collapsable_header_chevron);
        childLayout    = (LinearLayout)     findViewById(R.id.collapsable_children_holder);
        childLayout.setVisibility(GONE);

        ViewTreeObserver vto = getViewTreeObserver();
        // Runs once after the first layout, when layout params exist, to set the height to the
        // closed dimension; the listener then removes itself.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeView((int) getResources().getDimension(R.dimen.collapsable_closed_height));
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, com.pelvizo.companion.R.styleable.collapsable_view, defStyle, 0);
            title = a.getString(0);
            // Falls back to a placeholder header text when the XML gives no title.
            collapsableHeaderText.setText(title != null ? title : "Collapsable Title");
            a.recycle();
        }

        collapsableHeaderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics are sent only when opening. The dealerInfo value is the sales-hours or
                // service-hours title when the XML title matches one of them (ignoring case), and
                // the services section title otherwise.
                if(closed){
                    AnalyticsUtil.adobeTrackAction("dealerInfo", "dealerInfo", "default", null);
                    PropsAndEvars globalPropsandEvars = new PropsAndEvars();
                    if(title != null && title.equalsIgnoreCase(getResources().getString(R.string.dealer_sales_hours_title))) {
                        globalPropsandEvars.addBothEvarAndProp("dealerInfo", getResources().getString(R.string.dealer_sales_hours_title));
                    } else if(title != null && title.equalsIgnoreCase(getResources().getString(R.string.dealer_service_hours_title))) {
                        globalPropsandEvars.addBothEvarAndProp("dealerInfo", getResources().getString(R.string.dealer_service_hours_title));
                    } else {
                        globalPropsandEvars.addBothEvarAndProp("dealerInfo", getResources().getString(R.string.findadealer_detail_services_section_title));
                    }
                    AnalyticsUtil.adobeTrackActionWithGlobals("dealerInfo",globalPropsandEvars);
                    closed = false;
                    // The children must be visible before the measure call below, or they would
                    // add nothing to the measured height.
                    childLayout.setVisibility(VISIBLE);

                    // create the animator, finding out what the wrap content size is
                    CollapsableView.this.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Animates from the current height to the full height just measured with the
                    // exact width and unbounded height.
                    final ValueAnimator animator = ValueAnimator.ofFloat(getHeight(), CollapsableView.this.getMeasuredHeight());
                    animator.setDuration(300);// length in milliseconds
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The chevron turns with progress: a fraction of 0.5 gives 90 degrees
                            // and a full run gives 180.
                            arrowImage.setRotation(animation.getAnimatedFraction() * 180);
                            resizeView( ((Float)animation.getAnimatedValue()).intValue() );
                        }
                    });
                    animator.start();
                } else{
                    closed = true;
                    // animate back down to the closed height
                    final ValueAnimator animator = ValueAnimator.ofFloat(getHeight(), getResources().getDimension(R.dimen.collapsable_closed_height));
                    animator.setDuration(300);// length in milliseconds
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            arrowImage.setRotation((1 - animation.getAnimatedFraction()) * 180);
                            resizeView(((Float) animation.getAnimatedValue()).intValue());
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Hides the children only if no tap reopened the view during the
                            // animation.
                            if(closed)
                                childLayout.setVisibility(GONE);
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            childLayout.setVisibility(GONE);
                        }
                    });

                    animator.start();
                }
            }
        });
    }

    public void setBrand(int brand){
        currentBrand = brand;
        // SRC_ATOP recolours only the chevron's opaque pixels, using
        // BrandUtil.getCurrentBrandColor().
        arrowImage.setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getCurrentBrandColor()), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void removeAllViews(){
        childLayout.removeAllViews();
    }

    @Override
    public void addView(View child){
        childLayout.addView(child);
    }

    /**
     * The layout params must already exist. For example, going from height 100 to 130 reports a
     * diff of 30. On the first call the stored height may be a negative constant such as
     * WRAP_CONTENT (-2), and the diff then includes that value.
     */
    private void resizeView(int newHeight) {
        int diff = newHeight - getLayoutParams().height;
        getLayoutParams().height = newHeight;
        requestLayout();
        if(callback != null)
            callback.viewAnimating(this, diff);
    }

}
