/*
 * Stand-in for com.google.android.libraries.places.compat.GeoDataClient (the Places SDK compat
 * library, which no registry serves). It answers from the place table backend/places.json:
 * predictions are the places whose zip, city or name starts with the typed text, then those whose
 * name contains it (only in the filter's country, which for this US table must be US, and inside
 * the bounds when bounds are given); details are looked up by place id.
 */
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.pelvizo.stubserver.PlaceTable;

import java.util.ArrayList;
import java.util.List;

public final class GeoDataClient {

    GeoDataClient() {
    }

    /**
     * The table is searched on the calling thread before the Task is returned, and only the
     * listeners run later; the Places library fetches predictions asynchronously.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        boolean inCountry = filter == null || filter.getCountry() == null || "US".equalsIgnoreCase(filter.getCountry());
        if (inCountry) {
            for (PlaceTable.Place place : PlaceTable.search(query)) {
                if (bounds == null || bounds.contains(new LatLng(place.lat, place.lng))) {
                    predictions.add(new AutocompletePrediction(place));
                }
            }
        }
        return Task.forResult(new AutocompletePredictionBufferResponse(predictions));
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            PlaceTable.Place place = PlaceTable.byId(placeId);
            if (place != null) {
                places.add(new Place(place));
            }
        }
        return Task.forResult(new PlaceBufferResponse(places));
    }
}
