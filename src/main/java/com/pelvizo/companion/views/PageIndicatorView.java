/*
 * Draws a row of ring-shaped page dots for a ViewPager and fills the current page's dot; it must
 * be added as that pager's page change listener. onPageScrolled stores the page index and scroll
 * fraction and triggers a redraw, and onDraw cross-fades the fill between the current dot and the
 * next one. setPagesCount sets how many dots are measured and drawn. It does not request a new
 * layout itself, so it should be called before the view is measured.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.fiat.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;

public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private int dotSize;
    private int dotSpace;
    private float dotStroke;
    private float donutRadius;
    private int position;
    private float positionOffset;
    private int pagesCount = 1;

    private Paint fillPaint;
    private Paint strokePaint;

    public PageIndicatorView(Context context) {
        super(context);

        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    private void init(Context context) {
        dotSize = context.getResources().getDimensionPixelSize(R.dimen.page_indicator_dot_size);
        dotSpace = context.getResources().getDimensionPixelSize(R.dimen.page_indicator_dot_space);
        dotStroke = context.getResources().getDimension(R.dimen.page_indicator_dot_stroke);
        // Insets the ring by half the stroke width, because a stroke straddles the circle line;
        // with dotSize 20 and stroke 2 the radius is 9, so the outer edge reaches 10 and stays
        // inside the cell.
        donutRadius = (dotSize / 2f) - (dotStroke / 2f);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dotStroke);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Replaces whatever super measured with an exact fit: 3 pages, dotSize 20 and dotSpace 10
        // give 3*20 + 2*10 = 80 pixels wide and 20 high.
        setMeasuredDimension(pagesCount * dotSize + (pagesCount - 1) * dotSpace, dotSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < pagesCount; i++) {
            // Centre of dot i; with dotSize 20 and dotSpace 10, dot 1 sits at 30*1 + 10 = 40.
            float cx = (dotSize + dotSpace) * i + dotSize / 2f;

            // Only the current dot and the one after it get any fill. Position 0 with offset 0.25
            // gives dot 0 an alpha of round(0.75*255) = 191 and dot 1 an alpha of 64, while every
            // other dot shows only its ring.
            int alpha = 0;
            if (i == position)
                alpha = Math.round((1 - positionOffset) * 255);
            else if (i == (position + 1))
                alpha = Math.round(positionOffset * 255);

            fillPaint.setAlpha(alpha);

            canvas.drawCircle(cx, dotSize / 2f, donutRadius, fillPaint);
            canvas.drawCircle(cx, dotSize / 2f, donutRadius, strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;

        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // Sends one analytics swipe action each time a page becomes selected.
        AnalyticsUtil.adobeTrackAction("swipe", "swipe", "default", null);
    }

    /**
     * Scroll state changes are not used; drawing depends only on onPageScrolled.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
