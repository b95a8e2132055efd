/*
 * Stand-in for com.google.android.libraries.places.compat.AutocompletePrediction (the Places SDK
 * compat library, which no registry serves): one place of the stand-in's place table offered for
 * typed text. Primary text is the place's name ("Troy, MI 48084"), secondary text its country.
 */
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import com.pelvizo.stubserver.PlaceTable;

public final class AutocompletePrediction {

    private final PlaceTable.Place place;

    AutocompletePrediction(PlaceTable.Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.placeId;
    }

    /**
     * The style is ignored here, so no span marks the match; the Places library applies it to the
     * matched text.
     */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return place.name;
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return "USA";
    }

    /** A copy that stays usable after its buffer is released (the prediction holds no buffer). */
    public AutocompletePrediction freeze() {
        return this;
    }

    @Override
    public String toString() {
        return place.formattedAddress();
    }
}
