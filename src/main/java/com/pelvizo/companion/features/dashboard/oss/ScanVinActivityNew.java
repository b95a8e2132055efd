/*
 * Scans a VIN barcode with the camera, records an analytics action and returns the VIN to the
 * calling activity. onCreate stores the saved state and calls init. init hides the library's
 * default viewfinder and status text, inflates a custom overlay with a close button and starts one
 * decode through PelvizoCaptureManager. Capture starts and resumes only from onResume, and only
 * after the camera permission is held; if the permission is missing, onResume requests it instead.
 * A denied or cancelled request finishes the activity, and a decoded barcode finishes it with the
 * VIN as its result.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class ScanVinActivityNew extends AppCompatActivity {
	/**
	 * Matches the camera request made in onResume to the check in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE = 401;
	protected CaptureManager mCapture;
	private CompoundBarcodeView mBarcodeView;
	private BarcodeView testBarcodeView;
	/**
	 * Assigned in onCreate before init, which hands it to the capture manager so that it can
	 * restore its state.
	 */
	private Bundle savedInstanceState;
	private View mGUIView;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == REQUEST_CODE){
			// A zero-length result array comes from a cancelled request and closes the screen just
			// as a denial does. A grant is handled by onResume starting the scanner.
			if(grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
				finish();
			}
		}
	}


	public class PelvizoCaptureManager extends CaptureManager{
		Activity mActivity;

		public PelvizoCaptureManager(Activity activity, CompoundBarcodeView barcodeView) {
			super(activity, barcodeView);
			mActivity = activity;
		}
		@Override
		@SuppressLint("RestrictedApi")
		protected void returnResult(BarcodeResult rawResult) {
			// Records the scan before the result is set, using the select_vehicle string as the
			// last argument.
			AnalyticsUtil.adobeTrackAction("VinScan", "VinScan", "default", ScanVinActivityNew.this.getString(R.string.select_vehicle));
			mActivity.setResult(Activity.RESULT_OK);

			// Drop the leading 'I' some VIN barcodes carry in front of the 17 characters
			String vin = rawResult.toString();
			// For example, an 18-character string "I" plus 17 characters becomes those 17
			// characters. Strings of any other length, or an 18-character string that does not
			// start with 'I', are returned as scanned.
			if (vin.length() == 18 && vin.charAt(0) == 'I') {
				vin = vin.substring(1, vin.length());
			}
			Intent resultVin = new Intent();
			resultVin.putExtra("fetch_vehicle_data", vin);
			// The VIN travels in the "fetch_vehicle_data" extra with result code 1, and finish
			// then closes the scanner.
			ScanVinActivityNew.this.setResult(1, resultVin);
			ScanVinActivityNew.this.finish();
		}

	}


	public void init() {
		mBarcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner_barcode_view);
		ViewfinderView viewfinderView = (ViewfinderView) mBarcodeView.findViewById(R.id.zxing_viewfinder_view);
		viewfinderView.setVisibility(View.GONE);
		TextView textView = (TextView) mBarcodeView.findViewById(R.id.zxing_status_view);
		textView.setVisibility(View.GONE);

 		testBarcodeView = (BarcodeView) findViewById(R.id.zxing_barcode_surface);

		testBarcodeView.getCameraSettings().setAutoFocusEnabled(true);


		// Has no parent yet; onResume adds it to the window once the camera permission is held.
		mGUIView = View.inflate(this, R.layout.activity_vin_scanner_customized_layout, null);
		prepareGUIView();

		mCapture = new PelvizoCaptureManager(this,mBarcodeView);
		mCapture.initializeFromIntent(getIntent(), savedInstanceState);
		// Starts a single-shot decode whose result arrives in returnResult.
		mCapture.decode();
	}

	private void prepareGUIView() {
		View closeBtn = mGUIView.findViewById(R.id.camera_close_button);
		closeBtn.setOnClickListener(doneListener);
	}

	private View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			mCapture.onDestroy();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.activity_vin_scanner);
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		mCapture.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(ScanVinActivityNew.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			PermissionsManager.getPermission(ScanVinActivityNew.this,REQUEST_CODE,R.string.App_Permission_AndroidCamera_Title,R.string.App_Permission_Camera_Body, new String[]{Manifest.permission.CAMERA});
		} else {
			mCapture.onResume();
			if (mGUIView != null) {
				// Adding a view that already has a parent would throw, so the overlay is attached
				// only once. bringToFront keeps it drawn above the barcode view after each resume.
				if (mGUIView.getParent() == null) {
					addContentView(mGUIView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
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
