/*
 * Watches the default network while the activity is started and turns changes into one offline
 * flag kept in PelvizoApp. onStart registers a ConnectivityManager callback and checks the
 * connection at once. The callbacks post a check to the main thread, where checkConnectivity
 * compares the device's connection with the stored flag. Only on a difference does it update the
 * flag and then either call connectivityCallback or open OfflineActivity. onStop unregisters the
 * callback, and the stopped flag drops checks that were already posted. The logging helpers pass a
 * per-instance tag to PelvizoApp.
 */
package com.pelvizo.companion.base;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.offline.OfflineActivity;
import com.pelvizo.companion.util.DeviceFeatureUtil;

/**
 * Base of the app's activities: logging helpers and offline mode. While an activity is started it
 * follows the device's connection and keeps PelvizoApp's offline state. By default losing the
 * connection opens OfflineActivity (which closes itself when the connection returns); an activity
 * sets connectivityCallback to react in its own way, or to ignore the connection.
 */
public abstract class DebugLoggingActivity extends AppCompatActivity {

    /** How an activity reacts to the connection. */
    public interface ConnectivityCallback {
        /** False leaves the connection to nobody: no offline screen, no callback. */
        boolean interestedInConnectivityUpdates();

        void connectionChanged(boolean isConnected);
    }

    protected ConnectivityCallback connectivityCallback;

    private boolean stopped;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before the first check, so checks posted after this start are allowed to run.
        stopped = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager != null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    postConnectivityCheck();
                }

                @Override
                public void onLost(Network network) {
                    postConnectivityCheck();
                }
            };
            // The system also calls onAvailable soon after registration if a network is up. That
            // posts one more check, which finds no difference and returns.
            manager.registerDefaultNetworkCallback(networkCallback);
        }
        // Checked directly because the connection may have changed while the activity was stopped
        // and no callback was registered.
        checkConnectivity();
    }

    @Override
    protected void onStop() {
        // Set before unregistering, so a check already posted to the main thread does nothing
        // after the activity stops.
        stopped = true;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager != null && networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
        super.onStop();
    }

    /** True between onStop and the next onStart. */
    public boolean isStopped() {
        return stopped;
    }

    private void postConnectivityCheck() {
        // Network callbacks arrive off the main thread. Posting moves the check onto the main
        // thread, where the offline state and the activity are used.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    checkConnectivity();
                }
            }
        });
    }

    /** Compares the connection with the app's offline state and reacts to a change. */
    private void checkConnectivity() {
        PelvizoApp app = PelvizoApp.getInstance();
        boolean connected = DeviceFeatureUtil.hasNetworkConnection(this);
        // No change from the recorded state, so there is nothing to do. Because the state is
        // app-wide, an activity that starts after another one has recorded a change sees no
        // difference and does not react.
        if (connected == !app.isOffline()) {
            return;
        }
        app.setOfflineState(!connected);
        if (connectivityCallback != null) {
            if (connectivityCallback.interestedInConnectivityUpdates()) {
                connectivityCallback.connectionChanged(connected);
            }
        } else if (!connected) {
            Intent intent = new Intent(this, OfflineActivity.class);
            // SINGLE_TOP reuses an OfflineActivity that is already on top instead of stacking
            // another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    //region Logging
    /** Tag of this screen's log lines and of its pending backend requests (one per screen instance). */
    public String getLoggingTag() {
        // Example: "<ClassName>@1b2c3d". Two instances of one class get different tags unless
        // their identity hashes collide.
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    protected void log(String message) {
        PelvizoApp.getInstance().log(message, getLoggingTag());
    }

    protected void stacktrace(Exception e) {
        PelvizoApp.getInstance().stacktrace("caught_exception", getLoggingTag(), e);
    }
    //endregion
}
