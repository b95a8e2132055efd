package com.pelvizo.companion.features.offline.data;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.FileDownloadPackage;
import com.obdaren.tweddleclient.data.HowToVideoMSXIYoutubeResponse;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.obdaren.tweddleclient.data.Videos;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Saves, for each vehicle of the garage, what the offline screens offer: its owner's manual PDFs
 * and its tire and jack how-to videos (with thumbnails), in Pictures/PELVIZO/. The file names are
 * the ones OfflineActivity reads back:
 * <ul>
 * <li>manual: "&lt;year make model&gt;-&lt;manual title&gt;.pdf" with spaces as dashes, the same
 * name the knowledge center gives it, e.g. "2019-Jeep-Cherokee-Owner's-Manual.pdf";</li>
 * <li>video: "&lt;year make model&gt;-&lt;title from its first tire or jack word&gt;.mp4", e.g.
 * "2019-Jeep-Cherokee-Tire-Change.mp4", and its thumbnail the same name ending
 * "-thumbnail.jpg".</li>
 * </ul>
 * Files already there are not fetched again.
 */
public class DownloadDataForOfflineUtil {

    private static final String MANUAL_ITEM_TYPE = "OM";
    private static final String THUMBNAIL_SUFFIX = "-thumbnail.jpg";
    private static final String VIDEO_URL = "https://www.youtube.com/watch?v=";
    private static final String THUMBNAIL_URL = "http://img.youtube.com/vi/%s/mqdefault.jpg";

    private static DownloadDataForOfflineUtil instance;

    public static synchronized DownloadDataForOfflineUtil getInstance() {
        if (instance == null) {
            instance = new DownloadDataForOfflineUtil();
        }
        return instance;
    }

    private DownloadDataForOfflineUtil() {
    }

    /** The folder the offline files are kept in, ending with a separator. */
    public static String getOfflineFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/";
    }

    /** The start of every offline file name of a vehicle, e.g. "2019-Jeep-Cherokee-". */
    public static String getFilePrefix(VehicleManagerInterface vehicle) {
        return (vehicle.getYMMDisplayName() + "-").replace(" ", "-");
    }

    /**
     * Starts the downloads; they run in the background and need the storage permission.
     */
    public void downloadDataForVehicles(Context context, String loggingTag, VehicleManagerInterface[] vehicles) {
        for (VehicleManagerInterface vehicle : vehicles) {
            // The manuals and videos exist for model years after 2003, as in the knowledge center.
            if (Integer.parseInt(vehicle.getYear()) > 2003) {
                downloadManuals(context.getApplicationContext(), loggingTag, vehicle);
                downloadVideos(context.getApplicationContext(), loggingTag, vehicle);
            }
        }
    }

    private void downloadManuals(final Context context, final String loggingTag, final VehicleManagerInterface vehicle) {
        PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        TweddleClient.getInstance().getMSMPublication(pelvizoApp.getTweddleEnvironment(), context, loggingTag, MANUAL_ITEM_TYPE,
                vehicle.getYear(), FCABrandTools.getBrandCappedTweddleName(pelvizoApp, vehicle.getBrand()), vehicle.getModelTweddle(),
                new TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(ArrayList<TweddlePublicationItem> publications) {
                        ArrayList<FileDownloadPackage> packages = new ArrayList<>();
                        if (publications != null) {
                            for (TweddlePublicationItem item : publications) {
                                if (MANUAL_ITEM_TYPE.equals(item.getItemtype()) && !TextUtils.isEmpty(item.getPayload())) {
                                    String fileName = (vehicle.getYMMDisplayName() + "-" + item.getTitle() + ".pdf").replace(" ", "-");
                                    addIfMissing(packages, item.getPayload(), fileName);
                                }
                            }
                        }
                        download(context, loggingTag, packages);
                    }

                    @Override
                    public void failure(Exception error) {
                        Log.w(loggingTag, "offline manuals not saved for " + vehicle.getYMMDisplayName() + ": " + error);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    private void downloadVideos(final Context context, final String loggingTag, final VehicleManagerInterface vehicle) {
        PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        TweddleClient.getInstance().getMSXIVideos(pelvizoApp, loggingTag, vehicle.getYear(),
                FCABrandTools.getBrandCappedTweddleName(pelvizoApp, vehicle.getBrand()), vehicle.getModelTweddle(),
                new TweddleAsyncCallback<HowToVideoMSXIYoutubeResponse, Exception>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(HowToVideoMSXIYoutubeResponse response) {
                        ArrayList<FileDownloadPackage> packages = new ArrayList<>();
                        if (response != null && response.getVideos() != null) {
                            for (Videos video : response.getVideos()) {
                                String name = getVideoFileName(vehicle, video.getTitle());
                                if (name != null) {
                                    addIfMissing(packages, VIDEO_URL + video.getYoutubeId(), name + ".mp4");
                                    addIfMissing(packages, String.format(Locale.US, THUMBNAIL_URL, video.getYoutubeId()), name + THUMBNAIL_SUFFIX);
                                }
                            }
                        }
                        download(context, loggingTag, packages);
                    }

                    @Override
                    public void failure(Exception error) {
                        Log.w(loggingTag, "offline videos not saved for " + vehicle.getYMMDisplayName() + ": " + error);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * The file name (without extension) of a tire or jack video, or null for other videos, which
     * are not saved. The title is kept from its first word naming a tire or a jack, so that the
     * name reads as the video's title on the offline screen.
     */
    private static String getVideoFileName(VehicleManagerInterface vehicle, String title) {
        if (title == null) {
            return null;
        }
        String[] words = title.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String word = words[i].toLowerCase(Locale.US);
            if (word.contains("tire") || word.contains("jack")) {
                StringBuilder name = new StringBuilder(getFilePrefix(vehicle));
                for (int j = i; j < words.length; j++) {
                    String part = words[j].replaceAll("[^A-Za-z0-9']", "");
                    if (!part.isEmpty()) {
                        name.append(j > i ? "-" : "").append(part);
                    }
                }
                return name.toString();
            }
        }
        return null;
    }

    private static void addIfMissing(ArrayList<FileDownloadPackage> packages, String url, String fileName) {
        if (!new File(getOfflineFolder() + fileName).exists()) {
            packages.add(new FileDownloadPackage(url, fileName, getOfflineFolder()));
        }
    }

    private static void download(Context context, final String loggingTag, ArrayList<FileDownloadPackage> packages) {
        if (packages.isEmpty()) {
            return;
        }
        new File(getOfflineFolder()).mkdirs();
        TweddleClient.getInstance().getTweddleAuthenticatedInputStreamFinish(context, packages, new TweddleAsyncCallback<String, Exception>() {
            @Override
            public void start() {
            }

            @Override
            public void success(String result) {
            }

            @Override
            public void failure(Exception error) {
                Log.w(loggingTag, "offline download failed: " + error);
            }

            @Override
            public void complete() {
            }
        });
    }
}
