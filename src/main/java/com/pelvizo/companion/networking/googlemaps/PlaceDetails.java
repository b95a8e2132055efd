package com.pelvizo.companion.networking.googlemaps;

import java.util.List;

/**
 * The "result" of a Places details answer.
 */
public class PlaceDetails {
    String place_id;
    String name;
    String formatted_address;
    List<GoogleMapsAPI.AddressComponent> address_components;
    GoogleMapsAPI.Geometry geometry;
}
