/*
 * Runs a camera barcode scan for a vehicle VIN and returns the decoded text to the activity that
 * started this one. onCreate keeps the saved state and calls init. init hides the library's
 * default viewfinder and status text, inflates a custom overlay with a close button and starts a
 * single decode through the PelvizoCaptureManager subclass. onResume checks the camera permission
 * before anything else: without it the permission is requested and the scanner is not resumed. A
 * successful scan ends in returnResult, which sets the result Intent and finishes the activity.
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
import com.pelvizo.companion.util.PermissionsManager;

public class ScanVinActivity extends AppCompatActivity {
	/**
	 * Links the camera request made in onResume to the check in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE = 401;
	protected CaptureManager mCapture;
	private CompoundBarcodeView mBarcodeView;
	private BarcodeView testBarcodeView;
	/**
	 * Kept from onCreate so init can pass it to the capture manager, so it must be assigned before
	 * init runs.
	 */
	private Bundle savedInstanceState;
	private View mGUIView;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == REQUEST_CODE){
			// An empty result array means the request was cancelled, and it is treated like a
			// denial. When the permission is granted nothing happens here, and scanning is started
			// from onResume.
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
			mActivity.setResult(Activity.RESULT_OK);

			// Drop the leading 'I' some VIN barcodes carry in front of the 17 characters
			String vin = rawResult.toString();
			// Only an 18-character result that starts with 'I' is trimmed. A 17-character code
			// passes through unchanged, and an 18-character code that starts with any other letter
			// is returned with all 18 characters.
			if (vin.length() == 18 && vin.charAt(0) == 'I') {
				vin = vin.substring(1, vin.length());
			}
			Intent resultVin = new Intent();
			resultVin.putExtra("fetch_vehicle_data", vin);
			// The caller reads the VIN from the "fetch_vehicle_data" extra, with result code 1.
			ScanVinActivity.this.setResult(1, resultVin);
			ScanVinActivity.this.finish();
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


		// Inflated without a parent; it is attached to the window in onResume, not here.
		mGUIView = View.inflate(this, R.layout.activity_vin_scanner_customized_layout, null);
		prepareGUIView();

		mCapture = new PelvizoCaptureManager(this,mBarcodeView);
		mCapture.initializeFromIntent(getIntent(), savedInstanceState);
		// Arms the scanner for one barcode, and the capture manager later passes that barcode to
		// returnResult.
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
		if (ContextCompat.checkSelfPermission(ScanVinActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			PermissionsManager.getPermission(ScanVinActivity.this,REQUEST_CODE,R.string.App_Permission_AndroidCamera_Title,R.string.App_Permission_Camera_Body, new String[]{Manifest.permission.CAMERA});
		} else {
			mCapture.onResume();
			if (mGUIView != null) {
				// A view can have only one parent, so the overlay is added on the first resume
				// only. Later resumes just raise it above the camera views again.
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
