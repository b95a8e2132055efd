/*
 * A bottom sheet view that opens by animating its layout height from zero up to its full measured
 * content height, and closes by animating that height back to zero. addContent sets the content
 * margins and measures the sheet at screen width, which fixes maxHeight and a minHeight of three
 * quarters of it. show and dismiss throw until that measurement has run, so content must be added
 * first. The drag hooks resize the sheet as the finger moves, never below minHeight. On release
 * the sheet either dismisses or springs back to full height, and the listener hears when the first
 * show ends and when a dismiss ends.
 */
package com.pelvizo.companion.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fiat.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;

public class ActionSheetDialog extends ActionSheet {

    /**
     * -1 marks "not yet measured"; dismiss rejects only exactly -1, while show rejects any value
     * of zero or less.
     */
    int maxHeight = -1;
    /**
     * Drag threshold set to three quarters of maxHeight; below it a released drag dismisses the
     * sheet.
     */
    int minHeight;

    public static interface ActionSheetListener {
        void onActionSheetDismissed();

        void onActionSheetShown();
    }

    ActionSheetDialog.ActionSheetListener listener;

    public void setActionSheetListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    public ActionSheetDialog(Context context) {
        super(context);
        init(null, 0);
    }


    public ActionSheetDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActionSheetDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The sheet stays hidden until show makes it visible.
        setVisibility(INVISIBLE);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is recorded before the collapse animation starts.
                AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "close", null);
                dismiss();
            }
        });
    }

    // Sets the content margins, then measures the sheet to get the heights used when showing it
    @Override
    protected void addContent() {
        super.addContent();
        int margin = getResources().getDimensionPixelSize(R.dimen.action_sheet_content_top_margin);
        if (contentView != null) {
            RelativeLayout.LayoutParams contentLp = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            contentLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            contentLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            contentLp.setMargins(0, margin, 0, 0);
            contentView.setLayoutParams(contentLp);
        }

        calculateHeights();
    }

    private void calculateHeights() {
        int parentWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // AT_MOST screen width with an UNSPECIFIED height lets the sheet report the full height
        // its content wants, which becomes the open height.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(childWidthSpec, childHeightSpec);
        maxHeight = getMeasuredHeight();

        // The cast truncates, so a maxHeight of 901 gives 675.75, stored as 675.
        minHeight = (int) (maxHeight * 0.75);
    }

    public void show(boolean initialShow, boolean animate) {
        show(initialShow, animate, null);
    }

    public void show(final boolean initialShow, final boolean animate, final Animator.AnimatorListener listener) {
        if (maxHeight <= 0) {
            throw new IllegalStateException("Cannot call show until content height has been calculated");
        }

        // A first show grows from zero; any other show starts from the current height, such as the
        // height left by a drag.
        int currentHeight = (initialShow ? 0 : getMeasuredHeight());

        if (animate) {
            // Each animation frame writes the animated value into the layout height, so the sheet
            // resizes rather than slides.
            ValueAnimator heightChangeAnimator = ValueAnimator.ofInt(currentHeight, maxHeight);
            heightChangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    setLayoutParams(lp);
                }
            });

            heightChangeAnimator.setDuration(getResources().getInteger(R.integer.page_transition_duration));
            heightChangeAnimator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Only the first show changes visibility, because a re-expansion after a drag
                    // is already visible.
                    if (initialShow) {
                        setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // onActionSheetShown fires only for the first show, not when a drag springs
                    // back.
                    if (ActionSheetDialog.this.listener != null && initialShow) {
                        ActionSheetDialog.this.listener.onActionSheetShown();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            // Here listener is the Animator parameter, which shadows the field; it is added after
            // the internal listener and hears the same start and end events.
            if (listener != null) {
                heightChangeAnimator.addListener(listener);
            }

            heightChangeAnimator.start();
        } else {
            // Without animation the sheet jumps straight to maxHeight and no onActionSheetShown
            // callback is made.
            setVisibility(VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            lp.height = maxHeight;
            setLayoutParams(lp);
        }
    }

    public void dismiss() {
        if (maxHeight == -1) {
            throw new IllegalStateException("Cannot call dismiss until content has been set");
        }

        // Collapses from the current height to zero; visibility is left unchanged, so the sheet
        // ends up visible with zero height.
        ValueAnimator heightChangeAnimator = ValueAnimator.ofInt(getMeasuredHeight(), 0);
        heightChangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                setLayoutParams(lp);
            }
        });

        heightChangeAnimator.setDuration(getResources().getInteger(R.integer.page_transition_duration));
        heightChangeAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // No parameter shadows the field here, so this is the ActionSheetListener set
                // through setActionSheetListener.
                if (listener != null) {
                    listener.onActionSheetDismissed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        heightChangeAnimator.start();
    }

    @Override
    protected boolean tryDoFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A downward fling whose finger has not moved above the last touch point dismisses the
        // sheet and consumes the event; any other fling returns false.
        float distanceFromLastTouchY = e2.getRawY() - lastTouchY;
        if (velocityY > 0 && distanceFromLastTouchY >= 0) {
            dismiss();
            return true;
        }

        return false;
    }

    @Override
    protected boolean tryDoScroll(float lastTouchY, float y) {
        // A downward drag shrinks the sheet: at a height of 800 with the finger moving from 100 to
        // 150, the new height is 750, applied only while it stays above minHeight; the event is
        // always consumed.
        int dtY = (int) (y - lastTouchY);
        int height = getMeasuredHeight();
        height -= dtY;

        if (height > minHeight) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            lp.height = height;
            setLayoutParams(lp);
        }

        return true;
    }

    @Override
    protected void onScrollComplete(MotionEvent e) {
        float dtY = e.getRawY() - lastTouchY;

        // With maxHeight 800 and minHeight 600, a sheet at 650 released after a 60 px downward
        // drag gives 590, so it dismisses; at 680 it gives 620 and animates back to 800.
        if (getMeasuredHeight() - (int) dtY <= minHeight) {
            dismiss();
        } else {
            show(false, true);
        }
    }

}
