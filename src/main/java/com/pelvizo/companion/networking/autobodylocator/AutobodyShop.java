/*
 * A collision shop, parsed by Gson from the locator's JSON with field names matching the keys, and
 * shown on the shared location screens through PelvizoLocationInterface. The interface methods map
 * apnid to the location id and the body shop location id to the dealer sequence. They build the
 * title, subtitle and address strings from the raw fields, and turn the string coordinates into
 * doubles. Hours need HoursDeserializer because the reply's type for them varies. The icon and
 * filter methods return neutral answers, since shops have neither.
 */
package com.pelvizo.companion.networking.autobodylocator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.util.Util;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A certified collision shop from the autobody locator. The JSON uses these field names as they
 * are; shops without an apnid are dropped by AutobodyLocatorClient.
 */
public class AutobodyShop implements PelvizoLocationInterface, Serializable {

    /**
     * Public, unlike the other fields, and used as the location id.
     */
    public String apnid;
    String shopId;
    String bodyShopId;
    String bodyShopLocationId;
    String companyName;
    String address1;
    String city;
    String state;
    String zipcode;
    String phone;
    String website;
    /**
     * Coordinates and distance arrive as strings and are converted only when asked for.
     */
    String latitude;
    String longitude;
    String distance;
    Hours hours;

    /**
     * Opening hours by day name. The locator sends either an object ({"Monday": "8:00AM - 5:00PM",
     * ...}) or, for shops without hours, an empty string; HoursDeserializer reads both.
     */
    public static class Hours implements Serializable {
        /**
         * LinkedHashMap keeps the days in the order the JSON listed them.
         */
        final LinkedHashMap<String, String> days = new LinkedHashMap<>();
    }

    public static class HoursDeserializer implements JsonDeserializer<Hours> {
        @Override
        public Hours deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Hours hours = new Hours();
            // A string, a null or any other non-object value gives an empty Hours, so a shop sent
            // with "" for its hours still parses.
            if (json != null && json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    // Nested objects or arrays under a day are skipped. Only primitive values
                    // become entries, e.g. "Monday" -> "8:00AM - 5:00PM".
                    if (entry.getValue().isJsonPrimitive()) {
                        hours.days.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            return hours;
        }
    }

    public String getShopId() {
        return shopId;
    }

    public String getBodyShopId() {
        return bodyShopId;
    }

    public String getBodyShopLocationId() {
        return bodyShopLocationId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    // region PelvizoLocationInterface

    @Override
    public String getLocationId() {
        return apnid;
    }

    @Override
    public String getDealerLocationSequence() {
        return bodyShopLocationId;
    }

    @Override
    public String getLocationTitle() {
        return companyName;
    }

    @Override
    public String getLocationSubtitle() {
        return getCityStateString();
    }

    @Override
    public String getCityStateString() {
        return city + ", " + state;
    }

    @Override
    public String getDealerAddress() {
        // Example: "12 Main St", "Springfield" and "IL" give "12 Main St | Springfield, IL "
        // followed by the zip as Util.formatZipCode formats it.
        return address1 + " | " + city + ", " + state + " " + Util.formatZipCode(zipcode);
    }

    @Override
    public String getDealerPhoneNumber() {
        return phone;
    }

    @Override
    public String getDealerWebsite() {
        return website;
    }

    @Override
    public double getLocationLatitude() {
        // Parsed again on every call by Util.getDoubleCoordinateFromString; nothing is cached.
        return Util.getDoubleCoordinateFromString(latitude);
    }

    @Override
    public double getLocationLongitude() {
        return Util.getDoubleCoordinateFromString(longitude);
    }

    /**
     * The locator's own distance (from the searched zip) when it sent one, else the distance from
     * the given point.
     */
    @Override
    public String getLocationDistanceMiles(double latitude, double longitude) {
        // The parameters shadow the latitude and longitude fields, so the fields are reached
        // through this.
        if (!TextUtils.isEmpty(distance)) {
            return distance;
        }
        // Needs both stored coordinates. The distance from Util.getDistanceFrom is printed with
        // one decimal and a dot whatever the device locale, e.g. 3.456 gives "3.5".
        if (!TextUtils.isEmpty(this.latitude) && !TextUtils.isEmpty(this.longitude)) {
            float dist = Util.getDistanceFrom(latitude, longitude, getLocationLatitude(), getLocationLongitude());
            return String.format(Locale.US, "%.1f", dist);
        }
        // With neither a locator distance nor stored coordinates, the result is "0" rather than
        // null.
        return "0";
    }

    /**
     * Shops have no preferred-location star.
     */
    @Override
    public Drawable getLocationIcon(Context context, int targetBrand) {
        return null;
    }

    /**
     * Dealer service filters don't apply to shops.
     */
    @Override
    public boolean meetsFilterRequirement(Object filterParameter) {
        return true;
    }

    // endregion
}
