/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * The client of the manuals service (publications, manual pages and PDFs, maintenance charts, models
 * and hero shots) and of the vehicle video and maintenance service (MSXI). The work is done in-process
 * from the stand-ins' data (TweddleContent, MaintenanceCharts, backend/videos.json); each call answers
 * on the main looper, start → success or failure → complete, unless its tag's requests were cancelled
 * first. The environment argument picks the service's server; every environment answers alike here.
 */
package com.obdaren.tweddleclient;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.backend.Backend;
import com.obdaren.backend.JsonStore;
import com.obdaren.backend.Vins;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.tweddleclient.data.FileDownloadPackage;
import com.obdaren.tweddleclient.data.HowToVideoMSXIYoutubeResponse;
import com.obdaren.tweddleclient.data.MSXIMaintenanceResponse;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChart;
import com.obdaren.tweddleclient.data.TweddleModel;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.obdaren.tweddleclient.data.Videos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TweddleClient {

    private static final TweddleClient INSTANCE = new TweddleClient();

    /** Per request tag, how many times its requests were cancelled; a request answers only if unchanged. */
    private final Map<String, Integer> cancelRounds = new HashMap<>();

    private TweddleClient() {
    }

    public static TweddleClient getInstance() {
        return INSTANCE;
    }

    private synchronized int round(String tag) {
        Integer round = cancelRounds.get(tag);
        return round == null ? 0 : round;
    }

    /** Drops the answers of every request sent with that tag and not answered yet. */
    public synchronized void cancelAllRequests(Context context, String tag) {
        cancelRounds.put(tag, round(tag) + 1);
    }

    private <T> void call(final String tag, final TweddleAsyncCallback<T, Exception> callback, Backend.Work<T> work) {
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

    /** The vehicle's publications of that item type ("OM" manuals, "WT" warranty booklet). */
    public void getMSMPublication(int environment, Context context, String tag, final String itemtype, final String year,
                                  final String brand, final String model,
                                  TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception> callback) {
        call(tag, callback, new Backend.Work<ArrayList<TweddlePublicationItem>>() {
            public ArrayList<TweddlePublicationItem> run() throws FCAClientException {
                return TweddleContent.publications(itemtype, year, brand, model);
            }
        });
    }

    /** The HTML of a manual page, by its ref from the table of contents. */
    public void getAzureDynamicManualContent(Context context, final String ref, String tag,
                                             TweddleAsyncCallback<String, Exception> callback) {
        call(tag, callback, new Backend.Work<String>() {
            public String run() throws FCAClientException {
                return TweddleContent.page(ref);
            }
        });
    }

    /** The manual's pages holding every search term, as the documents of one entry (10 a page, from 1). */
    public void getDynamicManualSearchResults(final int page, Context context, final String publicationId,
                                              final String searchTerms, String tag,
                                              TweddleAsyncCallback<TocDocument, Exception> callback) {
        call(tag, callback, new Backend.Work<TocDocument>() {
            public TocDocument run() throws FCAClientException {
                return TweddleContent.search(page, publicationId, searchTerms);
            }
        });
    }

    /**
     * Downloads each package's document (a publication's PDF) to its file path + file name, creating
     * the directory; answers with the path of the last file written.
     */
    public void getTweddleAuthenticatedInputStreamFinish(Context context, final ArrayList<FileDownloadPackage> packages,
                                                         TweddleAsyncCallback<String, Exception> callback) {
        call(null, callback, new Backend.Work<String>() {
            public String run() throws FCAClientException {
                String written = null;
                for (FileDownloadPackage pack : packages) {
                    byte[] pdf = TweddleContent.pdf(TweddleContent.publicationOfPdf(pack.getUrl()));
                    File file = new File(pack.getFilePath(), pack.getFileName());
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(pdf);
                    } catch (IOException e) {
                        throw new FCAClientException(-1, "Couldn't save " + file + ": " + e.getMessage(), e);
                    }
                    written = file.getPath();
                }
                return written;
            }
        });
    }

    /** The how-to videos of the vehicle: those made for its model first, then its brand's, then everyone's. */
    public void getMSXIVideos(Context context, String tag, final String year, final String brand, final String model,
                              TweddleAsyncCallback<HowToVideoMSXIYoutubeResponse, Exception> callback) {
        call(tag, callback, new Backend.Work<HowToVideoMSXIYoutubeResponse>() {
            public HowToVideoMSXIYoutubeResponse run() throws FCAClientException {
                JsonObject vehicle = TweddleContent.model(brand, model, year);
                int y = TweddleContent.year(year);
                String simpleBrand = vehicle.get("brand").getAsString();
                String modelName = vehicle.get("modelName").getAsString();
                ArrayList<ArrayList<Videos>> ranked = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    ranked.add(new ArrayList<Videos>());
                }
                for (JsonElement e : JsonStore.data("videos").getAsJsonArray("videos")) {
                    JsonObject video = e.getAsJsonObject();
                    if (TweddleContent.covers(video, y, simpleBrand, modelName)) {
                        int rank = video.has("models") ? 0 : video.has("brands") ? 1 : 2;
                        ranked.get(rank).add(new Videos(video.get("title").getAsString(), video.get("youtubeId").getAsString()));
                    }
                }
                ArrayList<Videos> videos = new ArrayList<>();
                for (ArrayList<Videos> rank : ranked) {
                    videos.addAll(rank);
                }
                return new HowToVideoMSXIYoutubeResponse(videos);
            }
        });
    }

    /** The vehicle's maintenance charts from the vehicle maintenance service; empty when it has none. */
    public void getMSXIMaintenanceChart(Context context, String tag, final String year, final String brand, final String model,
                                        TweddleAsyncCallback<ArrayList<MSXIMaintenanceResponse>, Exception> callback) {
        call(tag, callback, new Backend.Work<ArrayList<MSXIMaintenanceResponse>>() {
            public ArrayList<MSXIMaintenanceResponse> run() throws FCAClientException {
                return MaintenanceCharts.schedules(brand, model, year);
            }
        });
    }

    /** The maintenance charts of the vehicle with that VIN (its maker, model year and registered model). */
    public void getVehicleMaintenanceSchedule(int environment, Context context, String tag, final String vin,
                                              TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception> callback) {
        call(tag, callback, new Backend.Work<ArrayList<TweddleMaintenanceChart>>() {
            public ArrayList<TweddleMaintenanceChart> run() throws FCAClientException {
                Vins.Vehicle vehicle = Vins.decode(vin);
                if (vehicle == null || vehicle.model == null) {
                    throw TweddleContent.notFound("Vehicle " + vin);
                }
                return MaintenanceCharts.tables(vehicle.simpleMake, vehicle.model, String.valueOf(vehicle.year));
            }
        });
    }

    /** The vehicle's maintenance charts from the manuals service; empty when it has none. */
    public void getMSMVehicleMaintenanceScheduleFinish(int environment, Context context, String tag, final String brand,
                                                       final String model, final String year,
                                                       TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception> callback) {
        call(tag, callback, new Backend.Work<ArrayList<TweddleMaintenanceChart>>() {
            public ArrayList<TweddleMaintenanceChart> run() throws FCAClientException {
                return MaintenanceCharts.tables(brand, model, year);
            }
        });
    }

    /** The model as the manuals service names it, for a brand and model name of that year. */
    public void getMSMModelFinish(int environment, Context context, String tag, final String year, final String brand,
                                  final String model, TweddleAsyncCallback<TweddleModel, Exception> callback) {
        call(tag, callback, new Backend.Work<TweddleModel>() {
            public TweddleModel run() throws FCAClientException {
                JsonObject entry = TweddleContent.model(brand, model, year);
                return new TweddleModel(String.valueOf(TweddleContent.year(year)), entry.get("brand").getAsString(),
                        entry.get("modelName").getAsString(), entry.get("model").getAsString());
            }
        });
    }

    /** The address of the catalogue's picture of that vehicle, or null when the catalogue doesn't have it. */
    public static String getTweddleYMMHeroShotUrl(int environment, Context context, String year, String brand, String model) {
        return TweddleContent.heroShotUrl(brand, model, year);
    }
}
