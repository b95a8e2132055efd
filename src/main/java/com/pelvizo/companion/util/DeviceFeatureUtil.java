package com.pelvizo.companion.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * What the device can do: network, calls, sending, camera, photo picker, calendar, location.
 */
public final class DeviceFeatureUtil {

    private DeviceFeatureUtil() {
    }

    /** True when the active network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when an app can place a phone call. */
    public static boolean hasCallCapacity(Context context) {
        return canHandle(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
    }

    /** True when an app can send an email or share text. */
    public static boolean hasSendCapacity(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        return canHandle(context, send);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** True when an app can take a picture for us. */
    public static boolean hasCaptureCapacity(Context context) {
        return canHandle(context, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /** True when an app can pick an image from the gallery. */
    public static boolean hasAccessToImagePicker(Context context) {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        return canHandle(context, pick);
    }

    /** True when an app can add an event to a calendar. */
    public static boolean hasCalendarInsertCapacity(Context context) {
        return canHandle(context, new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));
    }

    /**
     * Checks the location settings that the request needs. Success carries true when they are met,
     * false when not; failure when the check could not be made.
     */
    public static void hasRequiredLocationServicesEnabled(GoogleApiClient googleApiClient, LocationRequest locationRequest,
                                                          final PelvizoAsyncCallback<Boolean, Exception> callback) {
        callback.start();
        try {
            LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest).build();
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, request)
                    .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(LocationSettingsResult result) {
                            callback.success(result.getStatus().getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                            callback.complete();
                        }
                    });
        } catch (RuntimeException e) {
            callback.failure(e);
            callback.complete();
        }
    }

    private static boolean canHandle(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
