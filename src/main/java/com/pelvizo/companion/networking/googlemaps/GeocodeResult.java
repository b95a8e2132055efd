package com.pelvizo.companion.networking.googlemaps;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a Geocoding answer's "results". Field names follow the JSON.
 */
public class GeocodeResult {
    String formatted_address;
    String place_id;
    List<GoogleMapsAPI.AddressComponent> address_components;
    GoogleMapsAPI.Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    public List<GoogleMapsAPI.AddressComponent> getAddress_components() {
        return address_components == null ? new ArrayList<GoogleMapsAPI.AddressComponent>() : address_components;
    }
}
