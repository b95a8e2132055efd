/*
 * Part of the stand-in for Google Play services' maps (com.google.android.gms.maps): the plain view
 * of a SupportMapFragment. It draws a grid around the camera target (web Mercator, 256 px tiles at
 * the camera zoom), puts each marker's image where its position falls, and lists the camera and
 * the markers in a caption. Tapping a marker goes to GoogleMap.clickMarker; dragging the map
 * (when scroll gestures are on) pans the camera, reporting "move started" and "idle".
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/**
 * Unlike a real Google map, which shows map imagery, this view paints only a grid, adds each
 * marker as a child image view and shows a text caption.
 */
final class MapSurface extends FrameLayout {

    private final GoogleMap map;
    private final TextView caption;
    private final Paint gridPaint = new Paint();
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downY;
    private LatLng downTarget;
    private boolean dragging;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.rgb(232, 234, 237));
        setWillNotDraw(false);
        gridPaint.setColor(Color.rgb(208, 212, 218));
        gridPaint.setStrokeWidth(density);
        pinPaint.setColor(Color.rgb(219, 68, 55));
        caption = new TextView(context);
        caption.setTextSize(12);
        caption.setBackgroundColor(Color.argb(200, 255, 255, 255));
        addView(caption, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        map.attach(this);
        refresh();
    }

    /** Rebuilds the marker views and caption after the map changed. */
    void refresh() {
        removeViews(1, getChildCount() - 1);
        StringBuilder text = new StringBuilder(String.format(Locale.US, "Map %.5f, %.5f zoom %.0f",
                map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, map.getCameraPosition().zoom));
        int index = 0;
        for (final Marker marker : map.getMarkers()) {
            index++;
            ImageView pin = new ImageView(getContext());
            Drawable image = marker.getIcon() == null ? null : marker.getIcon().toDrawable(getContext());
            if (image != null) {
                pin.setImageDrawable(image);
            } else {
                pin.setImageDrawable(new PinDrawable());
            }
            String label = String.format(Locale.US, "Marker %d at %.5f, %.5f", index,
                    marker.getPosition().latitude, marker.getPosition().longitude);
            pin.setContentDescription(label);
            pin.setTag(marker);
            pin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.clickMarker(marker);
                }
            });
            addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            text.append('\n').append(label);
        }
        caption.setText(text);
        requestLayout();
        invalidate();
    }

    private double worldSize() {
        return 256 * Math.pow(2, map.getCameraPosition().zoom) * density;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float screenX(LatLng position) {
        return (float) (getWidth() / 2.0 + (mercatorX(position.longitude) - mercatorX(map.getCameraPosition().target.longitude)) * worldSize());
    }

    private float screenY(LatLng position) {
        return (float) (getHeight() / 2.0 + (mercatorY(position.latitude) - mercatorY(map.getCameraPosition().target.latitude)) * worldSize());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 1; i < getChildCount(); i++) {
            View pin = getChildAt(i);
            Marker marker = (Marker) pin.getTag();
            // The marker's point is the bottom centre of its image, as on the real map.
            int x = Math.round(screenX(marker.getPosition())) - pin.getMeasuredWidth() / 2;
            int y = Math.round(screenY(marker.getPosition())) - pin.getMeasuredHeight();
            pin.layout(x, y, x + pin.getMeasuredWidth(), y + pin.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = 64 * density;
        double world = worldSize();
        float offsetX = (float) ((getWidth() / 2.0 - mercatorX(map.getCameraPosition().target.longitude) * world) % step);
        float offsetY = (float) ((getHeight() / 2.0 - mercatorY(map.getCameraPosition().target.latitude) * world) % step);
        for (float x = offsetX; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = offsetY; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!map.getUiSettings().isScrollGesturesEnabled()) {
            return false;
        }
        // Only a one-finger drag is handled here; the real map also zooms on pinch and double tap
        // and keeps panning after a fling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTarget = map.getCameraPosition().target;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    map.cameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    map.dragTo(fromWorld(mercatorX(downTarget.longitude) - dx / worldSize(),
                            mercatorY(downTarget.latitude) - dy / worldSize()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.cameraIdle();
                }
                return true;
            default:
                return true;
        }
    }

    private static LatLng fromWorld(double x, double y) {
        double longitude = x * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    /** The default marker image: a red dot with a stem. */
    private final class PinDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            float r = 8 * density;
            canvas.drawCircle(r, r, r, pinPaint);
            canvas.drawRect(r - density, r, r + density, 3 * r, pinPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.round(16 * density);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(24 * density);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
