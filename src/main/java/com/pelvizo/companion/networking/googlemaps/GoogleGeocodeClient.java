/*
 * Turns coordinates into an address, and an address into coordinates, through the geocoding web
 * service, and delivers the first result to a PelvizoAsyncCallback. Both lookups build an HTTPS
 * URL from string resources with English as the language, queue a GET tagged with
 * NETWORK_REQUEST_TAG, and hand the response body to parseGeocodeResponse, which chooses between
 * success and failure. The reverse lookup goes through getAddressFromUrl, while getLatLng sets up
 * an equivalent listener inline. Network errors skip the parser and go straight to the callback's
 * failure and then complete.
 */
package com.pelvizo.companion.networking.googlemaps;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.vectorform.networkingclient.VolleyRESTClient;
import com.vectorform.networkingclient.VolleyRequestQueue;
import com.vectorform.networkingclient.util.NetworkAsyncCallback;
import com.vectorform.networkingclient.util.StringHeadersResponse;

import java.util.Locale;

public class GoogleGeocodeClient {

    /**
     * Shared by both lookups, so cancelAllRequests stops reverse and forward geocoding alike.
     */
    public static final String NETWORK_REQUEST_TAG = "google_geocode_client_request_tag";

    /**
     * Volley delivers nothing for a cancelled request, so a pending callback may never get
     * complete.
     */
    public static void cancelAllRequests(Context context) {
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(NETWORK_REQUEST_TAG);
    }

    /**
     * Reverse geocoding. Coordinates are formatted with Locale.US to six decimals, so 42.3314 and
     * -83.0458 become "42.331400,-83.045800" with a dot as the decimal sign on any device locale.
     */
    public static void getAddress(final Context context, double lat, double lng, final PelvizoAsyncCallback<GeocodeResult, Exception> callback) {
        Uri.Builder getUrlBuilder = new Uri.Builder();
        getUrlBuilder.scheme(context.getString(R.string.secure_url_scheme))
                .authority(context.getString(R.string.google_maps_authority))
                .appendPath(context.getString(R.string.google_maps_endpoint))
                .appendPath(context.getString(R.string.google_maps_api))
                .appendPath(context.getString(R.string.geocode_endpoint))
                .appendPath(context.getString(R.string.google_maps_path_format_json))
                .appendQueryParameter(context.getString(R.string.geocode_parameter_latlng), String.format(Locale.US, "%.6f,%.6f", lat, lng))
                .appendQueryParameter(context.getString(R.string.geocode_parameter_language), context.getString(R.string.geocode_parameter_language_value_english))
                .appendQueryParameter(context.getString(R.string.places_parameter_key), context.getString(R.string.google_place_api));

        // Only the URL is built here; the request and the routing of the response happen in
        // getAddressFromUrl.
        getAddressFromUrl(context, getUrlBuilder.build().toString(), callback);
    }

    /**
     * Queues a GET for a URL that is already built and sends the body to the shared parser; every
     * outcome reaches the callback only through this listener.
     */
    private static void getAddressFromUrl(final Context context, String url, final PelvizoAsyncCallback<GeocodeResult, Exception> callback) {
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, url, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse) {
                // The body is passed even when callback is null, because parseGeocodeResponse
                // checks for that itself.
                parseGeocodeResponse(stringHeadersResponse.getBody(), callback);
            }

            @Override
            public void failure(VolleyError volleyError) {
                // A transport or HTTP error never reaches the parser; the VolleyError goes
                // straight to failure, followed by complete.
                if (callback != null) {
                    callback.failure(volleyError);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Forward geocoding: the address is sent as a query value, and Uri.Builder encodes it, so
     * commas and spaces in a street address are safe to pass.
     */
    public static void getLatLng(final Context context, String address, final PelvizoAsyncCallback<GeocodeResult, Exception> callback) {

        Uri.Builder getUrlBuilder = new Uri.Builder();
        getUrlBuilder.scheme(context.getString(R.string.secure_url_scheme))
                .authority(context.getString(R.string.google_maps_authority))
                .appendPath(context.getString(R.string.google_maps_endpoint))
                .appendPath(context.getString(R.string.google_maps_api))
                .appendPath(context.getString(R.string.geocode_endpoint))
                .appendPath(context.getString(R.string.google_maps_path_format_json))
                .appendQueryParameter(context.getString(R.string.geocode_parameter_address), address)
                .appendQueryParameter(context.getString(R.string.geocode_parameter_language), context.getString(R.string.geocode_parameter_language_value_english))
                .appendQueryParameter(context.getString(R.string.places_parameter_key), context.getString(R.string.google_place_api));

        // Same listener shape as getAddressFromUrl: start is forwarded, a body goes to the parser,
        // and a VolleyError goes to failure and complete.
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, getUrlBuilder.build().toString(), null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse) {
                parseGeocodeResponse(stringHeadersResponse.getBody(), callback);
            }

            @Override
            public void failure(VolleyError volleyError) {
                if (callback != null) {
                    callback.failure(volleyError);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Success needs status "OK" and at least one result, and only the first result is delivered.
     * Any other status text becomes the message of a plain Exception.
     */
    private static void parseGeocodeResponse(String response, PelvizoAsyncCallback<GeocodeResult, Exception> callback) {
        if (callback == null) {
            return;
        }
        GeocodeResponse geocodeResponse = null;
        Exception geocodeError = null;
        // A plain Gson with no adapters, unlike the autobody client.
        Gson gson = new Gson();
        try {
            geocodeResponse = gson.fromJson(response, GeocodeResponse.class);
        } catch (JsonSyntaxException e) {
            geocodeError = e;
        }
        if (geocodeResponse != null) {
            // Both checks are needed: an "OK" status with an empty result list still fails, with
            // the message "OK".
            if ("OK".equals(geocodeResponse.getStatus()) && !geocodeResponse.getResults().isEmpty()) {
                //It's all good
                callback.success(geocodeResponse.getResults().get(0));
            } else {
                //This is bad!
                geocodeError = new Exception(geocodeResponse.getStatus());
            }
        }
        // Collects both a JSON syntax error and a bad status, so either one ends in a single
        // failure call.
        if (geocodeError != null) {
            callback.failure(geocodeError);
        }
        // Runs after success or failure, once for each response handled while a callback is
        // present.
        callback.complete();
    }
}
