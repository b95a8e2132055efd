/*
 * Gives each subclass activity six app-wide state streams (brand, user data, current vehicle,
 * garage, credential expiry and current vehicle loss), each turned into an overridable hook. The
 * observers are built in onCreate, subscribed through PelvizoApp in onResume and dropped in
 * onStop. Each observer keeps the last event it handled and ignores any event whose time equals
 * that one's. These last events are written to the saved state as JSON and read back at the end of
 * onCreate, so a recreated activity still skips an event with the same time as one it already
 * handled. Credential expiry and vehicle loss also have built-in handling: a token refresh and an
 * error dialog that picks a new vehicle.
 */
package com.pelvizo.companion.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.gson.Gson;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.data.AppStateChangeEvent;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.NavigationUtil;

import rx.Observer;
import rx.Subscription;

public abstract class AppStateListenerActivity extends DebugLoggingActivity {

    /**
     * Passed as the tag argument of refreshOAuthToken.
     */
    private static final String TAG = "ActionSheetSignBackIN";
    /**
     * Set by the first credential expiry event that gets handled. Nothing in this class clears it,
     * so later expiry events with new times are recorded but start no further hook call or
     * refresh.
     */
    boolean showingCredentialFailedActionSheet = false;
    Observer brandChangeObserver;
    Observer userChangeObserver;
    Observer currentVehicleChangeObserver;
    Observer garageChangeObserver;
    Observer userCredentialExpiryObserver;
    Observer currentVehicleLostObserver;
    Subscription brandChangeEventSubscription;
    Subscription userChangeEventSubscription;
    Subscription currentVehicleChangeEventSubscription;
    Subscription garageChangeEventSubscription;
    Subscription userCredentialExpiryEventSubscription;
    Subscription currentVehicleLostEventSubscription;
    /**
     * Last handled event for each stream. It is compared by getTime() to drop repeats and is kept
     * across recreation through the keys below.
     */
    AppStateChangeEvent lastBrandChangeEvent;
    AppStateChangeEvent lastUserChangeEvent;
    AppStateChangeEvent lastCurrentVehicleChangeEvent;
    AppStateChangeEvent lastGarageChangeEvent;
    AppStateChangeEvent lastUserCredentialExpiryEvent;
    AppStateChangeEvent lastCurrentVehicleLostEvent;
    static final String LAST_BRAND_CHANGE_EVENT_KEY = "appstateactivity_last_brand_change_event_key";
    static final String LAST_USER_CHANGE_EVENT_KEY = "appstateactivity_last_user_change_event_key";
    static final String LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY = "appstateactivity_last_current_vehicle_change_event_key";
    static final String LAST_GARAGE_CHANGE_EVENT_KEY = "appstateactivity_last_garage_change_event_key";
    static final String LAST_CREDENTIAL_EXPIRY_EVENT_KEY = "appstateactivity_last_credential_expiry_event_key";
    static final String LAST_CURRENT_VEHICLE_LOST_EVENT_KEY = "appstateactivity_last_current_vehicle_lost_event_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandChangeObserver = new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Stream errors are only logged, wrapped in a new Exception.
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object o) {
                AppStateChangeEvent brandChangeEvent = (AppStateChangeEvent) o;
                // Only a time different from the last handled event counts as new. Example: an
                // event with time 500 arriving after one with time 500 is dropped, while one with
                // time 501 is handled and becomes the new last event.
                if (lastBrandChangeEvent == null || brandChangeEvent.getTime() != lastBrandChangeEvent.getTime()) {
                    lastBrandChangeEvent = brandChangeEvent;
                    // The event data must be an Integer brand id, since a null would fail when
                    // unboxed to int.
                    onReceiveBrandChangeEvent((Integer) brandChangeEvent.getData());
                }
            }
        };

        userChangeObserver = new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object o) {
                AppStateChangeEvent userChangeEvent = (AppStateChangeEvent) o;
                if (lastUserChangeEvent == null || userChangeEvent.getTime() != lastUserChangeEvent.getTime()) {
                    lastUserChangeEvent = userChangeEvent;
                    onReceiveUserDataChangeEvent();
                }
            }
        };

        currentVehicleChangeObserver = new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object o) {
                AppStateChangeEvent currentVehicleChangeEvent = (AppStateChangeEvent) o;
                if (lastCurrentVehicleChangeEvent == null ||
                        currentVehicleChangeEvent.getTime() != lastCurrentVehicleChangeEvent.getTime()) {
                    lastCurrentVehicleChangeEvent = currentVehicleChangeEvent;
                    onReceiveCurrentVehicleChangeEvent();
                }
            }
        };

        garageChangeObserver = new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object o) {
                AppStateChangeEvent garageChangeEvent = (AppStateChangeEvent) o;
                if (lastGarageChangeEvent == null || garageChangeEvent.getTime() != lastGarageChangeEvent.getTime()) {
                    lastGarageChangeEvent = garageChangeEvent;
                    // The data is cast to Boolean and unboxed into the vehicleCountChanged
                    // argument.
                    onReceiveGarageChangeEvent((Boolean) garageChangeEvent.getData());
                }
            }
        };

        userCredentialExpiryObserver = new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object o) {
                AppStateChangeEvent credentialExpiryEvent = (AppStateChangeEvent) o;
                if (lastUserCredentialExpiryEvent == null ||
                        credentialExpiryEvent.getTime() != lastUserCredentialExpiryEvent.getTime()) {
                    lastUserCredentialExpiryEvent = credentialExpiryEvent;
                    // The flag is set only after the hook returns, so a subclass hook still sees
                    // it as false.
                    if (!showingCredentialFailedActionSheet) {
                        onReceiveUserCredentialExpiryEvent();
                        showingCredentialFailedActionSheet = true;

                        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
                        Integer socialProvider = null;
                        if (user != null && user.hasSocialState()) {
                            socialProvider = SocialOptionsBar.convertToSocialProvider(user.getSocialProvider());
                        }
                        // A missing user ends handling here with no refresh, while the flag set
                        // above stays true.
                        if (user == null) {
                            return;
                        }
                        // The callback only logs success or failure. It does not reset
                        // showingCredentialFailedActionSheet.
                        FCAVADBClient.refreshOAuthToken(
                                PelvizoApp.getInstance().getFCAEnvironment(), // The current FCA environment
                                PelvizoApp.getInstance(), // application context
                                TAG,
                                PelvizoApp.getInstance().getCurrentUser().getVADBOauthCredentials(), // The user's current token.
                                new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                                    @Override
                                    public void start() {
                                    }

                                    @Override
                                    public void success(UserOAuthCredentials userOAuthCredentials) {
                                        log("VADB OAuth token refresh successful");
                                    }

                                    @Override
                                    public void failure(FCAClientException e) {
                                        log("VADB OAuth token refresh failed");
                                        log(e.getMessage());
                                    }

                                    @Override
                                    public void complete() {
                                    }
                                }
                        );
                    }
                }
            }
        };

        currentVehicleLostObserver = new Observer<Object>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object o) {
                AppStateChangeEvent changeEvent = (AppStateChangeEvent) o;
                if (lastCurrentVehicleLostEvent == null || changeEvent.getTime() != lastCurrentVehicleLostEvent.getTime()) {
                    // The event is recorded before the expiry check, so a loss event skipped below
                    // is still not handled again if it is redelivered with the same time.
                    lastCurrentVehicleLostEvent = changeEvent;

                    // Any recorded expiry event suppresses all later loss dialogs in this
                    // instance, including one restored from saved state, because this class never
                    // clears it.
                    if (lastUserCredentialExpiryEvent != null) {
                        // credentials have expired; skip the vehicle loss dialog.
                        return;
                    }

                    onReceiveCurrentVehicleLossEvent();

                    AlertDialogUtil.showDefaultDialog(AppStateListenerActivity.this,
                            R.string.App_Error_SelectedVehicle_Title,
                            R.string.App_Error_SelectedVehicle,
                            R.string.App_Button_Ok, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
                                    // automatically select the first vehicle as the current vehicle
                                    if (user.getGarage() != null && !user.getGarage().isEmpty()) {
                                        VehicleManagerInterface vehicle =
                                                user.getGarage().entrySet().iterator().next().getValue();
                                        user.switchCurrentlySelectedVehicleTo(vehicle.getVIN());
                                        NavigationUtil.goToNavigationTab(1, null,
                                                AppStateListenerActivity.this, true);
                                    } else {
                                        // no vehicles left; open the add vehicle screen.
                                        NavigationUtil.goToAddVehicle(AppStateListenerActivity.this);
                                    }
                                }
                            }, null, false);
                    // Called right after the dialog is requested, not when the user taps OK.
                    PelvizoApp.getInstance().resetCurrentVehicleLossBus();
                }
            }
        };
        // Restoring runs after the observers exist but before onResume subscribes them. That puts
        // the restored last events in place before any event can arrive.
        recoverSavedEvents(savedInstanceState);
    }

    /**
     * The default redraws the content root, and the null check covers a missing content view. A
     * subclass that overrides this replaces the redraw unless it calls super.
     */
    protected void onReceiveBrandChangeEvent(int brandId) {
        // default implementation
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    /**
     * These empty hooks, like the one above, are called only for events that pass the time check.
     * Subclasses override only the ones they need.
     */
    protected void onReceiveUserDataChangeEvent() {

    }

    protected void onReceiveCurrentVehicleChangeEvent() {

    }

    protected void onReceiveCurrentVehicleLossEvent() {

    }

    protected void onReceiveGarageChangeEvent(boolean vehicleCountChanged) {

    }

    protected void onReceiveUserCredentialExpiryEvent() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first means repeated onResume calls with no onStop between them do not leave
        // duplicate subscriptions.
        unsubscribeAll();
        brandChangeEventSubscription = PelvizoApp.getInstance().subscribeToBrandChangeEvents(brandChangeObserver);
        userChangeEventSubscription = PelvizoApp.getInstance().subscribeToUserDataChangeEvents(userChangeObserver);
        currentVehicleChangeEventSubscription = PelvizoApp.getInstance().subscribeToCurrentVehicleChangeEvents
                (currentVehicleChangeObserver);
        garageChangeEventSubscription = PelvizoApp.getInstance().subscribeToGarageChangeEvents(garageChangeObserver);
        userCredentialExpiryEventSubscription = PelvizoApp.getInstance()
                .subscribeToCredentialExpiryEvents(userCredentialExpiryObserver);
        currentVehicleLostEventSubscription = PelvizoApp.getInstance().subscribeToCurrentVehicleLossEvents
                (currentVehicleLostObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Subscriptions last from onResume to onStop, so this activity receives no events while it
        // is stopped.
        unsubscribeAll();
    }

    private void unsubscribeAll() {
        // The null checks cover a call before any onResume has subscribed.
        if (brandChangeEventSubscription != null) {
            brandChangeEventSubscription.unsubscribe();
        }
        if (userChangeEventSubscription != null) {
            userChangeEventSubscription.unsubscribe();
        }
        if (currentVehicleChangeEventSubscription != null) {
            currentVehicleChangeEventSubscription.unsubscribe();
        }
        if (garageChangeEventSubscription != null) {
            garageChangeEventSubscription.unsubscribe();
        }
        if (userCredentialExpiryEventSubscription != null) {
            userCredentialExpiryEventSubscription.unsubscribe();
        }
        if (currentVehicleLostEventSubscription != null) {
            currentVehicleLostEventSubscription.unsubscribe();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each event is saved as a JSON string only when present, so recoverSavedEvents finds a
        // key exactly for the events that existed.
        Gson gson = new Gson();
        if (lastBrandChangeEvent != null) {
            outState.putString(LAST_BRAND_CHANGE_EVENT_KEY, gson.toJson(lastBrandChangeEvent));
        }
        if (lastUserChangeEvent != null) {
            outState.putString(LAST_USER_CHANGE_EVENT_KEY, gson.toJson(lastUserChangeEvent));
        }
        if (lastCurrentVehicleChangeEvent != null) {
            outState.putString(LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY, gson.toJson(lastCurrentVehicleChangeEvent));
        }
        if (lastGarageChangeEvent != null) {
            outState.putString(LAST_GARAGE_CHANGE_EVENT_KEY, gson.toJson(lastGarageChangeEvent));
        }
        if (lastUserCredentialExpiryEvent != null) {
            outState.putString(LAST_CREDENTIAL_EXPIRY_EVENT_KEY, gson.toJson(lastUserCredentialExpiryEvent));
        }
        if (lastCurrentVehicleLostEvent != null) {
            outState.putString(LAST_CURRENT_VEHICLE_LOST_EVENT_KEY, gson.toJson(lastCurrentVehicleLostEvent));
        }
    }

    private void recoverSavedEvents(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Events come back as new AppStateChangeEvent objects. This class reads only their time,
        // through the null and getTime() checks in the observers.
        Gson gson = new Gson();
        if (savedInstanceState.containsKey(LAST_BRAND_CHANGE_EVENT_KEY)) {
            lastBrandChangeEvent = gson.fromJson(savedInstanceState.getString(LAST_BRAND_CHANGE_EVENT_KEY),
                    AppStateChangeEvent.class);
        }
        if (savedInstanceState.containsKey(LAST_USER_CHANGE_EVENT_KEY)) {
            lastUserChangeEvent = gson.fromJson(savedInstanceState.getString(LAST_USER_CHANGE_EVENT_KEY),
                    AppStateChangeEvent.class);
        }
        if (savedInstanceState.containsKey(LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY)) {
            lastCurrentVehicleChangeEvent = gson.fromJson(savedInstanceState.getString(LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY),
                    AppStateChangeEvent.class);
        }
        if (savedInstanceState.containsKey(LAST_GARAGE_CHANGE_EVENT_KEY)) {
            lastGarageChangeEvent = gson.fromJson(savedInstanceState.getString(LAST_GARAGE_CHANGE_EVENT_KEY),
                    AppStateChangeEvent.class);
        }
        if (savedInstanceState.containsKey(LAST_CREDENTIAL_EXPIRY_EVENT_KEY)) {
            lastUserCredentialExpiryEvent = gson.fromJson(savedInstanceState.getString(LAST_CREDENTIAL_EXPIRY_EVENT_KEY),
                    AppStateChangeEvent.class);
        }
        if (savedInstanceState.containsKey(LAST_CURRENT_VEHICLE_LOST_EVENT_KEY)) {
            lastCurrentVehicleLostEvent = gson.fromJson(savedInstanceState.getString(LAST_CURRENT_VEHICLE_LOST_EVENT_KEY),
                    AppStateChangeEvent.class);
        }
    }
}
