package com.pelvizo.companion.networking.googlemaps;

import java.util.ArrayList;
import java.util.List;

/**
 * A Geocoding web service answer: {"status": "OK", "results": [...]}.
 */
public class GeocodeResponse {
    private String status;
    private List<GeocodeResult> results;

    public String getStatus() {
        return status;
    }

    public List<GeocodeResult> getResults() {
        return results == null ? new ArrayList<GeocodeResult>() : results;
    }
}
