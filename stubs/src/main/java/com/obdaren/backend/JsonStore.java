/*
 * Shared part of the stand-ins for the maker's backend client libraries (com.obdaren.*): the small
 * store that the in-process backend keeps, a JSON file in the app's private storage, seeded from
 * the stand-ins' data (stubs/src/main/resources/backend/NAME.json) the first time it is read.
 */
package com.obdaren.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class JsonStore {

    public static final Gson GSON = new GsonBuilder().create();

    private JsonStore() {
    }

    /** Read-only data shipped with the stand-ins: backend/NAME.json on the class path. */
    public static JsonObject data(String name) {
        InputStream in = JsonStore.class.getClassLoader().getResourceAsStream("backend/" + name + ".json");
        if (in == null) {
            return new JsonObject();
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File file(Context context, String name) {
        return new File(new File(context.getApplicationContext().getFilesDir(), "backend"), name + ".json");
    }

    /** The store NAME as it was last saved, or its seed data the first time. */
    public static synchronized JsonObject load(Context context, String name) {
        File f = file(context, name);
        if (!f.exists()) {
            return data(name + "-seed");
        }
        try (Reader reader = new InputStreamReader(new java.io.FileInputStream(f), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void save(Context context, String name, JsonObject store) {
        File f = file(context, name);
        f.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            GSON.toJson(store, writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
