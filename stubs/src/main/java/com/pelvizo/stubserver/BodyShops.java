/*
 * Part of the stand-in for the body-shop locator web service, which can't be reached from here
 * (see StandInServer): the shops of backend/bodyshops.json ({"shops":[{shop fields as the locator
 * sends them, plus "manufacturers", the makes a shop is certified for}]}) near a zip code.
 */
package com.pelvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BodyShops {

    static final double KM_PER_MILE = 1.609344;
    static final int DEFAULT_RANGE_MILES = 150;
    static final int DEFAULT_RESULT_MAX = 5;

    private static JsonArray shops;

    private BodyShops() {
    }

    private static synchronized JsonArray all() {
        if (shops == null) {
            InputStream in = BodyShops.class.getClassLoader().getResourceAsStream("backend/bodyshops.json");
            if (in == null) {
                shops = new JsonArray();
            } else {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    shops = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("shops");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return shops;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Where a zip code lies: the place table's postal area, else a shop in that zip. */
    private static double[] locate(String zip) {
        for (PlaceTable.Place place : PlaceTable.all()) {
            if (place.zip.equals(zip)) {
                return new double[]{place.lat, place.lng};
            }
        }
        for (JsonElement e : all()) {
            JsonObject shop = e.getAsJsonObject();
            if (shop.has("zipcode") && zip.equals(shop.get("zipcode").getAsString())) {
                return new double[]{Double.parseDouble(shop.get("latitude").getAsString()),
                        Double.parseDouble(shop.get("longitude").getAsString())};
            }
        }
        return null;
    }

    private static boolean certifiedFor(JsonObject shop, String manufacturer) {
        if (manufacturer == null || manufacturer.isEmpty()) {
            return true;
        }
        if (shop.has("manufacturers")) {
            for (JsonElement m : shop.getAsJsonArray("manufacturers")) {
                if (m.getAsString().equalsIgnoreCase(manufacturer)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {"shops":[...]}: the shops certified for the manufacturer within range miles of the zip,
     * nearest first, at most resultmax, each with its "distance" in miles from the zip. An unknown
     * or missing zip gives no shops and an "error".
     */
    static JsonObject search(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        JsonArray found = new JsonArray();
        answer.add("shops", found);
        String zip = q.get("zip") == null ? "" : q.get("zip").trim();
        final double[] origin = zip.isEmpty() ? null : locate(zip);
        if (origin == null) {
            answer.addProperty("error", zip.isEmpty() ? "zip is required" : "unknown zip " + zip);
            return answer;
        }
        int rangeMiles = intParam(q, "range", DEFAULT_RANGE_MILES);
        int resultMax = intParam(q, "resultmax", DEFAULT_RESULT_MAX);
        String manufacturer = q.get("manufacturer");

        List<JsonObject> near = new ArrayList<>();
        final List<Double> miles = new ArrayList<>();
        for (JsonElement e : all()) {
            JsonObject shop = e.getAsJsonObject();
            double distance = PlaceTable.distanceKm(origin[0], origin[1],
                    Double.parseDouble(shop.get("latitude").getAsString()),
                    Double.parseDouble(shop.get("longitude").getAsString())) / KM_PER_MILE;
            if (distance <= rangeMiles && certifiedFor(shop, manufacturer)) {
                JsonObject copy = shop.deepCopy();
                copy.remove("manufacturers");
                copy.addProperty("distance", String.format(Locale.US, "%.1f", distance));
                near.add(copy);
                miles.add(distance);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < near.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingDouble(miles::get));
        for (int i = 0; i < order.size() && i < resultMax; i++) {
            found.add(near.get(order.get(i)));
        }
        return answer;
    }
}
