package com.pelvizo.companion.networking.googlemaps;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Pieces shared by the Google Maps web service answers (Geocoding and Places), named as in their
 * JSON.
 */
public class GoogleMapsAPI {

    /**
     * One entry of "address_components", e.g. {"long_name": "Michigan", "short_name": "MI",
     * "types": ["administrative_area_level_1", "political"]}.
     */
    public static class AddressComponent {
        @SerializedName("long_name")
        String longName;
        @SerializedName("short_name")
        String shortName;
        @SerializedName("types")
        List<String> types;

        public String getShortName() {
            return shortName;
        }

        public List<String> getTypes() {
            return types == null ? new ArrayList<String>() : types;
        }
    }

    /**
     * "geometry": {"location": {"lat": 42.68, "lng": -83.23}}
     */
    public static class Geometry {
        Location location;
    }

    public static class Location {
        double lat;
        double lng;
    }
}
