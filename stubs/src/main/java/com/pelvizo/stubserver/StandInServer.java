/*
 * Stand-in for the web services the app calls through com.vectorform.networkingclient, which can't
 * be reached from here: Google's Geocoding and Places web services and the body-shop locator. A
 * small HTTP server (JDK com.sun.net.httpserver) on this machine's loopback answers them, in the
 * services' JSON shapes, from the place table backend/places.json and the body-shop list
 * backend/bodyshops.json. It also serves the pictures of the manual pages (ManualImages), which
 * backend/manuals.json addresses here. The app finds it through its resource strings: secure_url_scheme
 * "http", google_maps_authority and autobodylocator_authority "127.0.0.1:18473" (PORT). The start
 * runner and the tests call StandInServer.start() before the app makes a request.
 *
 *   GET /maps/api/geocode/json?address=..   or ?latlng=LAT,LNG         (Geocoding)
 *   GET /maps/api/place/autocomplete/json?input=..&components=country:us
 *   GET /maps/api/place/details/json?placeid=..
 *   GET /autobodylocator/search?zip=..&range=MILES&resultmax=N&manufacturer=..
 *   GET /manuals/images/NAME.png                                       (ManualImages)
 */
package com.pelvizo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

    /** The fixed loopback port that the app's resource strings name. */
    public static final int PORT = 18473;

    /** A reverse geocode finds the nearest place within this distance. */
    static final double REVERSE_GEOCODE_KM = 150;

    private static StandInServer running;

    private final HttpServer server;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on PORT, or returns the one already running. Null when another test run on
     * this machine already serves PORT (parallel JVMs): its answers come from the same data.
     */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (java.net.BindException e) {
                return null;
            }
            server.createContext("/maps/api/geocode/json", json(new Answer() {
                public JsonObject answer(Map<String, String> q) {
                    return geocode(q);
                }
            }));
            server.createContext("/maps/api/place/autocomplete/json", json(new Answer() {
                public JsonObject answer(Map<String, String> q) {
                    return autocomplete(q);
                }
            }));
            server.createContext("/maps/api/place/details/json", json(new Answer() {
                public JsonObject answer(Map<String, String> q) {
                    return details(q);
                }
            }));
            server.createContext("/autobodylocator/search", json(new Answer() {
                public JsonObject answer(Map<String, String> q) {
                    return BodyShops.search(q);
                }
            }));
            server.createContext(ManualImages.PATH, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] png = "GET".equals(exchange.getRequestMethod())
                            ? ManualImages.png(exchange.getRequestURI().getPath().substring(ManualImages.PATH.length())) : null;
                    exchange.getResponseHeaders().set("Content-Type", png == null ? "text/plain" : "image/png");
                    exchange.sendResponseHeaders(png == null ? 404 : 200, png == null ? -1 : png.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        if (png != null) {
                            out.write(png);
                        }
                    }
                }
            });
            server.start();
            running = new StandInServer(server);
        }
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        synchronized (StandInServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    interface Answer {
        JsonObject answer(Map<String, String> query);
    }

    private static HttpHandler json(final Answer answer) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                int code;
                if (!"GET".equals(exchange.getRequestMethod()) || exchange.getRequestURI().getPath().length()
                        != exchange.getHttpContext().getPath().length()) {
                    code = 404;
                    body = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    code = 200;
                    body = answer.answer(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } else if (!pair.isEmpty()) {
                    params.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    // --- Google Maps web services -----------------------------------------------------------

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray t = new JsonArray();
        for (String type : types) {
            t.add(type);
        }
        c.add("types", t);
        return c;
    }

    /** The address components of a postal area, most specific first, as Google lists them. */
    private static JsonArray components(PlaceTable.Place place) {
        JsonArray a = new JsonArray();
        a.add(component(place.zip, place.zip, "postal_code"));
        a.add(component(place.city, place.city, "locality", "political"));
        a.add(component(place.state, place.state, "administrative_area_level_1", "political"));
        a.add(component("United States", "US", "country", "political"));
        return a;
    }

    /**
     * The real service's geometry also carries a viewport; here there are only location and
     * location_type.
     */
    private static JsonObject geometry(PlaceTable.Place place) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", place.lat);
        location.addProperty("lng", place.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        geometry.addProperty("location_type", "APPROXIMATE");
        return geometry;
    }

    private static JsonObject geocode(Map<String, String> q) {
        PlaceTable.Place place;
        if (q.containsKey("latlng")) {
            String[] parts = q.get("latlng").split(",");
            try {
                // For a point, the real service returns several results of different types (street
                // address, postal code, locality and more) and rarely ZERO_RESULTS; here there is
                // at most one postal area, and none when the nearest lies beyond
                // REVERSE_GEOCODE_KM.
                place = PlaceTable.nearest(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), REVERSE_GEOCODE_KM);
            } catch (RuntimeException e) {
                return status("INVALID_REQUEST");
            }
        } else if (q.containsKey("address") && !q.get("address").trim().isEmpty()) {
            place = PlaceTable.geocode(q.get("address"));
        } else {
            return status("INVALID_REQUEST");
        }
        JsonObject answer = status(place == null ? "ZERO_RESULTS" : "OK");
        JsonArray results = new JsonArray();
        if (place != null) {
            JsonObject r = new JsonObject();
            r.add("address_components", components(place));
            r.addProperty("formatted_address", place.formattedAddress());
            r.add("geometry", geometry(place));
            r.addProperty("place_id", place.placeId);
            JsonArray types = new JsonArray();
            types.add("postal_code");
            r.add("types", types);
            results.add(r);
        }
        answer.add("results", results);
        return answer;
    }

    private static JsonObject autocomplete(Map<String, String> q) {
        String input = q.get("input");
        if (input == null || input.trim().isEmpty()) {
            return status("INVALID_REQUEST");
        }
        // components=country:us restricts to the US, which is where every place of the table is.
        String components = q.get("components");
        boolean inCountry = components == null || !components.toLowerCase().startsWith("country:")
                || components.toLowerCase().contains("country:us");
        // The real Autocomplete service returns at most five predictions, ranked by its own
        // relevance; here every matching place of the table is returned, in the order that
        // PlaceTable.search gives.
        List<PlaceTable.Place> found = inCountry ? PlaceTable.search(input) : java.util.Collections.<PlaceTable.Place>emptyList();
        JsonObject answer = status(found.isEmpty() ? "ZERO_RESULTS" : "OK");
        JsonArray predictions = new JsonArray();
        for (PlaceTable.Place place : found) {
            // Real predictions also carry matched_substrings and terms, which these lack.
            JsonObject p = new JsonObject();
            p.addProperty("description", place.formattedAddress());
            p.addProperty("place_id", place.placeId);
            JsonObject formatting = new JsonObject();
            formatting.addProperty("main_text", place.name);
            formatting.addProperty("secondary_text", "USA");
            p.add("structured_formatting", formatting);
            JsonArray types = new JsonArray();
            types.add("postal_code");
            types.add("geocode");
            p.add("types", types);
            predictions.add(p);
        }
        answer.add("predictions", predictions);
        return answer;
    }

    private static JsonObject details(Map<String, String> q) {
        // The real Place Details service also accepts the parameter as place_id; here only placeid
        // is read, so a request that uses place_id gets INVALID_REQUEST.
        String placeId = q.get("placeid");
        if (placeId == null || placeId.isEmpty()) {
            return status("INVALID_REQUEST");
        }
        PlaceTable.Place place = PlaceTable.byId(placeId);
        if (place == null) {
            return status("NOT_FOUND");
        }
        JsonObject result = new JsonObject();
        result.addProperty("place_id", place.placeId);
        result.addProperty("name", place.name);
        result.addProperty("formatted_address", place.formattedAddress());
        result.add("address_components", components(place));
        result.add("geometry", geometry(place));
        JsonObject answer = status("OK");
        answer.add("result", result);
        return answer;
    }
}
