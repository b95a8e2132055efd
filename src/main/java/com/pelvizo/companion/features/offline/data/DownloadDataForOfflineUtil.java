/*
 * Fetches owner's manual PDFs for the garage's vehicles into the shared offline folder.
 * downloadDataForVehicles filters the vehicles by model year, and downloadManuals asks the
 * publication client for each one's year, brand and model. Its success callback keeps the manual
 * items that the offline screen can split, builds each file name from the vehicle's display name
 * and the title, skips files already on disk, and hands the rest to one batched authenticated
 * download. getOfflineFolder and getFilePrefix are also used by RemoveVehicleOfflineDataUtil,
 * which finds files by the same prefix.
 */
package com.pelvizo.companion.features.offline.data;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.FileDownloadPackage;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.offline.OfflineActivity;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Saves, for each vehicle of the garage, what the offline screens offer: its owner's manual PDFs,
 * in Pictures/PELVIZO/. The file name is the one OfflineActivity reads back:
 * "&lt;year make model&gt;-&lt;manual title&gt;.pdf" with spaces as dashes, the same name the
 * knowledge center gives it, e.g. "2019-Jeep-Cherokee-Owner's-Manual.pdf". Only manuals whose
 * title has a word that ends the year/make/model part there ("owner", "srt") are saved; the
 * offline screen would read any other name as a vehicle. Videos are not saved: the offline screen
 * hides its videos button. Files already there are not fetched again.
 */
public class DownloadDataForOfflineUtil {

    /**
     * This item type is sent in the request and is checked again on every returned item before the
     * item is saved.
     */
    private static final String MANUAL_ITEM_TYPE = "OM";

    /**
     * A lazily created singleton. getInstance is synchronized so that two threads cannot each
     * create an instance.
     */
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
        // Callers append file names directly to this string, so the trailing slash must stay.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/";
    }

    /** The start of every offline file name of a vehicle, e.g. "2019-Jeep-Cherokee-". */
    public static String getFilePrefix(VehicleManagerInterface vehicle) {
        // The dash is added before spaces are replaced, so "2019 Make Model" becomes
        // "2019-Make-Model-", which is exactly the start of the names built in downloadManuals.
        return (vehicle.getYMMDisplayName() + "-").replace(" ", "-");
    }

    /**
     * Starts the downloads; they run in the background and need the storage permission.
     */
    public void downloadDataForVehicles(Context context, String loggingTag, VehicleManagerInterface[] vehicles) {
        // One request per qualifying vehicle. The application context is passed so that the
        // pending request holds no activity.
        for (VehicleManagerInterface vehicle : vehicles) {
            // The manuals and videos exist for model years after 2003, as in the knowledge center.
            if (Integer.parseInt(vehicle.getYear()) > 2003) {
                downloadManuals(context.getApplicationContext(), loggingTag, vehicle);
            }
        }
    }

    private void downloadManuals(final Context context, final String loggingTag, final VehicleManagerInterface vehicle) {
        PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        // The brand goes through the brand-tools helper to get the capitalised name the service is
        // queried with, and the model uses the vehicle's service-specific model name.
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
                                // An item is kept only if it is of the manual type, has a payload
                                // (used as the download URL) and has a title the offline screen
                                // can split.
                                if (MANUAL_ITEM_TYPE.equals(item.getItemtype()) && !TextUtils.isEmpty(item.getPayload())
                                        && isOfflineManualTitle(item.getTitle())) {
                                    // Example: display name "2019 Make Model" and title "Owner's
                                    // Manual" give "2019-Make-Model-Owner's-Manual.pdf". Every
                                    // space, including those in the title, becomes a dash.
                                    String fileName = (vehicle.getYMMDisplayName() + "-" + item.getTitle() + ".pdf").replace(" ", "-");
                                    addIfMissing(packages, item.getPayload(), fileName);
                                }
                            }
                        }
                        // Called even when nothing was collected. download returns at once on an
                        // empty list, so no request is made.
                        download(context, loggingTag, packages);
                    }

                    @Override
                    public void failure(Exception error) {
                        // A failed lookup is only logged. Nothing is retried, and the other
                        // vehicles' separate requests are not affected.
                        Log.w(loggingTag, "offline manuals not saved for " + vehicle.getYMMDisplayName() + ": " + error);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /** Whether the offline screen reads a manual of that title as one (its name ends the vehicle's part there). */
    private static boolean isOfflineManualTitle(String title) {
        // A null title counts as no match. Lowercasing with Locale.US keeps the result the same on
        // devices whose default locale maps letters differently, such as the Turkish dotted i.
        String lower = title == null ? "" : title.toLowerCase(Locale.US);
        return lower.contains(OfflineActivity.OWNER_WORD) || lower.contains(OfflineActivity.SRT_WORD);
    }

    private static void addIfMissing(ArrayList<FileDownloadPackage> packages, String url, String fileName) {
        // The existence check uses the same folder and name that the download writes to, so
        // running again for the same garage only fetches manuals not yet on disk.
        if (!new File(getOfflineFolder() + fileName).exists()) {
            packages.add(new FileDownloadPackage(url, fileName, getOfflineFolder()));
        }
    }

    private static void download(Context context, final String loggingTag, ArrayList<FileDownloadPackage> packages) {
        if (packages.isEmpty()) {
            return;
        }
        // Creates the folder and any missing parents. It returns false when the folder already
        // exists, which is the usual case on later runs.
        new File(getOfflineFolder()).mkdirs();
        // All of one vehicle's packages go in a single call. Success needs no further step, and a
        // failure is only logged.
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
