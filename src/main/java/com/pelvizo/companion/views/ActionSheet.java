package com.pelvizo.companion.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.fiat.companion.R;

/**
 * View that acts as an action sheet anchored to the bottom of its parent. Can contain any content
 * wrapped in a ViewGroup, and can scroll up/down.
 *
 * When gesture detection is enabled, the component supports scroll and fling actions
 * to raise/lower the ActionSheet by changing its height.
 *
 * ActionSheets are expected to be children of RelativeLayouts and anchored to the bottom. Anything
 * else is not guaranteed to work.
 */
public class ActionSheet extends RelativeLayout implements GestureDetector.OnGestureListener,
        View.OnTouchListener {

    protected ViewGroup contentView;
    protected RelativeLayout parent;

    protected View dimpleImage;
    protected View close;

    static final String TAG = "com.pelvizo.companion.views.ActionSheet";

    boolean scrollingEnabled;

    //Touch and drag related
    protected GestureDetectorCompat sheetGestureDetector;

    //used to store the last touch Y position, for use in the scroll steps.
    protected float lastTouchY;

    //used to track the active pointer in a touch system. Ensures PtrID changes don't act funny.
    protected int activePointerId;


    protected Scroller flinger;
    protected boolean scrollInProgress;
    protected boolean flingInProgress;


    boolean inOnInterceptTouch;
    boolean inOnTouch;


    protected int onFlingLastY;

    protected int contentLayoutId;

    /**
     * Each constructor runs init, which is private, so a subclass's own private init does not
     * replace it and both run.
     */
    public ActionSheet(Context context) {
        super(context);
        init(null, 0);
    }


    public ActionSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }


    public ActionSheet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Sets the internal content to the resource id given.
     *
     * @param layoutResourceId <LayoutId> to place in to the content view.
     */
    public void setContent(int layoutResourceId) {
        // Kept so that addContent, which subclasses override, can inflate the layout again.
        contentLayoutId = layoutResourceId;
        addContent();
    }

    /**
     * Scrolling can be turned off entirely with this bool, rather than needing to set listeners
     *
     * @param enabled do you want scrolling enabled? true/false
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    /**
     * Show a close button. Optional
     *
     * @param showButton true or false
     */
    public void showCloseButton(boolean showButton) {
        // INVISIBLE keeps the button's space in the layout. Disabling it as well stops clicks
        // while it is hidden.
        if (showButton) {
            close.setVisibility(View.VISIBLE);
            close.setEnabled(true);
        } else {
            close.setVisibility(View.INVISIBLE);
            close.setEnabled(false);

        }
    }

    /**
     * Does this view do gesture detection?
     */
    public boolean hasGestureDetection() {
        return (sheetGestureDetector != null);
    }

    /**
     * Enable or disable gesture detection
     *
     * @param hasGestureDetection If true, enables scroll and fling gesture detection
     */
    public void setHasGestureDetection(boolean hasGestureDetection) {
        // With a null detector, tryHandleTouchEvent returns false for every event, so the sheet
        // neither scrolls nor flings. Passing true builds a fresh detector, and any gesture state
        // it held is lost.
        if (!hasGestureDetection) {
            sheetGestureDetector = null;
        } else {
            sheetGestureDetector = new GestureDetectorCompat(getContext(), this);
        }
    }

    /**
     * Does this view show the dimple image?
     *
     * @param showDimple
     */
    public void showDimple(boolean showDimple) {
        if (showDimple) {
            dimpleImage.setVisibility(View.VISIBLE);
        } else {
            dimpleImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the on-click handler for the close button in the Action Sheet.
     *
     * @param listener onClick event handler
     */
    public void setCloseButtonClickListener(OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    /**
     * Scrolling and gesture detection start enabled. The touch listener is this view, so onTouch
     * receives events that land on the sheet itself. Subclasses read dimpleImage and close, which
     * are looked up here.
     */
    private void init(AttributeSet attrs, int defStyle) {

        scrollingEnabled = true;

        sheetGestureDetector = new GestureDetectorCompat(getContext(), this);
        flinger = new Scroller(getContext());
        setOnTouchListener(this);

        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.action_sheet_background_layerlist));

        inflate(getContext(), R.layout.view_action_sheet, this);
        dimpleImage = findViewById(R.id.action_sheet_dimple);
        close = findViewById(R.id.action_sheet_close);

    }

    /**
     * Inflates the content layout and adds it as a child of this view.
     */
    protected void addContent() {
        contentView = null;
        try {
            // With a null root, inflate returns the inflated root itself. A root that is not a
            // ViewGroup fails the cast here. Each call adds another child and does not remove
            // earlier content.
            contentView = (ViewGroup) inflate(getContext(), contentLayoutId, null);
        } catch (ClassCastException cce) {
            throw new ClassCastException("Content view must be a ViewGroup.");
        }

        if (contentView == null) return;

        // Inflated without a parent, the content has no layout params of its own: it fills the
        // sheet's width, as its layout says.
        this.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Ensures we're the correct direct child of a container; must be a child of RelativeLayout, as
     * we want to be relative to the bottom of the parent.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // A parent that is not a RelativeLayout fails the cast and is reported as an
            // IllegalStateException. The layout params cast below also expects RelativeLayout
            // params.
            parent = (RelativeLayout) this.getParent();
        } catch (ClassCastException cce) {
            throw new IllegalStateException("Must be a direct child of a RelativeLayout.", cce);
        }

        RelativeLayout.LayoutParams myLayoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // Pins the sheet to the parent's bottom edge, so changing its height moves only the top
        // edge up or down.
        myLayoutParams.addRule(ALIGN_PARENT_BOTTOM);

        this.setLayoutParams(myLayoutParams);
    }

    /**
     * Allows you to filter which views can be touched. This is called potentially very frequently.
     * A TouchEvent must come in to an ActionSheet's bounds before anything will trigger onInterceptTouchEvent
     *
     * @param event
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        log("onInterceptTouch");

        // The flags tell onDown which dispatch path is running. They are set and cleared around a
        // synchronous call.
        inOnInterceptTouch = true;
        boolean result = tryHandleTouchEvent(event);
        inOnInterceptTouch = false;

        log("onInterceptTouch returns " + Boolean.toString(result));
        return result;
    }

    /**
     * Listens for TouchEvents that are processed on the ActionSheet or its siblings. This will never
     * be called if InterceptTouchEvent returned "true"
     *
     * @param v     The Action Sheet View
     * @param event The MotionEvent containing the touch coordinates and stats.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        log("onTouch");

        inOnTouch = true;
        boolean result = tryHandleTouchEvent(event);
        inOnTouch = false;

        log("onTouch returns " + Boolean.toString(result));
        return result;
    }

    /**
     * This event is what actually processes the touches. It's gotten as both onIntercept and onTouch.
     *
     * @param event
     */
    protected boolean tryHandleTouchEvent(MotionEvent event) {
        boolean result = false;

        // A true result from the intercept path makes the parent take the rest of the gesture away
        // from the children; later events arrive through onTouch.
        if (sheetGestureDetector != null) {

            result = sheetGestureDetector.onTouchEvent(event);

            //if the gesture detector return false, event wasn't captured.
            //if we're releasing the drag, OR if the ActivePointer is lifted, we need to pass some events
            //to the drag progress event
            if (!result) {

                //If we're letting go of a scroll, call the event end handler.
                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        log("ACTION_UP");
                    } else {
                        log("ACTION_CANCEL");
                    }

                    // Fires the completion hook at most once per drag, because the flag is cleared
                    // right after.
                    if (scrollInProgress) {
                        onScrollComplete(event);
                        scrollInProgress = false;
                        result = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    try {
                        int rawIndex = MotionEventCompat.getActionIndex(event);
                        int pointerId = MotionEventCompat.getPointerId(event, rawIndex);

                        if (pointerId == activePointerId) {
                            //active pointer is going up. jump the touch to the next one recorded.
                            int newIndex = (rawIndex == 0) ? 1 : 0;

                            lastTouchY = MotionEventCompat.getY(event, newIndex);
                            activePointerId = MotionEventCompat.getPointerId(event, newIndex);
                        }
                    } catch (IllegalArgumentException iae) {
                        //unable to retrieve the index for the given pointer
                    }
                }
            }
        }

        return result;
    }

    /**
     * Typically called just before draw.
     */
    @Override
    public void computeScroll() {
        // The Scroller works in height units: it starts at the measured height and is clamped
        // between 0 and the screen height.
        if (flinger.isFinished()) {
            if (flingInProgress) flingInProgress = false;
        }

        if (flinger.computeScrollOffset()) {
            int oldViewHeight = this.getMeasuredHeight();
            // For example, onFlingLastY 400 and currY 430 give deltaY -30, so a 500px sheet
            // becomes 470px. A downward fling shrinks the sheet.
            int deltaY = onFlingLastY - flinger.getCurrY();
            int newHeight = this.getMeasuredHeight() + deltaY;

            // Never sets a zero or negative height. An unchanged height skips the relayout.
            if ((newHeight != oldViewHeight) && (newHeight > 0)) {
                RelativeLayout.LayoutParams myLayoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                myLayoutParams.height = newHeight;
                this.setLayoutParams(myLayoutParams);
            }

            onFlingLastY = flinger.getCurrY();

            // Requests another frame, so computeScroll keeps running until computeScrollOffset
            // returns false.
            invalidate();
        }
    }

    /**
     * Intentionally draws nothing of its own.
     *
     * @param canvas The canvas on which the view would be drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    /**
     * Handles fling events by starting a fling of the view's height.
     *
     * @param e1        MotionEvent placed
     * @param e2        MotionEvent up
     * @param velocityX Pixel-per-second velocity for the X axis on the trigger.
     * @param velocityY Pixel-per-second velocity for the Y axis on the trigger.
     * @return true if the fling was handled, false otherwise
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        log("onFling");

        if (!scrollingEnabled) return false;

        boolean result = false;

        // Vertical flings slower than 10px/s are ignored and the result stays false.
        if (Math.abs(velocityY) >= 10.0f) { //must be at least 10px/sec.

            result = tryDoFling(e1, e2, velocityX, velocityY);

            if (result) {
                //track this new fling action via the flinger.
                scrollInProgress = false;

            }

        }

        return result;
    }

    protected boolean tryDoFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();

        // Seeds the previous value with the start height, so the first delta in computeScroll is
        // measured from where the fling began.
        onFlingLastY = this.getMeasuredHeight();

        flingInProgress = true;
        flinger.fling(0, this.getMeasuredHeight(), 0, (int) velocityY, 0, 0, 0, dm.heightPixels);
        invalidate();

        return true;
    }

    /**
     * Called when a drag pan is in progress.
     *
     * @param e1        MotionEvent where the drag started
     * @param e2        MotionEvent where the drag completed, for this current frame of drag.
     * @param distanceX X distance scrolled since the last call
     * @param distanceY Y distance scrolled since the last call
     * @return true if onScrollComplete should be called when the drag action ends, false for no worry.
     */
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        log("onScroll");

        if (!scrollingEnabled) return false;

        scrollInProgress = true;
        // Uses raw screen Y, so moving the sheet itself does not shift the reference point. For
        // example, a previous Y of 500 and a current Y of 520 shrink the height by 20px.
        boolean result = tryDoScroll(lastTouchY, e2.getRawY());

        //if doing scroll, hook into onScrollCompleted, which is called on onUP
        if (!result) {
            //We're no longer dragging, so scroll is complete.
            scrollInProgress = false;
        }

        lastTouchY = e2.getRawY();
        return result;
    }

    protected boolean tryDoScroll(float startY, float endY) {
        int distY = (int) (endY - startY);
        // A finger moving down (distY > 0) lowers the height. Results of 0 or less are ignored.
        int newHeight = this.getMeasuredHeight() - distY;

        if (newHeight > 0) {
            RelativeLayout.LayoutParams myLayoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
            myLayoutParams.height = newHeight;
            this.setLayoutParams(myLayoutParams);
        }

        return true;
    }

    /**
     * If we called ScrollActive at some point, THIS is where we get to clean up and snap into place
     * if necessary.
     *
     * @param e The motion event that triggered the cleanup phase.
     */
    protected void onScrollComplete(MotionEvent e) {

    }

    /**
     * not required.
     *
     * @param e
     */
    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * not required.
     *
     * @param e
     */

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Called when the MotionEvent is down LONG enough.
     *
     * @param e MotionEvent
     */
    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Called on a down MotionEvent; stops any fling and records the touch start.
     *
     * @param e MotionEvent Down
     * @return true to continue to other methods, false to abort.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        log("onDown");

        // Stops any running fling, so touching the sheet catches it where it is.
        flinger.forceFinished(true);
        activePointerId = MotionEventCompat.getPointerId(e, 0);
        lastTouchY = e.getRawY();

        //In order. either onInterceptTouchEvent, or onTouch.
        if (inOnInterceptTouch) {
            // Returning false on the intercept path leaves the DOWN with the children. On the
            // onTouch path, true keeps the rest of the gesture coming to this view; a false on
            // DOWN would end delivery.
            return false;
        } else if (inOnTouch) {
            return true;
        }

        return false;
    }

    protected void log(String text) {
    }
}
