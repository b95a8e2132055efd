package com.pelvizo.companion.networking.googlemaps;

/**
 * A Places details web service answer: {"status": "OK", "result": {...}}.
 */
public class PlacesDetailsResponse {
    private String status;
    private PlaceDetails result;

    public String getStatus() {
        return status;
    }

    public PlaceDetails getResult() {
        return result;
    }
}
