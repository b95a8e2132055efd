/*
 * Contract that lets the location lists and maps handle dealers and shops alike: an identity pair,
 * display strings, coordinates, a distance from a given point, an optional icon and a filter
 * check. It holds no state or defaults, so each implementation supplies every value.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A place shown in the location search lists and on their maps: a dealer (PelvizoDealer) or a
 * collision shop (AutobodyShop).
 */
public interface PelvizoLocationInterface {

    /**
     * The key of the map markers and of the list selection: the dealer code or the shop id.
     */
    String getLocationId();

    /**
     * The second half of a dealer's key, paired with getLocationId.
     */
    String getDealerLocationSequence();

    String getLocationTitle();

    String getLocationSubtitle();

    String getCityStateString();

    String getDealerAddress();

    String getDealerPhoneNumber();

    String getDealerWebsite();

    /**
     * Returned as a primitive double, so an implementation cannot report a missing coordinate as
     * null and must return some number.
     */
    double getLocationLatitude();

    double getLocationLongitude();

    /**
     * Miles from the given point, formatted for display.
     */
    String getLocationDistanceMiles(double latitude, double longitude);

    /**
     * The marker icon for the list row, or null for none.
     */
    Drawable getLocationIcon(Context context, int targetBrand);

    /**
     * Whether this location offers the filter value (a dealer service id).
     */
    boolean meetsFilterRequirement(Object filterParameter);
}
