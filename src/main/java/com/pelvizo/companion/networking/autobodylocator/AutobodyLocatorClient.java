/*
 * Looks up autobody shops near a ZIP code with an HTTP GET and hands the parsed shop list to a
 * PelvizoAsyncCallback. The URL is built from string resources, and the brand picks the API key
 * and manufacturer values. Each request carries NETWORK_REQUEST_TAG, so cancelAllRequests can drop
 * any that are still queued. The network listener maps start, success and failure onto the
 * caller's callback, and on success parses the body with Gson and filters the shops first. When a
 * callback is given, its complete is called after success or failure.
 */
package com.pelvizo.companion.networking.autobodylocator;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.vectorform.networkingclient.VolleyRESTClient;
import com.vectorform.networkingclient.VolleyRequestQueue;
import com.vectorform.networkingclient.util.NetworkAsyncCallback;
import com.vectorform.networkingclient.util.StringHeadersResponse;

import java.util.ArrayList;
import java.util.Locale;

public class AutobodyLocatorClient {

    /**
     * Every request from this class uses this tag, so one cancel call removes all of them; other
     * clients use different tags, so their requests are not touched.
     */
    public static final String NETWORK_REQUEST_TAG = "autobody_locator_client_request_tag";

    /**
     * Defaults for the ZIP-only overload: the range parameter is sent as 150 and the result
     * maximum as 5.
     */
    public static final int SEARCH_RANGE_DEFAULT = 150;
    public static final int MAX_RESULTS_DEFAULT = 5;

    /**
     * Cancels by tag on the shared Volley queue; Volley delivers no response for a cancelled
     * request, so the caller's callback may never receive complete.
     */
    public static void cancelAllRequests(Context context) {
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(NETWORK_REQUEST_TAG);
    }

    public static void getAutobodyShops(final Context context, String zipcode, final PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception> callback) {
        // Passes brand 0, so the Alfa key and manufacturer are used only if BRAND_ALFA_ROMEO
        // happens to be 0.
        getAutobodyShops(context, 0, zipcode, SEARCH_RANGE_DEFAULT, MAX_RESULTS_DEFAULT, callback);
    }

    // BRAND_ALFA_ROMEO uses the Alfa Romeo key and manufacturer, any other value the FCA ones
    public static void getAutobodyShops(final Context context, int brand, String zipcode, int range, int maxResults, final PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception> callback) {
        Uri.Builder getUrlBuilder = new Uri.Builder();
        // Uri.Builder encodes each path segment and query value, so a ZIP code with spaces or
        // symbols is escaped rather than spliced in raw; Locale.US keeps the numbers in ASCII
        // digits on any device, for example range 150 is sent as "150".
        getUrlBuilder.scheme(context.getString(R.string.secure_url_scheme))
                .authority(context.getString(R.string.autobodylocator_authority))
                .appendPath(context.getString(R.string.autobodylocator_endpoint))
                .appendPath(context.getString(R.string.autobodylocator_endpoint_path))
                .appendQueryParameter(context.getString(R.string.autobodylocator_parameter_api_key), (brand == FCABrandTools.BRAND_ALFA_ROMEO) ? context.getString(R.string.autobodylocator_parameter_api_alfa_key_value) : context.getString(R.string.autobodylocator_parameter_api_key_value))
                .appendQueryParameter(context.getString(R.string.autobodylocator_parameter_version), context.getString(R.string.autobodylocator_parameter_version_value_1))
                .appendQueryParameter(context.getString(R.string.autobodylocator_parameter_format), context.getString(R.string.autobodylocator_parameter_format_value_json))
                .appendQueryParameter(context.getString(R.string.autobodylocator_parameter_zipcode), zipcode)
                .appendQueryParameter(context.getString(R.string.autobodylocator_parameter_range), String.format(Locale.US, "%d", range))
                .appendQueryParameter(context.getString(R.string.autobodylocator_parameter_result_max), String.format(Locale.US, "%d", maxResults))
                .appendQueryParameter(context.getString(R.string.autobodylocator_parameter_manufacturer), (brand == FCABrandTools.BRAND_ALFA_ROMEO) ? context.getString(R.string.autobodylocator_parameter_manufacturer_alfa_romeo) : context.getString(R.string.autobodylocator_parameter_manufacturer_fca));

        // Queues the tagged GET and returns at once; results arrive only through the listener
        // below.
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, getUrlBuilder.build().toString(), null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

            @Override
            public void start() {
                // The callback is optional: with null the request still runs, but nothing is
                // reported.
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse) {
                // With no callback to report to, the body is not parsed.
                if (callback == null) {
                    return;
                }
                AutobodyLocatorResponse response = null;
                Exception gsonException = null;
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Hours needs HoursDeserializer, so a builder with that adapter is used instead of
                // a plain Gson; a new Gson is built for each response.
                gsonBuilder.registerTypeAdapter(AutobodyShop.Hours.class, new AutobodyShop.HoursDeserializer());
                Gson gson = gsonBuilder.create();

                try {
                    // Malformed JSON is logged through the app instance when one exists, then
                    // reported as a failure instead of escaping the listener.
                    response = gson.fromJson(stringHeadersResponse.getBody(), AutobodyLocatorResponse.class);
                } catch (JsonSyntaxException e) {
                    PelvizoApp app = PelvizoApp.getInstance();
                    if (app != null) {
                        app.stacktrace("caught_exception", AutobodyLocatorClient.class.getName(), e);
                    }
                    gsonException = e;
                }

                // Skip shops without an apnid
                ArrayList<AutobodyShop> autobodyShops = new ArrayList<AutobodyShop>();
                // If parsing failed, the list stays empty and is not sent. If the body parsed with
                // no error, shops without an apnid are dropped: three shops with one null apnid
                // give a list of two.
                if (response != null) {
                    for (AutobodyShop shop : response.getShopList()) {
                        if (shop.apnid != null) {
                            autobodyShops.add(shop);
                        }
                    }
                }
                // Exactly one of failure or success is sent, and the parse error takes precedence.
                if (gsonException != null) {
                    callback.failure(gsonException);
                } else {
                    callback.success(autobodyShops);
                }

                callback.complete();
            }

            @Override
            public void failure(VolleyError volleyError) {
                if (callback != null) {
                    // The VolleyError is passed on as is, since it is itself an Exception.
                    callback.failure(volleyError);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }
}
