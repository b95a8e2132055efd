/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi.
 * Fixes come from android.location.LocationManager: the last location is the newest last-known fix
 * of the enabled providers, and updates are listened for on every provider but the passive one.
 * A request first hands over the current fix (if there is one), as the fused provider does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    /** One listener's registration with the device's providers. */
    private static final class Registration implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Registration(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * No connection is checked here or in the request calls, unlike Play services, which throws
     * IllegalStateException when the client is not connected yet.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        Registration registration = new Registration(client, listener);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Only the fastest interval becomes the providers' minimum time, and the priority
                // and interval are ignored; the fused provider instead aims at the interval and
                // picks its sources by priority.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, registration, Looper.getMainLooper());
            }
        }
        registrations.put(listener, registration);
        final Location current = getLastLocation(client);
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (registrations.containsKey(listener)) {
                        listener.onLocationChanged(current);
                    }
                }
            });
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            locationManager(client).removeUpdates(registration);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS, null));
    }

    /** A disconnecting client's requests end with it. */
    public void removeAll(GoogleApiClient client) {
        List<Registration> ended = new ArrayList<>();
        for (Iterator<Registration> it = registrations.values().iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.client == client) {
                ended.add(registration);
                it.remove();
            }
        }
        for (Registration registration : ended) {
            locationManager(client).removeUpdates(registration);
        }
    }
}
