/*
 * Keeps a bottom-aligned sheet at one of four heights (gone, min, med or max) and moves it between
 * them on drags, flings and direct calls. While a drag is under way, tryDoScroll resizes the
 * layout height directly. When the drag ends, onScrollComplete snaps to the position whose band
 * between the break heights holds the current height, and a fling steps one position up or down.
 * goToPosition sets the height at once or animates it, then calls the listener and the scrolling
 * child only if the position number changed. During intercepted touches,
 * shouldScrollingChildScrollItself decides whether the inner content takes the gesture.
 */
package com.pelvizo.companion.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.pelvizo.companion.R;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

public class ActionSheetMultiPosition extends ActionSheet {

    // position numbers, as getHeightForDefPosition and the Listener use them
    public static final int SHEET_GONE = 0;
    public static final int SHEET_MIN = 1;
    public static final int SHEET_MED = 2;
    public static final int SHEET_MAX = 3;

    public static final String TAG = "com.pelvizo.companion.views.ActionSheetMultiPosition";

    int minHeight;	// Min Height is the bottom of the action sheet showing
    int medHeight;	// Med Height is the middle position of the action sheet
    int maxHeight;	// Max Height is the top limit of how high the action sheet can go

    int minMedBreakHeight;	// determines whether the actionsheet will break toward the min or med defined positions
    int medMaxBreakHeight;	// determines whether the actionsheet will break toward the med or max defined positions

    /**
     * May be null, in which case position changes are made without any callback.
     */
    Listener positionListener;
    /**
     * When null, the child hand-off checks in tryDoScroll and tryDoFling are skipped, and no
     * scroll-to-top follows a position change.
     */
    PositionTrackingScrollingContent scrollingChild;

    /**
     * Read only in init to seed currentPosition, so changing it after construction does not move
     * the sheet.
     */
    int startingPosition;
    int currentPosition;

    public ActionSheetMultiPosition(Context context) {
        super(context);
        init(null, 0);
    }

    public ActionSheetMultiPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActionSheetMultiPosition(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * public interface methods
     */
    public void setPositionListener(Listener listener) {
        positionListener = listener;
    }

    public void setScrollingChild(PositionTrackingScrollingContent scrollingContent) {
        scrollingChild = scrollingContent;
    }

    /**
     * The snapping bands in onScrollComplete assume min <= med <= max; nothing here checks that
     * order.
     */
    public void setPositionHeights(int minimumHeight, int mediumHeight, int maximumHeight) {
        this.minHeight = minimumHeight;
        this.medHeight = mediumHeight;
        this.maxHeight = maximumHeight;

        calculateBreakHeights();

        invalidate();
    }

    private void calculateBreakHeights() {
        // Each break sits halfway between two neighbouring heights, with integer division. For
        // example, min 100, med 300 and max 700 give 200 and 500, and med minus min of 101 adds
        // 50.
        this.minMedBreakHeight = ((this.medHeight - this.minHeight) / 2) + this.minHeight;
        this.medMaxBreakHeight = ((this.maxHeight - this.medHeight) / 2) + this.medHeight;
    }

    public void setStartingPosition(int startingPosition) {
        this.startingPosition = startingPosition;
    }

    public final int getCurrentPosition() {
        return this.currentPosition;
    }

    /**
     * private methods
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final Resources res = this.getContext().getResources();

        // Load defaults from resource
        if (attrs != null) {
            // Attribute indices are read by position: 2 is min, 1 is med, 0 is max and 3 is the
            // starting position. A missing height falls back to the dimension resource.
            final TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.action_sheet_multi_position, defStyle, 0);

            this.minHeight = a.getDimensionPixelSize(2, res.getDimensionPixelSize(com.fiat.companion.R.dimen.action_sheet_location_search_minheight));
            this.medHeight = a.getDimensionPixelSize(1, res.getDimensionPixelSize(com.fiat.companion.R.dimen.action_sheet_location_search_medheight));
            this.maxHeight = a.getDimensionPixelSize(0, this.maxHeight = res.getDimensionPixelSize(com.fiat.companion.R.dimen.action_sheet_location_search_maxheight));

            // Any unrecognised value, like the default 0, becomes SHEET_GONE.
            this.startingPosition = ActionSheetMultiPosition.getDefPositionForInt(a.getInt(3, 0));

            a.recycle();

            // This branch assigns the heights directly rather than through setPositionHeights, so
            // the break heights must be computed here.
            calculateBreakHeights();
        } else {
            setPositionHeights(
                    res.getDimensionPixelSize(com.fiat.companion.R.dimen.action_sheet_location_search_minheight),
                    res.getDimensionPixelSize(com.fiat.companion.R.dimen.action_sheet_location_search_medheight),
                    res.getDimensionPixelSize(com.fiat.companion.R.dimen.action_sheet_location_search_maxheight));
            setStartingPosition(SHEET_GONE);
        }

        // currentPosition starts equal to the starting position, which onAttachedToWindow then
        // turns into the initial height.
        this.currentPosition = this.startingPosition;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The cast requires the parent to be a RelativeLayout. A sheet that starts gone is
        // attached with height 0.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)getLayoutParams();
        p.height = getHeightForDefPosition(this.currentPosition);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(p);
    }

    public void goToPosition(int newPosition, boolean animated) {
        int startingHeight = getMeasuredHeight();
        int endingHeight = getHeightForDefPosition(newPosition);

        //Don't do anything if already on position
        if (startingHeight == endingHeight) {
            return;
        }

        boolean positionIsDifferent = this.currentPosition != newPosition;
        if (positionIsDifferent) {
            // Updated before any animation starts, so getCurrentPosition already reports the
            // target while the height is still moving.
            this.currentPosition = newPosition;
        }

        if (!animated) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) getLayoutParams();
            p.height = endingHeight;
            setLayoutParams(p);
            onGoToPositionComplete(positionIsDifferent);
        } else {
            // Each frame writes the interpolated integer height back into the layout params. The
            // duration comes from an integer resource.
            ValueAnimator va = ValueAnimator.ofInt(startingHeight, endingHeight);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) getLayoutParams();
                    p.height = (Integer)animation.getAnimatedValue();
                    setLayoutParams(p);
                }
            });
            va.setDuration(getResources().getInteger(com.fiat.companion.R.integer.page_transition_duration));
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Notification is deferred until the height reaches the target.
                    onGoToPositionComplete(positionIsDifferent);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            va.start();
        }
    }

    private void onGoToPositionComplete(boolean positionIsDifferent) {
        // Values outside the four constants are sized as min by getHeightForDefPosition but
        // reported to the listener as gone.
        if (!positionIsDifferent) {
            return;
        }

        if (this.positionListener != null) {
            switch(this.currentPosition) {
                case SHEET_GONE:
                    this.positionListener.ActionSheetOnPositionGone();
                    break;
                case SHEET_MIN:
                    this.positionListener.ActionSheetOnPositionMin();
                    break;
                case SHEET_MED:
                    this.positionListener.ActionSheetOnPositionMed();
                    break;
                case SHEET_MAX:
                    this.positionListener.ActionSheetOnPositionMax();
                    break;
                default:
                    this.positionListener.ActionSheetOnPositionGone();
                    break;
            }
        }

        if (this.scrollingChild != null) {
            // After each change the child is told to scroll its content to the top, unless its
            // getCurrentPosition returns 6.
            if (this.scrollingChild.getCurrentPosition() != 6) {
                this.scrollingChild.scrollToPosTop();
            }
        }
    }

    @Override
    protected boolean tryHandleTouchEvent(MotionEvent event) {
        // Hides the software keyboard while the base class flags a touch in progress and the
        // context is an Activity. The result always comes from the superclass.
        if (this.inOnTouch) {
            if (this.getContext() instanceof Activity) {
                SoftwareKeyboardUtil.hideSoftwareKeyboard((Activity) getContext());
            }
        }

        return super.tryHandleTouchEvent(event);
    }

    @Override
    protected void onScrollComplete(MotionEvent ev) {
        int currentHeight = getMeasuredHeight();

        // Example with breaks 200 and 500: a height of 200 snaps to MIN, 450 to MED and 501 to
        // MAX. A drag never snaps to SHEET_GONE.
        if (currentHeight <= this.minMedBreakHeight) {
            goToPosition(SHEET_MIN, true);
        } else if ((currentHeight > this.minMedBreakHeight) && (currentHeight <= this.medMaxBreakHeight)) {
            goToPosition(SHEET_MED, true);
        } else if (currentHeight > this.medMaxBreakHeight) {
            goToPosition(SHEET_MAX, true);
        }
    }

    @Override
    protected boolean tryDoScroll(float lastTouchYLocation, float newTouchYLocation) {
        // Returning false while intercepting leaves the sheet's height untouched so the inner
        // content can take the drag.
        if (this.inOnInterceptTouch && this.scrollingChild != null) {
            if (shouldScrollingChildScrollItself(lastTouchYLocation, newTouchYLocation, null)) {
                // Bail before scrolling this view if the child scrolls itself
                return false;
            }
        }

        float yDiff = newTouchYLocation - lastTouchYLocation;
        
        // A finger moving down gives a positive difference and a shorter sheet. For example,
        // measured 400 with y going from 500 to 520 gives 380.
        int newHeight = getMeasuredHeight() - (int)yDiff;
        
        // Heights at or below minHeight are not applied, yet true is still returned.
        if (newHeight > this.minHeight) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)getLayoutParams();
            p.height = newHeight;
            setLayoutParams(p);
        }

        return true;
    }

    @Override
    protected boolean tryDoFling(MotionEvent firstEvent, MotionEvent lastEvent, float velocityX, float velocityY) {
        if (this.inOnInterceptTouch && this.scrollingChild != null) {
            if (shouldScrollingChildScrollItself(this.lastTouchY, lastEvent.getRawY(), velocityY)) {
                // Bail before scrolling this view if the child scrolls itself
                return false;
            }
        }

        // The distance runs from the base class's lastTouchY to the raw y of the final event.
        float yDiff = lastEvent.getRawY() - this.lastTouchY;

        log("distance = " + Float.toString(yDiff));
        log("velocity = " + Float.toString(velocityY));
        
        // A downward fling steps one position down. From MIN or gone it returns false and the
        // sheet stays put.
        if (velocityY > 0 && yDiff >= 0) {//Moving collapsing action sheet
            if (this.currentPosition == SHEET_MAX) {
                goToPosition(SHEET_MED, true);
            } else if (this.currentPosition == SHEET_MED) {
                goToPosition(SHEET_MIN, true);
            } else {
                return false;
            }
        } else if (velocityY < 0 && yDiff <= 0) {//Moving expanding action sheet
            if (this.currentPosition == SHEET_MIN) {
                goToPosition(SHEET_MED, true);
            } else if (this.currentPosition == SHEET_MED) {
                goToPosition(SHEET_MAX, true);
            } else {
                return false;
            }
        }

        // When the fling velocity and the distance point opposite ways, neither branch runs and
        // true is returned without moving.
        return true;
    }

    private boolean shouldScrollingChildScrollItself(float lastTouchYLocation, float newTouchYLocation, Float velocityY) {
        // This function returns true if the scrolling child should scroll itself instead of this parent at the given scroll parameters
        boolean decrease = false;
        boolean increase = false;
        // A null velocity means a drag. For a drag, the sign of the difference alone picks the
        // direction, and zero counts as increase.
        if (velocityY != null) {
            float yDiff = newTouchYLocation - lastTouchYLocation;
            if (yDiff <= 0 && velocityY < 0) {//Moving up and fling is in the up direction too
                decrease = true;
            } else if (yDiff >= 0 && velocityY > 0) {//Moving down and fling is in the down direction too
                increase = true;
            } else {
                // A fling whose velocity disagrees with its distance never goes to the child.
                return false;
            }
        } else {
            if (newTouchYLocation - lastTouchYLocation < 0) {
                decrease = true;
            } else {
                increase = true;
            }
        }

        if (decrease && this.currentPosition == SHEET_MAX) {
            // The sheet is already fully expanded, so the child scrolls its own content
            return true;
        }
        else if (increase && this.scrollingChild.getCurrentPosition() != 6) {
            // The child is not at its top yet, so it scrolls back before the parent collapses
            return true;
        }
        return false;
    }

    /**
     * Any value other than the four constants is treated as min height.
     */
    protected int getHeightForDefPosition(int position) {
        switch (position) {
            case SHEET_GONE:
                return 0;
            case SHEET_MIN:
                return this.minHeight;
            case SHEET_MED:
                return this.medHeight;
            case SHEET_MAX:
                return this.maxHeight;
            default:
                return this.minHeight;
        }
    }

    /**
     * Maps 0 to 3 to themselves and anything else, for example 7, to SHEET_GONE.
     */
    public static int getDefPositionForInt(int position) {
        switch (position) {
            case SHEET_GONE:
                return SHEET_GONE;
            case SHEET_MIN:
                return SHEET_MIN;
            case SHEET_MED:
                return SHEET_MED;
            case SHEET_MAX:
                return SHEET_MAX;
        }
        return SHEET_GONE;
    }

    //public callback interface
    public interface Listener {
        /**
         * Called by onGoToPositionComplete only after a move that changed the position number has
         * reached its height.
         */
        void ActionSheetOnPositionGone();
        void ActionSheetOnPositionMin();
        void ActionSheetOnPositionMed();
        void ActionSheetOnPositionMax();
    }

    //interface present for passing touch events to any sort of scrolling view contained in the ActionSheet
    public interface PositionTrackingScrollingContent {
        void scrollToPosTop();
        /**
         * Read both to skip scrollToPosTop after a move and, on a downward gesture, to let the
         * child keep scrolling itself.
         */
        int getCurrentPosition();
    }
}
