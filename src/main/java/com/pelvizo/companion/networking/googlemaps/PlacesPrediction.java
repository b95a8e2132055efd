package com.pelvizo.companion.networking.googlemaps;

/**
 * One entry of a Places autocomplete answer's "predictions".
 */
public class PlacesPrediction {
    String description;
    String place_id;
}
