/*
 * Gates both touch entry points on isEnabled, so a disabled pager neither intercepts nor handles
 * touches. Page changes made in code still work, because only touch handling is blocked.
 */
package com.pelvizo.companion.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that ignores touches while disabled (setEnabled(false)), so it can't be swiped
 * during an animation.
 */
public class EnablingViewPager extends ViewPager {

    public EnablingViewPager(Context context) {
        super(context);
    }

    public EnablingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while disabled leaves the touch with the children instead of taking it
        // as a swipe.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
