/*
 * Wraps the map's view in a FrameLayout whose dispatchTouchEvent sees every touch before the map
 * does, and calls the registered OnTouchListener for down and move events. The event is always
 * passed on unchanged, so the map behaves as usual and the listener can only observe, not consume.
 * A null listener is skipped, and the listener may be replaced at any time.
 */
package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its listener when a touch on the map starts or moves, so a scrolling
 * parent can be told not to take the gesture away from the map.
 */
public class WorkAroundMapFragment extends SupportMapFragment {

    public interface OnTouchListener {
        void onTouch();
    }

    /**
     * Read by the wrapper on each down or move; set through setListener.
     */
    private OnTouchListener listener;

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        // The wrapper becomes the fragment's view with the map as its only child, so every touch
        // on the map passes through the wrapper first.
        wrapper.addView(mapView);
        return wrapper;
    }

    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Up and cancel are not reported, so the listener hears only of the gesture's start
            // and moves.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (listener != null) {
                        listener.onTouch();
                    }
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
