/*
 * Offers place autocomplete and place details in two ways: through the Places SDK's GeoDataClient,
 * and through the Places web service over HTTP GET. The SDK methods run only with a connected
 * GoogleApiClient and a non-null callback. They copy each buffered item with freeze before
 * releasing the buffer, and they report SDK errors as new Exceptions that carry only the message.
 * The web methods build HTTPS URLs from string resources with the server key, queue requests under
 * NETWORK_REQUEST_TAG, parse the body with Gson, and accept only status "OK" with a non-empty
 * payload.
 */
package com.pelvizo.companion.networking.googlemaps;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.fiat.companion.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.vectorform.networkingclient.VolleyRESTClient;
import com.vectorform.networkingclient.VolleyRequestQueue;
import com.vectorform.networkingclient.util.NetworkAsyncCallback;
import com.vectorform.networkingclient.util.StringHeadersResponse;

import java.util.ArrayList;
import java.util.Iterator;

public class GooglePlacesClient {
    /**
     * Used only by the web methods' Volley requests.
     */
    public static final String NETWORK_REQUEST_TAG = "google_places_client_request_tag";

    /**
     * Cancels only the web-service requests; the SDK methods run as Tasks outside the Volley
     * queue, so this does not stop them.
     */
    public static void cancellAllRequests(Context context) {
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(NETWORK_REQUEST_TAG);
    }

    /**
     * SDK autocomplete. It returns silently, without calling start, when the client is missing or
     * disconnected or the callback is null, so the caller must not expect any callback in that
     * case. The GoogleApiClient is used only for that connection check; the query goes to the
     * GeoDataClient with no bounds.
     */
    public static void getAutoCompletePredictionSdk(final Context context, final String query, final boolean isZip, final GoogleApiClient mGoogleApiClient, final PelvizoAsyncCallback<ArrayList<AutocompletePrediction>, Exception> callback) {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || callback == null) {
            return;
        }
        // Start is signalled only after the preconditions pass, so every start here is followed by
        // failure or success and then complete.
        callback.start();
        AutocompleteFilter.Builder filterBuilder = new AutocompleteFilter.Builder();
        // isZip chooses the raw type filter 4; otherwise the geocode type filter is used.
        if (isZip) {
            filterBuilder.setTypeFilter(4);
        }
        else {
            filterBuilder.setTypeFilter(AutocompleteFilter.TYPE_FILTER_GEOCODE);
        }
        // Restricts predictions to the country code "US" whichever filter was chosen.
        filterBuilder.setCountry("US");

        Places.getGeoDataClient(context).getAutocompletePredictions(query, null, filterBuilder.build())
                .addOnSuccessListener(new OnSuccessListener<AutocompletePredictionBufferResponse>() {
                    @Override
                    public void onSuccess(AutocompletePredictionBufferResponse autocompletePredictions) {
                        // An empty buffer is reported as a failure with "No results for query",
                        // not as an empty list, and the buffer is still released before returning.
                        if (autocompletePredictions.getCount() == 0) {
                            //Failure
                            callback.failure(new Exception("No results for query"));
                            callback.complete();
                            autocompletePredictions.release();
                            return;
                        }
                        Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                        // The buffer's items stop being usable once release is called below, so
                        // each one is copied with freeze into a list sized to the count. For
                        // example, three predictions give a list of three frozen copies.
                        ArrayList<AutocompletePrediction> frozenPredictions = new ArrayList<>(autocompletePredictions.getCount());
                        while (iterator.hasNext()) {
                            frozenPredictions.add(iterator.next().freeze());
                        }
                        // The callback gets the frozen copies, so it can keep them after the
                        // buffer is released on the following lines.
                        callback.success(frozenPredictions);
                        callback.complete();
                        autocompletePredictions.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Only the message is kept, so callers receive a plain Exception without
                        // the original type or cause.
                        callback.failure(new Exception(e.getMessage()));
                        callback.complete();
                    }
                });
    }
    
    /**
     * SDK place details, with the same preconditions and silent return as the autocomplete method.
     * Even a single ID yields a list, because the response is a buffer.
     */
    public static void getDetailsForPlaceSdk(final Context context, String placeId, final GoogleApiClient mGoogleApiClient, final PelvizoAsyncCallback<ArrayList<Place>, Exception> callback) {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || callback == null) {
            return;
        }
        callback.start();

        Places.getGeoDataClient(context).getPlaceById(placeId)
            .addOnSuccessListener(new OnSuccessListener<PlaceBufferResponse>() {
                @Override
                public void onSuccess(PlaceBufferResponse places) {
                    // A lookup with no match is reported as a failure, and the buffer is released
                    // before returning.
                    if (places.getCount() == 0) {
                        //Failure
                        callback.failure(new Exception("No results for query"));
                        callback.complete();
                        places.release();
                        return;
                    }
                    Iterator<Place> iterator = places.iterator();
                    // The places are frozen into a new list before release invalidates the buffer.
                    ArrayList<Place> frozenPlaces = new ArrayList<>(places.getCount());
                    while (iterator.hasNext()) {
                        frozenPlaces.add(iterator.next().freeze());
                    }
                    callback.success(frozenPlaces);
                    callback.complete();
                    // Released last, after the callback has been given the independent copies.
                    places.release();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Only the message is passed on, matching the autocomplete failure path.
                    callback.failure(new Exception(e.getMessage()));
                    callback.complete();
                }
            });
    }


    /**
     * Web autocomplete. It uses the server-key resource, and the types and components values come
     * from resources as well. Only the first prediction is delivered, not the list.
     */
    public static void getAutocompletePredictionWeb(final Context context, String query, final PelvizoAsyncCallback<PlacesPrediction, Exception> callback) {

        Uri.Builder getUrlBuilder = new Uri.Builder();
        getUrlBuilder.scheme(context.getString(R.string.secure_url_scheme))
                .authority(context.getString(R.string.google_maps_authority))
                .appendPath(context.getString(R.string.google_maps_endpoint))
                .appendPath(context.getString(R.string.google_maps_api))
                .appendPath(context.getString(R.string.places_endpoint))
                .appendPath(context.getString(R.string.places_endpoint_path_autocomplete))
                .appendPath(context.getString(R.string.google_maps_path_format_json))
                .appendQueryParameter(context.getString(R.string.places_parameter_key), context.getString(R.string.google_maps_server_key))
                .appendQueryParameter(context.getString(R.string.places_autocomplete_parameter_input), query)
                .appendQueryParameter(context.getString(R.string.places_autocomplete_parameter_types), context.getString(R.string.places_autocomplete_parameter_types_value_geocode))
                .appendQueryParameter(context.getString(R.string.places_autocomplete_parameter_components), context.getString(R.string.places_autocomplete_parameter_components_value_usa));

        // Tagged so that cancellAllRequests can drop it while it is queued.
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, getUrlBuilder.build().toString(), null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse) {
                // With no callback, the body is not parsed at all.
                if (callback == null) {
                    return;
                }
                PlacesAutocompleteResponse placesResponse = null;
                Exception placesError = null;
                Gson gson = new Gson();
                try {
                    // A malformed body is caught as JsonSyntaxException and later reported as the
                    // failure.
                    placesResponse = gson.fromJson(stringHeadersResponse.getBody(), PlacesAutocompleteResponse.class);
                } catch (JsonSyntaxException e) {
                    placesError = e;
                }
                if (placesResponse != null) {
                    // Both checks must pass. With five predictions, only index 0 reaches success,
                    // and an "OK" status with no predictions fails with the message "OK".
                    if ("OK".equals(placesResponse.getStatus()) && !placesResponse.getPredictions().isEmpty()) {
                        //We good
                        callback.success(placesResponse.getPredictions().get(0));
                    } else {
                        //Bad stuff!
                        placesError = new Exception(placesResponse.getStatus());
                    }
                }
                // One failure call covers both a parse error and a non-OK status.
                if (placesError != null) {
                    callback.failure(placesError);
                }
                // Signalled after either outcome while a callback is present.
                callback.complete();
            }

            @Override
            public void failure(VolleyError volleyError) {
                if (callback != null) {
                    // Network errors bypass parsing and go straight to failure, then complete.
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
     * Web place details for one placeId, sent as a query value and encoded by Uri.Builder, using
     * the server-key resource.
     */
    public static void getDetailsForPlaceWeb(final Context context, String placeId, final PelvizoAsyncCallback<PlaceDetails, Exception> callback) {

        Uri.Builder getUrlBuilder = new Uri.Builder();
        getUrlBuilder.scheme(context.getString(R.string.secure_url_scheme))
                .authority(context.getString(R.string.google_maps_authority))
                .appendPath(context.getString(R.string.google_maps_endpoint))
                .appendPath(context.getString(R.string.google_maps_api))
                .appendPath(context.getString(R.string.places_endpoint))
                .appendPath(context.getString(R.string.places_endpoint_path_details))
                .appendPath(context.getString(R.string.google_maps_path_format_json))
                .appendQueryParameter(context.getString(R.string.places_parameter_key), context.getString(R.string.google_maps_server_key))
                .appendQueryParameter(context.getString(R.string.places_details_parameter_placeid), placeId);

        // Tagged like the autocomplete request, so one cancel call drops both kinds of web
        // request.
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, getUrlBuilder.build().toString(), null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse) {
                // A null callback means the body is ignored.
                if (callback == null) {
                    return;
                }
                PlacesDetailsResponse placesResponse = null;
                Exception placesError = null;
                Gson gson = new Gson();
                try {
                    placesResponse = gson.fromJson(stringHeadersResponse.getBody(), PlacesDetailsResponse.class);
                } catch (JsonSyntaxException e) {
                    placesError = e;
                }
                if (placesResponse != null) {
                    // A details response needs status "OK" and a non-null result; otherwise the
                    // status text becomes the failure message.
                    if ("OK".equals(placesResponse.getStatus()) && placesResponse.getResult() != null) {
                        //We good
                        callback.success(placesResponse.getResult());
                    } else {
                        //Bad stuff!
                        placesError = new Exception(placesResponse.getStatus());
                    }
                }
                if (placesError != null) {
                    // Reports the JSON error or the bad status with one failure call.
                    callback.failure(placesError);
                }
                // Complete follows the outcome once for each handled response.
                callback.complete();
            }

            @Override
            public void failure(VolleyError volleyError) {
                if (callback != null) {
                    // The VolleyError goes to the callback unchanged, followed by complete.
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
