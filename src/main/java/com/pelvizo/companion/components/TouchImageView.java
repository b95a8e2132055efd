/*
 * Draws its drawable through an image matrix built in steps. fitImage resets the matrix to the
 * image fitted and centred in the view. Scaling, by pinch or setZoom, and dragging post their
 * changes on top of that. applyMatrix then shifts the result so the image stays on screen and
 * hands the matrix to the view. zoom tracks the scale relative to the fitted image, so pinches can
 * be clamped. A new drawable or a new view size refits the image, and every touch goes to the
 * scale detector and the gesture detector.
 */
package com.pelvizo.companion.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image in the centre and lets the user pinch to zoom (between 1 and
 * the max zoom) and drag the zoomed image. Flings are passed on to the gesture callback.
 */
public class TouchImageView extends AppCompatImageView {

    public interface TouchImageViewGestureCallback {
        void flingGesture(float velocityX, float velocityY);
    }

    private static final float MIN_ZOOM = 1f;

    private final Matrix imageMatrix = new Matrix();
    /**
     * Scale relative to the fitted image, kept between MIN_ZOOM and maxZoom by onScale and
     * setZoom.
     */
    private float zoom = 1f;
    private float maxZoom = 3f;
    private TouchImageViewGestureCallback callback;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type makes the view draw with the matrix passed to setImageMatrix;
        // other scale types would ignore it.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: with zoom 2, maxZoom 3 and a pinch factor of 2, the target is 3 and the
                // factor is 1.5. The matrix grows by 1.5 about the fingers and zoom ends at
                // exactly 3.
                float target = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = target / zoom;
                zoom = target;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event lets the detector go on to report the scrolls
                // and flings of the same gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so the
                // image moves by their negatives to follow the finger. applyMatrix then pulls the
                // image back if the move would leave a gap.
                imageMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (callback != null) {
                    callback.flingGesture(velocityX, velocityY);
                }
                return true;
            }
        });
        // At construction the view has no size yet, so this only resets the matrix; onSizeChanged
        // fits the image later.
        fitImage();
        applyMatrix();
    }

    public void setCallback(TouchImageViewGestureCallback callback) {
        this.callback = callback;
    }

    public void setMaxZoom(float maxZoom) {
        // A new maximum does not change the current zoom; it applies from the next pinch or
        // setZoom call.
        this.maxZoom = maxZoom;
    }

    /**
     * Zooms to the given scale (clamped to 1..max zoom) around the centre of the view; 1 is the
     * fitted image.
     */
    public void setZoom(float scale) {
        zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, scale));
        // Starting again from the fitted matrix drops any pan, so the image ends centred at the
        // new zoom.
        fitImage();
        imageMatrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor sets a layout's image before this class's fields exist.
        if (imageMatrix == null) {
            return;
        }
        // A new image always starts fitted at zoom 1, whatever the earlier zoom was.
        zoom = 1f;
        fitImage();
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so the image is refitted at the current zoom and any
        // pan is lost.
        setZoom(zoom);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * Sets the matrix to the image fitted and centred in the view, at zoom 1.
     */
    private void fitImage() {
        imageMatrix.reset();
        Drawable drawable = getDrawable();
        // Without a drawable, a view size or a positive intrinsic size there is nothing to fit,
        // and the matrix stays the identity.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio, scales the image to fit inside the view and centres it.
        imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Keeps the image on screen: centred along an axis where it is smaller than the view, and
     * without a gap at the edges where it is larger.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // rect now holds the area where the image is drawn, in view coordinates.
            imageMatrix.mapRect(rect);
            imageMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                    correction(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(imageMatrix);
    }

    private static float correction(float start, float end, float size) {
        float length = end - start;
        if (length <= size) {
            // Example: an image 200 wide with its left edge at 10, in a view 300 wide, gets (300 -
            // 200) / 2 - 10 = 40, so its left edge ends at 50 and the image is centred.
            return (size - length) / 2f - start;
        }
        // The image is larger than the view: close a gap at the start edge first, or else at the
        // end edge. Example: an image 600 wide in a view 300 wide with its left edge at 20 gets
        // -20; with its left edge at -350 it ends at 250 and gets +50.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
