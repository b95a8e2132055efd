/*
 * Shared part of the stand-ins for Google's place services (the Places SDK compat library and the
 * Geocoding / Places web services, which can't be reached from here): the place table
 * backend/places.json ({"places":[{"placeId","name","city","state","zip","lat","lng"}]}) and the
 * lookups both stand-ins answer from. Every place is a US postal area.
 */
package com.pelvizo.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PlaceTable {

    public static final class Place {
        public final String placeId;
        public final String name;
        public final String city;
        public final String state;
        public final String zip;
        public final double lat;
        public final double lng;

        Place(JsonObject o) {
            placeId = o.get("placeId").getAsString();
            name = o.get("name").getAsString();
            city = o.get("city").getAsString();
            state = o.get("state").getAsString();
            zip = o.get("zip").getAsString();
            lat = o.get("lat").getAsDouble();
            lng = o.get("lng").getAsDouble();
        }

        /** e.g. "Troy, MI 48084, USA", as Google writes a postal area. */
        public String formattedAddress() {
            return name + ", USA";
        }
    }

    private static List<Place> places;

    private PlaceTable() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            InputStream in = PlaceTable.class.getClassLoader().getResourceAsStream("backend/places.json");
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("places")) {
                        list.add(new Place(e.getAsJsonObject()));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.US).replace(",", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Places matching typed text: first those whose zip, city or name starts with it, then those
     * whose name contains it, each group in table order.
     */
    public static List<Place> search(String query) {
        String q = normalize(query);
        List<Place> prefix = new ArrayList<>();
        List<Place> contains = new ArrayList<>();
        if (q.isEmpty()) {
            return prefix;
        }
        for (Place place : all()) {
            String name = normalize(place.name);
            if (place.zip.startsWith(q) || normalize(place.city).startsWith(q) || name.startsWith(q)) {
                prefix.add(place);
            } else if (name.contains(q) || normalize(place.city + " " + place.state).contains(q)) {
                contains.add(place);
            }
        }
        prefix.addAll(contains);
        return prefix;
    }

    public static Place byId(String placeId) {
        for (Place place : all()) {
            if (place.placeId.equals(placeId)) {
                return place;
            }
        }
        return null;
    }

    /** An address: a zip code in it wins, otherwise the best text match. */
    public static Place geocode(String address) {
        java.util.regex.Matcher zip = java.util.regex.Pattern.compile("\\b(\\d{5})\\b").matcher(address == null ? "" : address);
        if (zip.find()) {
            for (Place place : all()) {
                if (place.zip.equals(zip.group(1))) {
                    return place;
                }
            }
        }
        List<Place> found = search(address);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The nearest place within maxKm of the point, or null. */
    public static Place nearest(double lat, double lng, double maxKm) {
        Place best = null;
        double bestKm = maxKm;
        for (Place place : all()) {
            double km = distanceKm(lat, lng, place.lat, place.lng);
            if (km <= bestKm) {
                best = place;
                bestKm = km;
            }
        }
        return best;
    }

    /** Great-circle distance. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
