/*
 * Narrows SimpleListDecoration's separator rule: a position must first pass the parent's check,
 * and then it and the next item must both have view type 0.
 */
package com.pelvizo.companion.viewmanagement;

import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The divider of the recommended maintenance list. The list's special rows (mileage reminder,
 * vehicle options and the current mileage marker) have view types other than 0; a divider is
 * drawn only between two plain schedule rows (view type 0), so the marker row sits between its
 * neighbours without lines.
 */
public class MaintenanceRecommendedListDecoration extends SimpleListDecoration {

    public MaintenanceRecommendedListDecoration(int orientation, Drawable divider) {
        super(orientation, divider);
    }

    @Override
    protected boolean hasSeparatorAfter(RecyclerView parent, int position) {
        // The parent's check runs first because it rules out NO_POSITION, a null adapter and the
        // last item, so position + 1 below always names an existing item.
        if (!super.hasSeparatorAfter(parent, position)) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return adapter.getItemViewType(position) == 0 && adapter.getItemViewType(position + 1) == 0;
    }
}
