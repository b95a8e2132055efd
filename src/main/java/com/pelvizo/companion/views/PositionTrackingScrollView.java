/*
 * Overrides onScrollChanged to forward every scroll to the listener and derive edge events from
 * the new and old vertical offsets. The bottom test compares the last child's bottom with the
 * visible height plus the offset; the top test uses the offset alone. Nothing is reported without
 * a listener or a child.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll, and each arrival at the top or the bottom, to its
 * ScrollViewListener.
 */
public class PositionTrackingScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(PositionTrackingScrollView scrollView, int x, int y, int oldX, int oldY);

        void onBottomReached();

        void onTopReached();
    }

    private ScrollViewListener scrollViewListener;

    public PositionTrackingScrollView(Context context) {
        super(context);
    }

    public PositionTrackingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionTrackingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener == null || getChildCount() == 0) {
            return;
        }
        scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);

        // A ScrollView holds a single child, so the last child is the scrolled content.
        View child = getChildAt(getChildCount() - 1);
        // Reported once per arrival: only when this scroll moved onto the edge.
        boolean atBottom = child.getBottom() - (getHeight() + t) <= 0;
        boolean wasAtBottom = child.getBottom() - (getHeight() + oldt) <= 0;
        if (atBottom && !wasAtBottom) {
            scrollViewListener.onBottomReached();
        }
        // A move from offset 30 to 0 reports the top; a later scroll from 0 to 0 does not.
        if (t <= 0 && oldt > 0) {
            scrollViewListener.onTopReached();
        }
    }
}
