/*
 * Shared part of the stand-ins for the maker's backend client libraries (com.obdaren.*), which no
 * registry serves and whose servers can't be reached. VINs: the check of a VIN (17 characters, no
 * I, O or Q, check digit at position 9), its decoding (maker from the first 3 characters, model year
 * from the 10th) and the small vehicle registry the backend knows (backend/vehicles.json: model,
 * trim, in-service date, last known mileage, owner), with the warranty that follows from it.
 */
package com.obdaren.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.fcaclient.data.vadb.WarrantyCoverage;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.fcaclient.util.FCABrandTools;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public final class Vins {

    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

    /** A decoded VIN. model, trim and entry are null when the registry doesn't know the VIN. */
    public static final class Vehicle {
        public final String vin;
        /** The brand int of FCABrandTools. */
        public final int brand;
        /** The brand's display name ("Jeep", "Alfa Romeo"). */
        public final String make;
        /** The brand's simple name ("jeep", "alfaromeo"). */
        public final String simpleMake;
        public final int year;
        public final String model;
        public final String trim;
        /** The registry entry (backend/vehicles.json). */
        public final JsonObject entry;

        Vehicle(String vin, String simpleMake, int year, JsonObject entry) {
            this.vin = vin;
            this.simpleMake = simpleMake;
            this.brand = FCABrandTools.getFCABrandFromSimpleName(null, simpleMake);
            this.make = FCABrandTools.getBrandDisplayName(null, brand);
            this.year = year;
            this.entry = entry;
            this.model = entry != null ? entry.get("model").getAsString() : null;
            this.trim = entry != null && entry.has("trim") ? entry.get("trim").getAsString() : null;
        }

        public String getVin() {
            return vin;
        }

        /** The registered owner, or null. */
        public JsonObject owner() {
            return entry != null && entry.has("owner") ? entry.getAsJsonObject("owner") : null;
        }
    }

    private Vins() {
    }

    /** True for 17 characters of A-Z and 0-9 without I, O and Q, with a matching check digit. */
    public static boolean isValid(String vin) {
        if (vin == null || vin.length() != 17) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            int value = value(vin.charAt(i));
            if (value < 0) {
                return false;
            }
            sum += value * WEIGHTS[i];
        }
        int check = sum % 11;
        return vin.charAt(8) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    /** The transliterated value of a VIN character, or -1 when it can't be in a VIN. */
    private static int value(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        int i = "ABCDEFGH.JKLMN.P.RSTUVWXYZ".indexOf(c);
        if (c == '.' || i < 0) {
            return -1;
        }
        return i < 9 ? i + 1 : i < 18 ? i - 8 : i - 16;
    }

    /** The model year coded at position 10: of the two 30-year cycles, the latest not past next year. */
    public static int modelYear(String vin) {
        int i = YEAR_CODES.indexOf(vin.charAt(9));
        if (i < 0) {
            return 0;
        }
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        return 2010 + i <= nextYear ? 2010 + i : 1980 + i;
    }

    /** The VIN decoded, or null when it isn't valid or its maker (first 3 characters) isn't known. */
    public static Vehicle decode(String vin) {
        if (vin == null) {
            return null;
        }
        vin = vin.trim().toUpperCase(Locale.US);
        if (!isValid(vin)) {
            return null;
        }
        JsonObject registry = JsonStore.data("vehicles");
        JsonObject wmi = registry.getAsJsonObject("wmi");
        if (!wmi.has(vin.substring(0, 3))) {
            return null;
        }
        JsonObject entry = null;
        for (JsonElement e : registry.getAsJsonArray("vehicles")) {
            if (e.getAsJsonObject().get("vin").getAsString().equals(vin)) {
                entry = e.getAsJsonObject();
            }
        }
        return new Vehicle(vin, wmi.get(vin.substring(0, 3)).getAsString(), modelYear(vin), entry);
    }

    /** The registry's vehicles. */
    public static JsonArray registry() {
        return JsonStore.data("vehicles").getAsJsonArray("vehicles");
    }

    /**
     * Whether an owner is the person given: first and last name alike (ignoring case), and the same
     * email, or one of the phones (digits only), or the same 5-digit zip.
     */
    public static boolean ownerMatches(JsonObject owner, String firstName, String lastName, String email,
                                       Collection<String> phones, String zip) {
        if (owner == null || firstName == null || lastName == null
                || !owner.get("firstName").getAsString().equalsIgnoreCase(firstName.trim())
                || !owner.get("lastName").getAsString().equalsIgnoreCase(lastName.trim())) {
            return false;
        }
        if (email != null && owner.get("email").getAsString().equalsIgnoreCase(email.trim())) {
            return true;
        }
        for (String phone : phones) {
            if (phone != null && owner.get("phone").getAsString().equals(phone.replaceAll("[^0-9]", ""))) {
                return true;
            }
        }
        return zip != null && zip.length() >= 5 && owner.get("zip").getAsString().equals(zip.substring(0, 5));
    }

    /** A registry date ("yyyy-MM-dd"), or null. */
    public static Date date(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The warranty of a registered VIN: each coverage's term from its in-service date and, with
     * the given mileage, its end and what is left. Null when the registry doesn't know the VIN.
     */
    public static WarrantyResponse warranty(String vin, int mileage) {
        Vehicle vehicle = decode(vin);
        if (vehicle == null || vehicle.entry == null || !vehicle.entry.has("inServiceDate")) {
            return null;
        }
        Date inService = date(vehicle.entry.get("inServiceDate").getAsString());
        NumberFormat miles = NumberFormat.getIntegerInstance(Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        ArrayList<WarrantyCoverage> coverages = new ArrayList<>();
        for (JsonElement e : JsonStore.data("vehicles").getAsJsonArray("warranty")) {
            JsonObject term = e.getAsJsonObject();
            int years = term.get("years").getAsInt();
            int limit = term.get("miles").getAsInt();
            Calendar end = Calendar.getInstance();
            end.setTime(inService);
            end.add(Calendar.YEAR, years);
            Calendar now = Calendar.getInstance();
            int months = (end.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12
                    + end.get(Calendar.MONTH) - now.get(Calendar.MONTH);
            String remaining = months <= 0 || mileage >= limit ? "Expired"
                    : months + " months / " + miles.format(limit - mileage) + " miles";
            coverages.add(new WarrantyCoverage(term.get("code").getAsString(), term.get("type").getAsString(),
                    years + " Years / " + miles.format(limit) + " Miles",
                    shown.format(end.getTime()) + " or " + miles.format(limit) + " miles", remaining));
        }
        return new WarrantyResponse(vehicle.vin, coverages);
    }
}
