/*
 * Runs offline mode: it scans the public Pictures/PELVIZO folder for saved manuals, thumbnails and
 * videos, groups them by vehicle, and then shows the offline home fragment. onCreate sets up the
 * toolbar and a connectivity callback, creates the tab manager (which also serves as
 * MainOfflineCallback), and starts ScanFilesTask. The task rebuilds the shared offlineData in the
 * background, and onPostExecute adds the home fragment. Clicks from the child fragments are
 * forwarded to the tab manager together with the current offlineData. onStop cancels the scan, and
 * onStart restarts it only if the home fragment was never added.
 */
package com.pelvizo.companion.features.offline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;
import com.pelvizo.companion.startup.LandingActivity;

import java.io.File;
import java.util.ArrayList;

public class OfflineActivity extends ToolbarFragmentActivity implements TabManager.Listener, OfflineHomeFragment.Callback, OfflineVehiclesWithManuals.Callback, OfflineVideosFragment.Callback {

    /**
     * A file name containing this word, in any case, gets an empty vehicle name, so it is left out
     * of the scan but not deleted.
     */
    private static final String WARRANTY_WORD = "warranty";
    /**
     * Number of trailing characters cut from a .jpg name before ".mp4" is added to find its video.
     * For example, a 30-character name keeps its first 16 characters plus ".mp4".
     */
    private static final int THUMB_AND_FILE_TYPE_LENGTH = 14;
    /**
     * These four marker words end the vehicle-name part of a file name: the words before the first
     * part that contains one of them form the vehicle name.
     */
    public static final String TIRE_WORD = "tire";
    public static final String OWNER_WORD = "owner";
    public static final String SRT_WORD = "srt";
    public static final String JACK_WORD = "jack";
    private FragmentManager fragmentManager;
    private TabManager offlineTabManager;
    /**
     * Stays null until onPostExecute adds the home fragment; onStart uses null to tell that the
     * scan never finished.
     */
    private PelvizoFragment currentFragment;
    private ScanFilesTask scanFilesTask;
    /**
     * Replaced with a new instance at the start of every scan, so click handlers pass whatever the
     * latest scan has built.
     */
    private OfflineData offlineData;
    /**
     * The same object as offlineTabManager, cast in onCreate; OfflineTabManager must implement
     * MainOfflineCallback or that cast throws ClassCastException.
     */
    private MainOfflineCallback callback;

    @Override
    @SuppressWarnings("unchecked") // For ArrayList serializable
    public void drillDownToMultipleManuals(ArrayList<OfflineManual> offlineManuals, String ymm) {
        callback.drillDownToMultipleManuals(offlineManuals, ymm);
    }

    @Override
    public void selectedVideo(final String videoPath, final String thumbPath) {
        callback.selectedVideo(videoPath, thumbPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.offline_toolbar_text), getString(R.string.offline_toolbar_text_heading), true);
        showToolbarBackButton(false, null, null);

        // Only reconnection triggers any action; a disconnect is ignored. On reconnect the
        // activity always finishes, and it also first opens LandingActivity when no user is signed
        // in.
        connectivityCallback = new DebugLoggingActivity.ConnectivityCallback() {
            @Override
            public void connectionChanged(boolean isConnected) {
                if (isConnected) {
                    // Go back to LandingActivity because we're not signed in anymore
                    if (PelvizoApp.getInstance().getCurrentUser() == null) {
                        Intent intent = new Intent(OfflineActivity.this, LandingActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                        // FLAG_ACTIVITY_NEW_TASK, so LandingActivity becomes the root of a fresh
                        // task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("started_by_activity", 1);
                        startActivity(intent);
                    }

                    // Close OfflineActivity
                    finish();
                }
            }

            @Override
            public boolean interestedInConnectivityUpdates() {
                return true;
            }
        };

        // The tab manager and fragmentManager must be ready before the scan starts, because
        // onPostExecute uses both of them.
        offlineTabManager = new OfflineTabManager(this);
        callback = (MainOfflineCallback) offlineTabManager;
        fragmentManager = getSupportFragmentManager();
        // Empty placeholder so offlineData is never null before the background scan replaces it.
        offlineData = new OfflineData(new ArrayList<>());
        scanFilesTask = new ScanFilesTask();
        scanFilesTask.execute();
    }

    @Override
    public void onBackPressed() {
        // Back is always passed to the tab manager with false; super.onBackPressed is never called
        // here.
        goBack();
    }

    @Override
    public void goBack() {
        offlineTabManager.goBack(false);
    }

    @Override
    public void clickedManuals() {
        callback.clickedManuals(offlineData);
    }

    @Override
    public void clickedVideos() {
        callback.clickedVideos(offlineData);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the scan again if it was cancelled before the home fragment was added.
        if (scanFilesTask.isCancelled() && currentFragment == null) {
            scanFilesTask = new ScanFilesTask();
            scanFilesTask.execute();
        }
    }

    @Override
    protected void onStop() {
        // cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute, so
        // no fragment is added while the activity is stopped.
        scanFilesTask.cancel(true);
        super.onStop();
    }

    /**
     * Derives the vehicle name (YMM) from a dash-separated file name and deletes files that don't
     * fit the pattern. For example, "2019-Alpha-Sport-Owner-Guide.pdf" gives "2019 Alpha Sport"
     * because the loop stops at "Owner". A name with fewer than three dash parts, such as
     * "photo.pdf", is deleted from disk and returns an empty string. A name with no marker word
     * keeps every part, extension included: "a-b-c.mp4" gives "a b c.mp4".
     */
    private String getYmmFromFilename(String filename, String fullPath) {
        String ymm = "";
        String[] nameParts = filename.split("-");
        String lowerFileName = filename.toLowerCase();

        // Dismiss the warranty PDFs
        if (!lowerFileName.contains(WARRANTY_WORD)) {
            // If < 3 words, we know it's not a file name generated by the save process
            if (nameParts.length < 3) {
                // Delete any files we have that aren't generated by this process
                File file = new File(fullPath + "/" + filename);
                if (file.exists()) {
                    file.delete();
                }
            } else {
                // The YMM should be the front half
                for (String p : nameParts) {
                    String currentWord = p.toLowerCase();
                    if (currentWord.contains(OWNER_WORD) || currentWord.contains(SRT_WORD) || currentWord.contains(JACK_WORD) || currentWord.contains(TIRE_WORD)) {
                        break;
                    } else {
                        ymm += p + " ";
                    }
                }

                if (!ymm.isEmpty()) {
                    // Removes the single trailing space left by the loop; the check avoids
                    // substring on an empty string when the first part is already a marker word.
                    ymm = ymm.substring(0, ymm.length() - 1);
                }
            }
        }

        return ymm;
    }

    /**
     * Reads files in our pictures directory and spits out a nice YMM keyed object describing everything in the directory in a usable format
     */
    private class ScanFilesTask extends AsyncTask<Void, Void, Void> {
        boolean hasVideo;
        boolean hasManuals;

        @Override
        protected Void doInBackground(Void... voids) {
            hasVideo = false;
            hasManuals = false;
            // This assignment runs on the background thread and replaces the activity's data
            // before the folder is read.
            offlineData = new OfflineData(new ArrayList<>());

            // Only files directly inside Pictures/PELVIZO/ are scanned. Subdirectories are not
            // searched.
            final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/";
            File directory = new File(path);
            // A missing folder or a null listing leaves offlineData empty, but onPostExecute still
            // shows the home fragment.
            if (directory.isDirectory()) {
                final File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String filename = file.getName();
                        String ymm = getYmmFromFilename(filename, path);
                        if (!ymm.isEmpty()) {
                            // File types are matched with contains, not endsWith, in this order:
                            // .pdf, then .jpg, then .mp4. A name holding more than one of these is
                            // classified by the first match.
                            if (filename.contains(".pdf")) {
                                offlineData.addManualForVehicle(ymm, file.getAbsolutePath());
                                hasManuals = true;
                            } else if (filename.contains(".jpg") && filename.length() >= THUMB_AND_FILE_TYPE_LENGTH) {
                                // A thumbnail is recorded only when a video with the derived name
                                // exists in the same folder; that .mp4 file is also added by its
                                // own loop pass through the branch below.
                                String videoFilename = filename.substring(0, filename.length() - THUMB_AND_FILE_TYPE_LENGTH) + ".mp4";
                                File videoFile = new File(path + videoFilename);
                                if (videoFile.exists()) {
                                    offlineData.addThumbForVideo(ymm, file.getAbsolutePath(), videoFile.getAbsolutePath());
                                    hasVideo = true;
                                }
                            } else if (filename.contains(".mp4")) {
                                offlineData.addVideoForVehicle(ymm, file.getAbsolutePath());
                                hasVideo = true;
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Stop the fragment transaction from running after the activity is gone and causing an IllegalStateException
            if (!isFinishing() && !isDestroyed() && !isCancelled()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The home fragment is created, added under the tab manager's home tag, marked
                // current and pushed to the front of the tab manager's deque, so the manager's
                // back handling starts from it.
                currentFragment = offlineTabManager.createHomeFragment();
                transaction.add(getFragmentContainer(), currentFragment, offlineTabManager.getHomeFragmentTag());
                transaction.setCustomAnimations(0, 0);
                currentFragment.setIsCurrentFragment(true);
                offlineTabManager.getFragmentDeque().addFirst(currentFragment);
                transaction.commit();
                // executePendingTransactions applies the add at once instead of waiting for a
                // later pass of the main loop.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public int getFragmentContainer() {
        // The container that ScanFilesTask adds the home fragment into.
        return R.id.activity_toolbar_fragment_fragment_container;
    }

    /**
     * Implemented by the tab manager. The activity forwards each child-fragment event through this
     * interface, adding offlineData to the manuals and videos clicks.
     */
    public interface MainOfflineCallback {
        @SuppressWarnings("unchecked") // For ArrayList serializable
        void drillDownToMultipleManuals(ArrayList<OfflineManual> manuals, String ymm);

        void selectedVideo(final String videoPath, final String thumbPath);

        void clickedManuals(OfflineData offlineData);

        void clickedVideos(OfflineData offlineData);
    }
}
