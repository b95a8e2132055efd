/*
 * Stand-in for com.google.android.libraries.places.compat.PlaceBufferResponse (the Places SDK
 * compat library, which no registry serves).
 */
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlaceBufferResponse implements Iterable<Place> {

    private List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = places;
    }

    public int getCount() {
        return places.size();
    }

    @Override
    public Iterator<Place> iterator() {
        return places.iterator();
    }

    /** After release the buffer is empty, as a released buffer is. */
    public void release() {
        places = new ArrayList<>();
    }
}
