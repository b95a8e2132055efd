/*
 * Shows a PDF page by page in a view pager. The PDF comes from an app asset, a local file, a
 * manual URL download or a recall download. onCreate wires up the toolbar and progress views, then
 * either asks for storage permission or goes straight to handleBundle; the permission result later
 * re-enters handleBundle or finishes. handleBundle reads the intent extras to decide whether the
 * file is opened directly or fetched first. Each successful route ends in loadPdfIntoViewPager,
 * which builds the pager adapter and opens a PdfRenderer that the page fragments read through
 * getRenderer.
 */
package com.pelvizo.companion.pdfviewer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.FileDownloadPackage;
import com.fiat.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.PeekViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implements PdfPageActivity so page fragments can call getRenderer and goBack. The pager
 * callbacks, onResume and state saving all share the renderer, the adapter and the current page
 * index.
 */
public class PdfDownloadActivity extends ToolbarFragmentActivity implements PdfPageFragment.PdfPageActivity {

    FullPageBrandedProgress fullPageBrandedProgress;

    /**
     * Bundle key that keeps the visible page index across recreation. onCreate reads it back into
     * mCurrentItem.
     */
    private final String INDEX_KEY = "pager_index";

    /**
     * fileName is appended directly to filePath, so filePath must end with a separator. For
     * example, "/dir/" + "a.pdf" gives "/dir/a.pdf".
     */
    private String fileName;
    private String filePath;

    /**
     * Set only when the intent carries recall_number. It causes the orientation to be locked and
     * leaves the toolbar unchanged on rotation.
     */
    private boolean isRecall;

    private String recallNumber;

    boolean downloading = true;

    ProgressDialog dialog;

    private PdfRenderer renderer;
    private PeekViewPager pager;
    private PagerAdapter adapter;
    /**
     * Last selected page. The page-change listener updates it, and onResume and setUpViewPager
     * move the pager back to it.
     */
    private int mCurrentItem;

    private View mToolBar;
    private ImageView mSoloCloseButton;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 100 matches both permission requests made in onCreate. A denial closes the
        // screen; a grant continues with the extras of the same intent.
        if (requestCode == 100) {

            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            } else {
                handleBundle(getIntent());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recall PDFs keep the toolbar as it is, since lockOrientation pins their orientation.
        // Otherwise landscape hides the toolbar and shows the standalone close button, and any
        // other orientation does the reverse.
        if (isRecall) {
            return;
        }

        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            mToolBar.setVisibility(View.VISIBLE);
            mSoloCloseButton.setVisibility(View.GONE);
        } else {
            mToolBar.setVisibility(View.GONE);
            mSoloCloseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Saves the pager's live position, not mCurrentItem.
        outBundle.putInt(INDEX_KEY, pager.getCurrentItem());
        super.onSaveInstanceState(outBundle);
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the adapter back and returns to mCurrentItem each time the screen resumes. adapter
        // is still null here if setUpViewPager has not run yet.
        if (null != pager) {
            pager.setAdapter(adapter);
            pager.setCurrentItem(mCurrentItem);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_download);

        // interestedInConnectivityUpdates returns false, so this screen opts out of connectivity
        // updates, and connectionChanged does nothing.
        connectivityCallback = new DebugLoggingActivity.ConnectivityCallback() {
            @Override
            public void connectionChanged(boolean connected) {

            }

            @Override
            public boolean interestedInConnectivityUpdates() {
                return false;
            }
        };

        // Restores the page index so the pager can go back to it once the PDF loads.
        if (savedInstanceState != null) {
            mCurrentItem = savedInstanceState.getInt(INDEX_KEY);
        }

        //Set Up the Toolbar
        CustomFontTextView toolbarTitle = findViewById(R.id.pelvizo_toolbar_title);
        toolbarTitle.setText(getString(R.string.pdf_title_header));

        fullPageBrandedProgress = findViewById(R.id.activity_pdf_progress);
        mToolBar = findViewById(R.id.activity_apptdetails_toolbar);

        mSoloCloseButton = findViewById(R.id.activity_pdf_close);
        mSoloCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        ImageView toolbarRightButton = findViewById(R.id.pelvizo_toolbar_right_button_icon);
        toolbarRightButton.setVisibility(View.VISIBLE);
        toolbarRightButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
        toolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        ImageView toolbarRightButtonSecondary = findViewById(R.id.pelvizo_toolbar_right_button_icon_secondary);
        toolbarRightButtonSecondary.setVisibility(View.VISIBLE);
        toolbarRightButtonSecondary.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_action_white));
        // The secondary toolbar button hands the PDF to another app through exportPDF.
        toolbarRightButtonSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    exportPDF(PdfDownloadActivity.this);
                } catch (IOException e) {
                    stacktrace(e);
                }
            }
        });

        pager = findViewById(R.id.pdf_pager);
        dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.pdf_downloading_pdf));
        dialog.setMax(100);
        dialog.setIndeterminate(false);
        // Cancelling clears the downloading flag, drops the dialog reference and closes the
        // screen.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloading = false;
                PdfDownloadActivity.this.dialog = null;
                finish();
            }
        });

        // Without write-storage permission, nothing is loaded yet. The recall case uses prompt
        // text about downloading and every other case uses the storage text.
        // onRequestPermissionsResult resumes with handleBundle.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            if (getIntent().getExtras().containsKey("recall_number")) {
                PermissionsManager.getPermission(this, 100, R.string.App_Permission_DownloadPDF_Title, R.string.App_Permission_DownloadPDF_Body, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            } else {
                PermissionsManager.getPermission(this, 100, R.string.App_Permission_AndroidStorage_Title, R.string.App_Permission_AndroidStorage_Body, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        } else {
            handleBundle(getIntent());
        }
    }

    /**
     * Reads asset_name, file_path and recall_number from the extras, then picks a source. When
     * both the name and the path are set, the file is opened if it exists and otherwise
     * downloaded. For example, filePath "/x/", fileName "m.pdf", no file on disk and a url extra
     * lead to loadManualUrl.
     */
    private void handleBundle(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("asset_name")) {
                fileName = extras.getString("asset_name");
            }
            if (extras.containsKey("file_path")) {
                filePath = extras.getString("file_path");
            }
            if (extras.containsKey("recall_number")) {
                isRecall = true;
                recallNumber = extras.getString("recall_number");
            }
        }

        if (isRecall) {
            lockOrientation();
        }

        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {

            if (!isRecall) {
                // Opens the file directly when it already exists at filePath + fileName, or when
                // there is no url to fetch it from.
                if (new File(filePath + fileName).exists() || TextUtils.isEmpty(extras.getString("url"))) {
                    try {
                        loadPdfIntoViewPager(this);
                        fullPageBrandedProgress.hide();
                    } catch (final IOException e) {
                        genericFileErrorMessage(getResources().getString(R.string.App_Error_CantOpenFile_Body), null);
                    }
                } else {
                    // The progress view stays up until the download's complete callback hides it.
                    fullPageBrandedProgress.show();
                    loadManualUrl(extras.getString("url"));
                }
            } else {
                // With no recall number there is nothing to fetch, so the code tries to open the
                // local file directly.
                if (new File(filePath + fileName).exists() || TextUtils.isEmpty(recallNumber)) {
                    try {
                        loadPdfIntoViewPager(this);
                        fullPageBrandedProgress.hide();
                    } catch (final IOException e) {
                        genericFileErrorMessage(getResources().getString(R.string.App_Error_CantOpenFile_Body), null);
                    }
                } else {
                    fullPageBrandedProgress.show();
                    loadRecallUrl();
                }
            }

        } else if (!TextUtils.isEmpty(fileName) || new File(filePath).exists()) {
            // With only an asset name, the asset is opened. With no file name, file_path is taken
            // as the path of the PDF file itself.
            try {
                loadPdfIntoViewPager(this);
                fullPageBrandedProgress.hide();
            } catch (final IOException e) {
                stacktrace(e);
                genericFileErrorMessage(getResources().getString(R.string.App_Error_CantSaveFile_Body), null);
            }
        } else {

            genericFileErrorMessage(getResources().getString(R.string.App_Error_CantSaveFile_Body), null);
        }
    }

    /**
     * Pins the requested orientation to the current display rotation so a recall PDF does not
     * rotate. Rotation 90 gives landscape, 180 gives reverse portrait, 270 gives reverse landscape
     * and 0 gives portrait. Any other value keeps the orientation already requested.
     */
    private void lockOrientation() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        int orientation = getRequestedOrientation();
        switch (rotation) {
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                break;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * Downloads one package made of the url, the file name and the target directory through
     * TweddleClient. On success, loadPdf opens the saved file. A failure whose message mentions
     * DownloadManager asks the user to enable it; any other failure shows a generic manual error.
     * complete hides the progress view.
     */
    private void loadManualUrl(String url) {
        ArrayList<FileDownloadPackage> filePackages = new ArrayList<>();
        filePackages.add(new FileDownloadPackage(url, fileName, filePath));

        TweddleClient.getInstance().getTweddleAuthenticatedInputStreamFinish(this, filePackages, new TweddleAsyncCallback<String, Exception>() {
            @Override
            public void success(String result) {
                loadPdf();
            }

            @Override
            public void failure(Exception exception) {
                if (exception.getMessage().contains("DownloadManager")) {
                    genericFileErrorMessage("Please enable Download Manager and try again.", PdfDownloadActivity.this.getResources().getString(R.string.App_Error_Sorry_Title));
                } else {
                    genericFileErrorMessage("Problem getting manual. Please try again later.", PdfDownloadActivity.this.getResources().getString(R.string.App_Error_Sorry_Title));
                }
            }

            @Override
            public void start() {
                // do nothing
            }

            @Override
            public void complete() {
                fullPageBrandedProgress.hide();
            }
        });
    }

    private void loadRecallUrl() {
        // Fetches the recall PDF stream for recallNumber and passes it to downloadAndOpen. Any
        // client failure is reported as no manual for this vehicle.
        FCABrandClient.getRecallPdfInputStream(this, getLoggingTag(), recallNumber, new FCAAsyncCallback<InputStream, FCAClientException>() {
            @Override
            public void success(InputStream response) {
                downloadAndOpen(response);
            }

            @Override
            public void failure(FCAClientException exception) {
                genericFileErrorMessage("There is no manual for this vehicle.", PdfDownloadActivity.this.getResources().getString(R.string.App_Error_Sorry_Title));
            }

            @Override
            public void start() {
                // do nothing
            }

            @Override
            public void complete() {
                fullPageBrandedProgress.hide();
            }
        });
    }

    /**
     * Copies the stream to filePath + fileName on a new thread, so the file I/O stays off the main
     * thread. It creates the directory and the file when they are missing, and FileOutputStream
     * replaces any existing content. After both streams close, loadPdf moves back to the UI
     * thread. Any exception is shown as a save error on the UI thread.
     */
    private void downloadAndOpen(final InputStream response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    File dirs = new File(filePath);
                    if (!dirs.exists())
                        dirs.mkdirs();
                    File file = new File(filePath + fileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fileOutput = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0; //used to store a temporary size of the buffer


                    // Stops when read returns 0 or -1. With a 1024-byte buffer, read returns 0
                    // only at end of stream, where it gives -1, so the loop ends at end of stream.
                    while ((bufferLength = response.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }

                    //close the output stream when complete //
                    fileOutput.close();
                    response.close();
                    loadPdf();

                } catch (final Exception e) {
                    stacktrace(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            genericFileErrorMessage(getResources().getString(R.string.App_Error_CantSaveFile_Body), null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread because it is called from the download thread and from download
     * callbacks. It dismisses the progress dialog if it is showing, then builds the pager.
     */
    private void loadPdf() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    loadPdfIntoViewPager(PdfDownloadActivity.this);
                } catch (IOException e) {
                    stacktrace(e);
                    genericFileErrorMessage(getResources().getString(R.string.App_Error_CantSaveFile_Body), null);
                }
            }
        });
    }

    private void loadPdfIntoViewPager(Context context) throws IOException {
        // PdfRenderer needs API 21, so only newer devices render in place. On older devices the
        // activity finishes after the export, since it has nothing to show.
        if (checkVersion()) {
            setUpViewPager();
        } else {
            // Without PdfRenderer the PDF is handed to an external viewer
            exportPDF(context);
            finish();
        }
    }

    /**
     * Builds an ACTION_VIEW chooser for the PDF. With a path and a name, the file at filePath +
     * fileName is shared through the app's FileProvider, and an empty file is created if none
     * exists. With only a name, the asset is copied to a cache file named share<millis>.pdf and
     * shared through PdfFileProvider. With no name, an error dialog is shown and nothing is
     * started.
     */
    private void exportPDF(Context context) throws IOException {

        Intent target = new Intent(Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileName)) {
            // mkdir creates only the last level of the directory, unlike the mkdirs call in
            // downloadAndOpen.
            new File(filePath).mkdir();
            File file = new File(filePath + fileName);
            if (!file.exists())
                file.createNewFile();

            target.setDataAndType(FileProvider.getUriForFile(this, "com.fiat.companion.fileprovider", file), "application/pdf");
        } else {

            if (TextUtils.isEmpty(fileName)) {
                genericFileErrorMessage(getResources().getString(R.string.App_Error_CantOpenFile_Body), null);
                return;
            } else {
                InputStream inputStream = context.getAssets().open(fileName);
                File file = new File(context.getCacheDir(), "share" + System.currentTimeMillis() + ".pdf");
                FileOutputStream outputStream = new FileOutputStream(file);
                copyFile(inputStream, outputStream);
                inputStream.close();
                outputStream.flush();
                outputStream.close();

                target.setDataAndType(PdfFileProvider.getUriForFile(context, "com.vectorform.android.pdfreader.library.fileprovider", file), "application/pdf");
            }
        }

        // The read grant lets the chosen viewer open the content URI.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intent = Intent.createChooser(target, context.getString(R.string.pdf_open_pdf));

        // NEW_TASK is needed only when starting from a context that is not an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * True from API 21, the level PdfRenderer needs.
     */
    private boolean checkVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It neither flushes nor closes either
     * stream, so the caller does both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Creates the adapter before parseBundleForPager opens the renderer, because openRenderer
     * calls notifyDataSetChanged on it. Until a renderer exists, getCount returns 0 and the pager
     * shows no pages; after that the count is the PDF's page count.
     */
    private void setUpViewPager() {
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PdfPageFragment.getInstance(position);
            }

            @TargetApi(21)
            @Override
            public int getCount() {
                return renderer == null ? 0 : renderer.getPageCount();
            }
        };
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentItem = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(adapter);
        // Returns to the saved page. Index 0 is the pager's default, so it is skipped.
        if (mCurrentItem > 0) {
            pager.setCurrentItem(mCurrentItem);
        }

        parseBundleForPager();
    }

    /**
     * Picks the source in the same order as handleBundle. It uses the file at filePath + fileName
     * first, then the named asset, then filePath taken as the whole file path. With neither a name
     * nor a path it throws.
     */
    private void parseBundleForPager() {
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {
            try {
                openRenderer(ParcelFileDescriptor.open(new File(filePath + fileName), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                stacktrace(e);
                genericFileErrorMessage(getResources().getString(R.string.App_Error_CantOpenFile_Body), null);
            }
        } else if (!TextUtils.isEmpty(fileName)) {
            try {
                // openFd works only for assets stored uncompressed in the APK. A compressed asset
                // throws an IOException, which shows the error dialog.
                openRenderer(getAssets().openFd(fileName).getParcelFileDescriptor());
            } catch (IOException e) {
                genericFileErrorMessage(getResources().getString(R.string.App_Error_CantOpenFile_Body), null);
            }
        } else if (!TextUtils.isEmpty(filePath)) {
            try {
                openRenderer(ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                stacktrace(e);
                genericFileErrorMessage(getResources().getString(R.string.App_Error_CantOpenFile_Body), null);
            }
        } else {
            throw new IllegalArgumentException("No applicable PDF found");
        }
    }

    @TargetApi(21)
    private void openRenderer(ParcelFileDescriptor open) throws IOException {
        // Stores the new renderer, then notifies the adapter so getCount returns the new page
        // count.
        renderer = new PdfRenderer(open);
        adapter.notifyDataSetChanged();
    }

    /**
     * Supplies the renderer used by the {@link PdfPageFragment} pages.
     */
    @Override
    public PdfRenderer getRenderer() {
        return renderer;
    }

    /**
     * Shows an error dialog with the given message, using the sorry title when title is null.
     * Pressing OK finishes the activity.
     */
    private void genericFileErrorMessage(String message, String title) {
        AlertDialogUtil.showDefaultDialog(this, title == null ? getResources().getString(R.string.App_Error_Sorry_Title) : title, message,
                getResources().getString(R.string.App_Button_Ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, null);
    }

}
