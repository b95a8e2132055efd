/*
 * Stand-in for the maker's backend client library (com.obdaren.moparwebclient), which no registry serves.
 * The client of the maker's web services: the vehicle catalogue (from backend/vehicle-catalog.json),
 * a manual's table of contents (the manuals service's, com.obdaren.tweddleclient.TweddleContent) and
 * factory paints by code (backend/paint.json). The work is done in-process; each call answers on the
 * main looper, start → success or failure → complete, unless its tag's requests were cancelled first.
 */
package com.obdaren.moparwebclient;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.backend.Backend;
import com.obdaren.backend.JsonStore;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.moparwebclient.data.VehicleCatalog;
import com.obdaren.tweddleclient.TweddleContent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PelvizoWebClient {

    /** Per request tag, how many times its requests were cancelled; a request answers only if unchanged. */
    private static final Map<String, Integer> CANCEL_ROUNDS = new HashMap<>();

    private static VehicleCatalog cachedCatalog;

    private PelvizoWebClient() {
    }

    private static synchronized int round(String tag) {
        Integer round = CANCEL_ROUNDS.get(tag);
        return round == null ? 0 : round;
    }

    /** Drops the answers of every request sent with that tag and not answered yet. */
    public static synchronized void cancelAllRequests(Context context, String tag) {
        CANCEL_ROUNDS.put(tag, round(tag) + 1);
    }

    private static <T> void call(final String tag, final PelvizoWebAsyncCallback<T, Exception> callback, Backend.Work<T> work) {
        final int round = round(tag);
        Backend.call(new Backend.Steps<T>() {
            private boolean live() {
                return round == round(tag);
            }

            public void start() {
                if (live()) callback.start();
            }

            public void success(T result) {
                if (live()) callback.success(result);
            }

            public void failure(FCAClientException error) {
                if (live()) callback.failure(error);
            }

            public void complete() {
                if (live()) callback.complete();
            }
        }, work);
    }

    /**
     * The vehicle catalogue: every model year of every catalogue model, by year, brand (as the
     * catalogue names it) and model. With useCache, the catalogue built by an earlier call is reused.
     */
    public static void getVehicleCatalog(Context context, String tag, final boolean useCache,
                                         PelvizoWebAsyncCallback<VehicleCatalog, Exception> callback) {
        call(tag, callback, new Backend.Work<VehicleCatalog>() {
            public VehicleCatalog run() {
                synchronized (PelvizoWebClient.class) {
                    if (useCache && cachedCatalog != null) {
                        return cachedCatalog;
                    }
                    VehicleCatalog catalog = new VehicleCatalog();
                    for (JsonElement e : TweddleContent.catalog()) {
                        JsonObject model = e.getAsJsonObject();
                        for (int year = model.get("from").getAsInt(); year <= model.get("to").getAsInt(); year++) {
                            catalog.add(String.valueOf(year), TweddleContent.brandName(model.get("brand").getAsString()),
                                    model.get("model").getAsString(), model.get("modelName").getAsString());
                        }
                    }
                    cachedCatalog = catalog;
                    return catalog;
                }
            }
        });
    }

    /** The table of contents of a manual (a publication id of the manuals service). */
    public static void getDynamicToC(Context context, String tag, final String publicationId,
                                     PelvizoWebAsyncCallback<TocDocument[], Exception> callback) {
        call(tag, callback, new Backend.Work<TocDocument[]>() {
            public TocDocument[] run() throws FCAClientException {
                TocDocument[] toc = TweddleContent.toc(publicationId);
                TocDocument.index(toc);
                return toc;
            }
        });
    }

    /** The factory paint with that code. */
    public static void getVehiclePaint(Context context, String tag, final String code,
                                       PelvizoWebAsyncCallback<PelvizoPaint, Exception> callback) {
        call(tag, callback, new Backend.Work<PelvizoPaint>() {
            public PelvizoPaint run() throws FCAClientException {
                for (JsonElement e : JsonStore.data("paint").getAsJsonArray("paints")) {
                    JsonObject paint = e.getAsJsonObject();
                    if (paint.get("code").getAsString().equalsIgnoreCase(code.trim())) {
                        return new PelvizoPaint(paint.get("code").getAsString(), paint.get("name").getAsString(),
                                paint.get("finish").getAsString(), paint.get("hex").getAsString(),
                                paint.get("touchUp").getAsString());
                    }
                }
                throw TweddleContent.notFound("Paint " + code.toUpperCase(Locale.US));
            }
        });
    }
}
