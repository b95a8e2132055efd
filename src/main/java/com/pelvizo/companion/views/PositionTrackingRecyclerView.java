/*
 * Answers the sheet's two queries from the list's own scroll state. getCurrentPosition asks
 * canScrollVertically in both directions on every call, and scrollToPosTop smoothly scrolls to the
 * first item. Nothing is cached, so each answer reflects the latest scroll.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that an ActionSheetMultiPosition can scroll with: it reports 6 at the top, 4 at
 * the bottom and 5 in between, like the sheets' PositionTrackingScrollView.
 */
public class PositionTrackingRecyclerView extends RecyclerView implements ActionSheetMultiPosition.PositionTrackingScrollingContent {

    public PositionTrackingRecyclerView(Context context) {
        super(context);
    }

    public PositionTrackingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionTrackingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getCurrentPosition() {
        // Top is checked first, so a list shorter than the view reports 6.
        if (!canScrollVertically(-1)) {
            return 6;
        }
        if (!canScrollVertically(1)) {
            // Reached only when the list can scroll up but not down.
            return 4;
        }
        return 5;
    }

    @Override
    public void scrollToPosTop() {
        // A missing adapter or an empty list is left alone, since there is no item 0 to scroll to.
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            smoothScrollToPosition(0);
        }
    }
}
