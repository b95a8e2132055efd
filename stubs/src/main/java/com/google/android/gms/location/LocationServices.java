/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices. The fused
 * location API and the settings check answer from android.location.LocationManager, the device's
 * own location service (Robolectric's ShadowLocationManager lets a run set it).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
