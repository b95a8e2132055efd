/*
 * Shows a numbered list of software entries for one device, fetched through NextGenClient.
 * onCreate reads the optional device id extra, sets the toolbar title and a close button that
 * finishes the activity, and applies the current brand to the progress view before starting the
 * request. The request callback shows the progress view at start, fills the list through setup on
 * success and hides the progress view on complete.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class BluetoothPairingFindOSActivity extends DebugLoggingActivity {
	public static final String ITEM_DEVICE_ID = "bt_pairing_item_device_id";
	private int filteredBrand;
	private PelvizoApp pelvizoApp;
	private FullPageBrandedProgress progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bt_pairing_find_os);

		Intent intent = getIntent();
		Bundle data = null;
		if(intent != null){
			data = intent.getExtras();
		}

		// Stays null when the intent has no extras or no entry under this key, and is then passed
		// to the request as null.
		String itemDeviceId = null;
		if (data != null && data.containsKey(ITEM_DEVICE_ID)) {
			itemDeviceId = intent.getStringExtra(ITEM_DEVICE_ID);
		}

		pelvizoApp = PelvizoApp.getInstance();
		filteredBrand = pelvizoApp.getCurrentBrand();

		// set Title
		CustomFontTextView title = (CustomFontTextView) this.findViewById(R.id.pelvizo_toolbar_title);
		if (title != null) {
			title.setText(R.string.Uconnect_Pair_FindOS_Header_Title);
		}

		ImageView rightImageButton = (ImageView) this.findViewById(R.id.pelvizo_toolbar_right_button_icon);
		if (rightImageButton != null) {
			rightImageButton.setVisibility(View.VISIBLE);
			rightImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
			rightImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		progress = (FullPageBrandedProgress) this.findViewById(R.id.bt_pair_find_os_progress);

		// Must run after progress is assigned, because it sets the brand on that view.
		setBrandColors();

		NextGenClient.getSoftwareDetails(pelvizoApp.getNextGenEnvironment(), BluetoothPairingFindOSActivity.this, getLoggingTag(), itemDeviceId, new NextGenAsyncCallback<String[], Exception>() {
			@Override
			public void start() {
				progress.show();
			}

			@Override
			public void success(String[] instructions) {
				setup(instructions);

			}

			@Override
			public void failure(Exception error) {

			}

			@Override
			public void complete() {
				progress.hide();
			}
		});

	}

	private void setBrandColors() {
		filteredBrand = pelvizoApp.getCurrentBrand();
		progress.setBrand(filteredBrand);
	}

	private void setup(String[] osList) {
		LinearLayout container = (LinearLayout) findViewById(R.id.bt_pair_find_os_container);
		// A null list or a missing container leaves the container untouched. An empty array adds
		// no rows but still makes the container visible.
		if (container != null && osList != null) {
			for (int i = 0; i < osList.length; i++) {
				LinearLayout osItem = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);

				CustomFontTextView mark = (CustomFontTextView) osItem.findViewById(R.id.list_item_generic_mark_text);
				CustomFontTextView text = (CustomFontTextView) osItem.findViewById(R.id.list_item_generic_content_text);

				mark.setVisibility(View.VISIBLE);
				// Numbering starts at 1, so the third entry is marked "3.". Locale.US keeps ASCII
				// digits whatever the device locale.
				mark.setText(String.format(Locale.US, "%d.", i + 1));
				text.setText(osList[i]);

				container.addView(osItem);
			}
			container.setVisibility(View.VISIBLE);
		}

	}

}
