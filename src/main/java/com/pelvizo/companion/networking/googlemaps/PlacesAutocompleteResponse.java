package com.pelvizo.companion.networking.googlemaps;

import java.util.ArrayList;
import java.util.List;

/**
 * A Places autocomplete web service answer: {"status": "OK", "predictions": [...]}.
 */
public class PlacesAutocompleteResponse {
    private String status;
    private List<PlacesPrediction> predictions;

    public String getStatus() {
        return status;
    }

    public List<PlacesPrediction> getPredictions() {
        return predictions == null ? new ArrayList<PlacesPrediction>() : predictions;
    }
}
