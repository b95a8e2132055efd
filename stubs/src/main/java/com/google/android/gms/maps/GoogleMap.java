/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. Play services is left
 * off the class path (it only proxies to an app these machines lack). This map keeps its markers
 * and camera and shows them in the plain view of its SupportMapFragment (MapSurface). The
 * listeners the app sets are called as the real map calls them: a camera move reports "move
 * started" then "idle" on the main looper, a tap on a marker goes to the marker click listener.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap implements Marker.Owner {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private MapSurface surface;

    GoogleMap() {
    }

    void attach(MapSurface surface) {
        this.surface = surface;
    }

    private void changed() {
        if (surface != null) {
            surface.refresh();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    @Override
    public void remove(Marker marker) {
        if (markers.remove(marker)) {
            changed();
        }
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        cameraPosition = new CameraPosition(update.target, zoom);
        changed();
        main.post(new Runnable() {
            @Override
            public void run() {
                cameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                cameraIdle();
            }
        });
    }

    /** The plain map view draws no my-location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * A tap on a marker: the click listener first; unless it consumes the tap, the camera centres
     * on the marker, the map's default.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The real map reports REASON_API_ANIMATION for a marker click and also opens the marker's
        // info window; this stub reports REASON_GESTURE and only centres the camera.
        cameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
        changed();
        cameraIdle();
    }

    /** A drag on the map moves the camera target (when scroll gestures are on). */
    void dragTo(LatLng target) {
        cameraPosition = new CameraPosition(target, cameraPosition.zoom);
        changed();
    }

    void cameraMoveStarted(int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    void cameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }
}
