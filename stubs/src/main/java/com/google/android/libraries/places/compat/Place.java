/*
 * Stand-in for com.google.android.libraries.places.compat.Place (the Places SDK compat library,
 * which no registry serves): a place of the stand-in's place table.
 */
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;
import com.pelvizo.stubserver.PlaceTable;

public final class Place {

    private final PlaceTable.Place place;

    Place(PlaceTable.Place place) {
        this.place = place;
    }

    public LatLng getLatLng() {
        return new LatLng(place.lat, place.lng);
    }

    /** A copy that stays usable after its buffer is released (the place holds no buffer). */
    public Place freeze() {
        return this;
    }

    @Override
    public String toString() {
        return place.formattedAddress();
    }
}
