/*
 * Stand-in for com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse
 * (the Places SDK compat library, which no registry serves).
 */
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {

    private List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public int getCount() {
        return predictions.size();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    /** After release the buffer is empty, as a released buffer is. */
    public void release() {
        predictions = new ArrayList<>();
    }
}
