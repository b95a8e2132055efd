/*
 * Stand-in for com.google.android.libraries.places.compat.Places (the Places SDK compat library,
 * which no registry serves): the entry point to the GeoDataClient stand-in.
 */
package com.google.android.libraries.places.compat;

import android.content.Context;

public final class Places {

    private static final GeoDataClient GEO_DATA_CLIENT = new GeoDataClient();

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context) {
        return GEO_DATA_CLIENT;
    }
}
