/*
 * Has no state of its own; setPeekMargin only sets the padding, clipping and page margin of the
 * ViewPager.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that lets the neighbouring pages peek in at both edges.
 */
public class PeekViewPager extends ViewPager {

    public PeekViewPager(Context context) {
        super(context);
    }

    public PeekViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Insets the current page by the margin on each side and draws the neighbours in that space.
     */
    public void setPeekMargin(int margin) {
        // Without this, the padding would clip the neighbouring pages instead of showing them.
        setClipToPadding(false);
        setPadding(margin, getPaddingTop(), margin, getPaddingBottom());
        // For example, margin 40 pads 40 pixels on each side and leaves a 20-pixel gap between
        // pages.
        setPageMargin(margin / 2);
    }
}
