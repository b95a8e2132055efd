/*
 * Runs a camera barcode scanner that reads a vehicle VIN and returns it to the screen that started
 * it. onCreate loads the layout, and init then sets up the compound barcode view: it hides the
 * built-in viewfinder and status text, turns on autofocus, inflates a separate overlay with a
 * close button, and starts decoding through a CaptureManager subclass. The pause, resume and
 * destroy callbacks are passed on to that manager. onResume checks the camera permission first and
 * resumes the camera and attaches the overlay only once the permission is granted, while a denied
 * or cancelled request closes the activity. On a decoded barcode, the subclass cleans up the text
 * and finishes with it as an Intent extra.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.PermissionsManager;

public class VinScannerActivity extends AppCompatActivity {
    private CompoundBarcodeView mBarcodeView;
    private View mGUIView;
    protected CaptureManager mCapture;
    /**
     * onResume requests the permission with this code and onRequestPermissionsResult checks for
     * it, so both must use the same value.
     */
    private final int REQUEST_CODE = 401;
    private BarcodeView testBarcodeView;
    /**
     * Keeps the restored state so init can pass it to the capture manager after onCreate returns.
     */
    private Bundle savedInstanceState;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == REQUEST_CODE) {
            // An empty result means the request was cancelled
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to be stored before init runs, because init reads the field.
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_vin_scanner);

        init();
    }

    public void init() {
        mBarcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner_barcode_view);

        ViewfinderView viewfinderView = (ViewfinderView) mBarcodeView.findViewById(R.id.zxing_viewfinder_view);
        viewfinderView.setVisibility(View.GONE);
        TextView statusView = (TextView) mBarcodeView.findViewById(R.id.zxing_status_view);
        statusView.setVisibility(View.GONE);

        testBarcodeView = (BarcodeView) findViewById(R.id.zxing_barcode_surface);
        testBarcodeView.getCameraSettings().setAutoFocusEnabled(true);

        // The overlay is inflated with no parent. onResume adds it later, and its parent check
        // stops repeated resumes from adding it twice.
        mGUIView = View.inflate(this, R.layout.activity_vin_scanner_customized_layout, null);

        prepareGUIView();

        mCapture = new PelvizoCaptureManager(this, mBarcodeView);
        // The manager must read the intent and saved state before decode starts scanning.
        mCapture.initializeFromIntent(getIntent(), savedInstanceState);
        // A decoded barcode is handled in PelvizoCaptureManager.returnResult.
        mCapture.decode();
    }

    public class PelvizoCaptureManager extends CaptureManager{

        Activity mActivity;

        public PelvizoCaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
            super(activity, barcodeView);
            this.mActivity = activity;
        }

        @Override
        protected void returnResult(BarcodeResult rawResult) {
            AnalyticsUtil.adobeTrackAction("VinScan","VinScan","default",VinScannerActivity.this.getString(R.string.AddVehicle_Header_Title));
            // Both setResult calls set this activity's result. The caller receives the later
            // setResult(1, i), with code 1 and the VIN extra.
            mActivity.setResult(RESULT_OK);
            String vinString = rawResult.toString();
            // Strip the leading 'I' some barcodes carry in front of the 17-character VIN
            if(vinString.length() == 18 && vinString.charAt(0) == 'I'){
                // For example, an 18-character scan made of 'I' followed by a 17-character VIN
                // becomes just those 17 characters. Text of any other length is kept as it is.
                vinString = vinString.substring(1,vinString.length());
            }
            Intent i = new Intent(VinScannerActivity.this, AddVehicleActivity.class);
            // The VIN is sent under this exact key, so the receiving side must read the same
            // string.
            i.putExtra("vin_results_key", vinString);
            VinScannerActivity.this.setResult(1, i);
            VinScannerActivity.this.finish();
        }
    }

    // Wires the close button of the scanner overlay
    private void prepareGUIView() {

        mGUIView.findViewById(R.id.camera_close_button).setOnClickListener(doneListener);
    }

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Releases the capture manager before finishing. onDestroy later calls it a second
            // time.
            mCapture.onDestroy();
            finish();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        mCapture.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checking here, and not in onCreate, means the check runs again each time the activity
        // comes back to the foreground, for example after the permission dialog closes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            PermissionsManager.getPermission(VinScannerActivity.this,
                    REQUEST_CODE,
                    R.string.App_Permission_AndroidCamera_Title,
                    R.string.App_Permission_Camera_Body,
                    new String[]{Manifest.permission.CAMERA});
        } else {
            mCapture.onResume();

            if (mGUIView != null) {
                if (mGUIView.getParent() == null) {
                    addContentView(mGUIView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Keeps the overlay and its close button above the scanner surface.
                mGUIView.bringToFront();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCapture.onDestroy();
    }
}
