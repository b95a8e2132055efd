/*
 * Builds analytics events as string maps and writes each one as a single log line through track.
 * updateEncryptedValues and setRecallData fill static state. globals() copies that state into the
 * events sent by adobeTrackActionWithGlobals and adobeTrackPurchaseAction, while the other
 * adobeTrackAction overloads log only the data they are given. Identifying values are kept only as
 * lowercase hex SHA-256 digests made by digest. All static state is read and written under the
 * class lock, so an event always sees one consistent set.
 */
package com.pelvizo.companion.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's analytics events. The analytics service they were sent to can't be had, so each event
 * is written to the log (tag "Analytics") with its data and the global values: the signed-in
 * user, the current VIN and email (as SHA-256 digests, never in clear) and the recall state of the
 * current vehicle.
 */
public final class AnalyticsUtil {

    private static final String TAG = "Analytics";

    /**
     * Each holds a 64-character hex digest or null, and stays null until updateEncryptedValues is
     * first called.
     */
    private static String encryptedUserId;
    private static String encryptedVIN;
    private static String encryptedEmail;
    private static String encryptedExtra;
    /**
     * Recall state of the current vehicle; it is false and null until setRecallData is called.
     */
    private static boolean hasRecalls;
    private static String recallCampaigns;

    private AnalyticsUtil() {
    }

    //region Global values
    /** Sets the global user values; null clears one (sign-out). */
    public static synchronized void updateEncryptedValues(Context context, String userId, String vin, String email,
                                                          String extra) {
        // digest maps null to null, so passing null clears a value. globals() then sends null for
        // accountDN, vin and email, and leaves out extra entirely.
        encryptedUserId = digest(userId);
        encryptedVIN = digest(vin);
        encryptedEmail = digest(email);
        encryptedExtra = digest(extra);
    }

    public static synchronized String getEncryptedUserId() {
        return encryptedUserId;
    }

    public static synchronized String getEncryptedVIN() {
        return encryptedVIN;
    }

    /** Whether the current vehicle has open recalls, and their campaign numbers joined by ",". */
    public static synchronized void setRecallData(boolean recalls, String campaignNumbers) {
        hasRecalls = recalls;
        recallCampaigns = campaignNumbers;
    }

    /** The user's garage as "YEAR MAKE MODEL" entries joined by "|", "" without vehicles. */
    public static String getAllVehicles(UserManagerInterface user) {
        // A null user or garage gives "", the same result as an empty garage, because
        // TextUtils.join of an empty list is "". The order of the entries follows the garage map's
        // values() order.
        if (user == null || user.getGarage() == null) {
            return "";
        }
        List<String> vehicles = new ArrayList<>();
        for (VehicleManagerInterface vehicle : user.getGarage().values()) {
            vehicles.add(vehicle.getYMMDisplayName());
        }
        return TextUtils.join("|", vehicles);
    }
    //endregion

    //region Events
    public static void adobeTrackAction(String action, String eventName, String state, String screenName) {
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("event", eventName);
        data.put("state", state);
        data.put("screenName", screenName);
        track(action, data);
    }

    public static void adobeTrackAction(String action, boolean isCta, String eventName, String ctaName, String screenName) {
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("event", eventName);
        // When isCta is false the "cta" key is still present in the event, with a null value.
        data.put("cta", isCta ? ctaName : null);
        data.put("screenName", screenName);
        track(action, data);
    }

    public static void adobeTrackAction(String action, Map<String, String> data) {
        track(action, data);
    }

    public static void adobeTrackAction(String action, PropsAndEvars propsAndEvars) {
        // Only the eVars are logged; the props collected in PropsAndEvars are not sent. A null
        // PropsAndEvars logs the action with "{}".
        track(action, propsAndEvars != null ? propsAndEvars.getEvars() : null);
    }

    /** The event with the global values added. */
    public static void adobeTrackActionWithGlobals(String action, PropsAndEvars propsAndEvars) {
        ArrayMap<String, String> data = globals();
        if (propsAndEvars != null) {
            // putAll runs after the globals are copied, so an event variable with a global's key,
            // such as "vin", replaces the global value.
            data.putAll(propsAndEvars.getEvars());
        }
        track(action, data);
    }

    /** A booked service appointment: its services, id and dealer. */
    public static void adobeTrackPurchaseAction(Object services, String appointmentId, boolean isUpdate, Object dealer,
                                                UserManagerInterface user) {
        ArrayMap<String, String> data = globals();
        data.put("appointmentId", appointmentId);
        data.put("update", String.valueOf(isUpdate));
        // String.valueOf gives the object's toString, or the text "null" when services is null.
        data.put("services", String.valueOf(services));
        // Any dealer that isn't a PelvizoDealer, null included, gives a null dealerCode.
        data.put("dealerCode", dealer instanceof PelvizoDealer ? ((PelvizoDealer) dealer).getDealerCode() : null);
        data.put("carParc", getAllVehicles(user));
        track("purchase", data);
    }

    /** Adds (or, negative, takes away) value spent by the customer. */
    public static void adobeLifetimeValueIncrease(double amount, String eventName, String state) {
        ArrayMap<String, String> data = new ArrayMap<>();
        // Example: an amount of -25.5 is logged as "-25.5".
        data.put("amount", String.valueOf(amount));
        data.put("state", state);
        track(eventName, data);
    }
    //endregion

    private static synchronized ArrayMap<String, String> globals() {
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("accountDN", encryptedUserId);
        data.put("vin", encryptedVIN);
        data.put("email", encryptedEmail);
        if (encryptedExtra != null) {
            data.put("extra", encryptedExtra);
        }
        data.put("recalls", String.valueOf(hasRecalls));
        if (recallCampaigns != null) {
            data.put("recallCampaigns", recallCampaigns);
        }
        return data;
    }

    private static void track(String action, Map<String, String> data) {
        // The map prints in its toString form, giving a line such as "purchase {appointmentId=...,
        // update=true, ...}".
        Log.i(TAG, action + " " + (data != null ? data : "{}"));
    }

    private static String digest(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Encoding as UTF-8 makes the same text give the same digest whatever the device's
            // default charset is.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two lowercase hex digits, so 32 bytes give 64 characters.
                // A negative byte such as -1 prints as "ff", because the formatter treats the byte
                // as unsigned.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen; the
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
