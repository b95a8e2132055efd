/*
 * Reserves room after every item that hasSeparatorAfter accepts and, when a drawable was given,
 * paints the divider into that room. getItemOffsets and onDraw both ask hasSeparatorAfter, so a
 * subclass moves separators by overriding that one method. separatorSize sets their thickness,
 * either from the drawable's intrinsic size along the orientation or from the spacing.
 */
package com.pelvizo.companion.viewmanagement;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Separates the items of a list, either with a divider drawable or with plain spacing, between
 * items only (none after the last). Orientation is RecyclerView.HORIZONTAL (0) or VERTICAL (1).
 */
public class SimpleListDecoration extends RecyclerView.ItemDecoration {

    protected final int orientation;
    protected final Drawable divider;
    /**
     * Used only when divider is null; the divider constructor sets it to 0.
     */
    protected final int spacing;

    public SimpleListDecoration(int orientation, Drawable divider) {
        this.orientation = orientation;
        this.divider = divider;
        this.spacing = 0;
    }

    public SimpleListDecoration(int orientation, int spacing) {
        this.orientation = orientation;
        this.divider = null;
        this.spacing = spacing;
    }

    /**
     * Whether a separator goes after the item at this adapter position.
     */
    protected boolean hasSeparatorAfter(RecyclerView parent, int position) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // With 5 items, positions 0 to 3 get a separator, while position 4 (the last) and
        // NO_POSITION (a child with no adapter position) get none.
        return position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount() - 1;
    }

    private int separatorSize() {
        if (divider == null) {
            return spacing;
        }
        // A drawable with no intrinsic size returns -1 here, which both callers clamp.
        return orientation == RecyclerView.HORIZONTAL ? divider.getIntrinsicWidth() : divider.getIntrinsicHeight();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Items without a separator take no extra room.
        if (!hasSeparatorAfter(parent, parent.getChildAdapterPosition(view))) {
            outRect.setEmpty();
            return;
        }
        // Clamped at 0 so an intrinsic size of -1 never takes space away from the item.
        int size = Math.max(separatorSize(), 0);
        if (orientation == RecyclerView.HORIZONTAL) {
            // The room goes on the trailing side only: right for horizontal lists, bottom for
            // vertical ones.
            outRect.set(0, 0, size, 0);
        } else {
            outRect.set(0, 0, 0, size);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // At least 1 pixel, so a drawable with no intrinsic size still gets bounds it can paint
        // into.
        int size = Math.max(separatorSize(), 1);
        // Only attached children are visited, so separators are drawn for the rows on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasSeparatorAfter(parent, parent.getChildAdapterPosition(child))) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == RecyclerView.HORIZONTAL) {
                // Starts just past the child's margin and follows its translation, so the divider
                // moves with an animating item; it spans the parent's height inside its padding.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom());
            } else {
                // Same as the horizontal case turned sideways: below the child's margin and
                // translation, across the parent's width inside its padding.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size);
            }
            divider.draw(c);
        }
    }
}
