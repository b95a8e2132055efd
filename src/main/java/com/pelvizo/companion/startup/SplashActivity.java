/*
 * Shows a branded splash screen at launch, counts app uses, sets up the GSAPI client for the
 * configured environment and, after a two-second delay, routes the user. Routing goes through
 * handleAppEntry: with no stored user the driver warning fades out and the landing screen opens, a
 * guest goes straight to NavigationUtil, and any other user is logged in again through
 * SyncCallback while DataChangeListener records changes. SyncCallback's complete step reads the
 * credentialsExpired flag that DataChangeListener may set during that login, so the listener must
 * be registered before the login starts. A recall VIN from the launching intent or a newer one is
 * passed on after a successful login.
 */
package com.pelvizo.companion.startup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.gigya.socialize.android.GSAPI;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.lang.ref.WeakReference;

public class SplashActivity extends DebugLoggingActivity {

    PelvizoUserManager currentUser;
    PelvizoApp pelvizoApp;
    View driverWarning;
    FullPageBrandedProgress progress;
    /**
     * Set only by DataChangeListener.onUserCredentialsExpired and read in SyncCallback.complete to
     * choose between signing out and normal entry.
     */
    boolean credentialsExpired;

    private final Handler entryHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a delay from onCreate and removed in onStop; keeping one Runnable instance is
     * what lets removeCallbacks find and drop the pending post.
     */
    private final Runnable entryRunnable = new Runnable() {
        @Override
        public void run() {
            handleAppEntry();
        }
    };

    String recallsPushVIN; // vin used for deep linking to broadcast recalls fragment from push notification

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = (PelvizoUserManager) pelvizoApp.getCurrentUser();

        // increase level value for how many times app has been used
        SharedPreferences sp = getSharedPreferences("app_state_shared_preferences",
                Context.MODE_PRIVATE);
        // Reads the stored count, which defaults to 0 on first launch, and writes back one more;
        // for example a stored 4 becomes 5. apply() saves asynchronously.
        int nUses = sp.getInt("uses", 0);
        sp.edit().putInt("uses", ++nUses).apply();

        setContentView(R.layout.activity_splash);

        driverWarning = findViewById(R.id.splash_driver_warning);
        progress = (FullPageBrandedProgress) findViewById(R.id.splash_progress);
        progress.setBrand(pelvizoApp.getAppFlavorBrand());
        progress.setBackgroundColor(ContextCompat.getColor(this, R.color.translucent_black_3));

        AnalyticsUtil.adobeTrackAction("launch", "launch", "default", null);

        // Chooses the API key resource by environment number 1, 2 or 3; any other value leaves the
        // client uninitialised, and an exception during initialisation is only logged so the
        // splash still continues.
        try {
            switch (pelvizoApp.getFCAEnvironment()) {
                case 1:
                    GSAPI.getInstance().initialize(this, getString(R.string.gigya_api_key_prod));
                    break;
                case 2:
                    GSAPI.getInstance().initialize(this, getString(R.string.gigya_api_key_uat));
                    break;
                case 3:
                    GSAPI.getInstance().initialize(this, getString(R.string.gigya_api_key_test));
                    break;
            }
        } catch (Exception ex) {
            stacktrace(ex);
        }

        // Entry waits 2000 ms on the main looper. The post cannot run until onCreate returns, so
        // the recall VIN read below is already set when handleAppEntry runs.
        entryHandler.postDelayed(entryRunnable, 2000);

        // check if we should open the broadcast recalls portal
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("arg_recalls_pn_vin")) {
                recallsPushVIN = intent.getStringExtra("arg_recalls_pn_vin");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A newer notification replaces the VIN, so an entry still pending after this uses the
            // latest one.
            if (intent.hasExtra("arg_recalls_pn_vin")) {
                recallsPushVIN = intent.getStringExtra("arg_recalls_pn_vin");
            }
        }
    }

    @Override
    protected void onStop() {
        // Cancels request callbacks registered under this tag so they do not run against a stopped
        // screen. A pending delayed entry is dropped too; onRestart runs entry again.
        entryHandler.removeCallbacks(entryRunnable);
        if (currentUser != null) {
            currentUser.cancelAllRequestCallbacks(getLoggingTag());
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // Runs entry at once, with no delay, because onStop removed the pending delayed post.
        handleAppEntry();
        super.onRestart();
    }

    /**
     * While offline nothing happens and no retry is scheduled here, so the splash stays up until
     * it is restarted.
     */
    private void handleAppEntry() {
        if (!pelvizoApp.isOffline()) {
            if (currentUser == null) {
                goToLanding();
            } else {
                if (currentUser.isGuestUser()) {
                    NavigationUtil.handleAppEntry(this);
                } else {
                    // The listener is registered before the login so an expiry reported during the
                    // login sets credentialsExpired before SyncCallback.complete reads it.
                    currentUser.setDataChangeListener(new SplashActivity.DataChangeListener(this));

                    currentUser.loginExisitingUser(
                            getLoggingTag(),
                            new SplashActivity.SyncCallback(this));
                }
            }
        }
    }

    private void goToLanding() {
        // Fades the driver warning from fully visible to transparent; the landing screen is opened
        // only when the fade ends.
        ObjectAnimator driverWarningFadeOut = ObjectAnimator.ofFloat(driverWarning, "alpha", 1, 0);
        driverWarningFadeOut.setDuration(getResources().getInteger(R.integer.animation_duration));

        driverWarningFadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Connectivity is checked again because it may have dropped during the fade; if
                // offline, the splash stays and nothing navigates.
                if (!pelvizoApp.isOffline()) {
                    Intent landingIntent = new Intent(SplashActivity.this, LandingActivity.class);
                    // Marks the landing screen as launched from here; finish plus a zero
                    // transition replaces the splash without an animation.
                    landingIntent.putExtra(LandingActivity.ARG_STARTED_BY_ACTIVITY, LandingActivity.STARTED_BY_SPLASHACTIVITY);
                    startActivity(landingIntent);

                    finish();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        driverWarningFadeOut.start();
    }

    /**
     * Only use static member classes, not inner classes, to prevent memory leaks.
     */
    private static class SyncCallback implements PelvizoAsyncCallback<Void, Exception> {

        private final WeakReference<SplashActivity> weakActivity;

        public SyncCallback(SplashActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void start() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                // Shows the progress overlay while the login runs; if the activity has already
                // been collected the call is skipped.
                activity.progress.show();
            }
        }

        @Override
        public void success(Void aVoid) {

        }

        @Override
        public void failure(Exception e) {

        }

        /**
         * success and failure do nothing, so both outcomes are decided here once the overlay has
         * hidden: expired credentials sign the user out and fade to landing, otherwise the app
         * itself becomes the data change listener and navigation continues with the recall VIN,
         * which may be null.
         */
        @Override
        public void complete() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        if (activity.credentialsExpired) {
                            activity.pelvizoApp.signOutCurrentUser();
                            activity.goToLanding();
                        } else {
                            activity.currentUser.setDataChangeListener(activity.pelvizoApp);
                            NavigationUtil.handleAppEntry(activity, activity.recallsPushVIN);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only use static member classes, not inner classes, to prevent memory leaks.
     */
    private static class DataChangeListener implements UserManagerInterface.DataChangeListener {

        /**
         * Holds the activity weakly so a user manager outliving the splash does not keep it alive;
         * each callback does nothing once the activity is gone.
         */
        private final WeakReference<SplashActivity> weakActivity;

        public DataChangeListener(SplashActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        /**
         * Credential, user data, vehicle data and vehicle switch changes all persist the current
         * user through the app.
         */
        @Override
        public void onUserCredentialsChanged() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onUserCredentialsExpired() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.credentialsExpired = true;
            }
        }

        @Override
        public void onUserDataChanged() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onVehicleDataChanged(boolean associatedVehiclesChanged) {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onCurrentVehicleSwitched(VehicleManagerInterface previouslySelectedVehicle, VehicleManagerInterface currentlySelectedVehicle) {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onCurrentVehicleLost() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.currentUser.switchCurrentlySelectedVehicleTo(null);
            }
        }
    }
}
