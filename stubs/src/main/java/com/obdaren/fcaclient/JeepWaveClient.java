/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The Jeep Wave owner programme: its website by environment (jeep_wave.json).
 */
package com.obdaren.fcaclient;

import android.content.Context;

import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;

public final class JeepWaveClient {

    private JeepWaveClient() {
    }

    public static void cancelAllRequests(Context context, String tag) {
        FCABrandClient.cancel(tag);
    }

    /** The programme's website in the environment (1, 2 or 3); any other environment gets 1's. */
    public static String getJeepWaveWebsiteURL(Context context, int environment) {
        JsonObject urls = JsonStore.data("jeep_wave").getAsJsonObject("websiteUrl");
        String key = String.valueOf(environment);
        return urls.has(key) ? urls.get(key).getAsString() : urls.get("1").getAsString();
    }
}
