/*
 * Shows a help screen for Bluetooth pairing, all set up in onCreate. It inflates the layout and
 * sets the toolbar title, and gives the right toolbar icon a close drawable that finishes the
 * activity. A care phone number tinted in the brand's text colour opens a call through
 * launchCallIntent. Two rows open the quick pairing and pairing performance activities, and their
 * arrows use the brand's drawable. Each view is looked up and used only when it is found.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class BluetoothPairingHelpActivity extends DebugLoggingActivity
{
	PelvizoApp pelvizoApp;
	/**
	 * Brand read once in onCreate; it picks the phone text colour and both arrow drawables, so a
	 * brand change while the screen is open is not reflected.
	 */
	protected int filteredBrand;
	private CustomFontTextView careGeneralPhone;
	private RelativeLayout quickPairingContainer;
	private RelativeLayout pairingPerformanceContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		pelvizoApp = PelvizoApp.getInstance();
		filteredBrand = pelvizoApp.getCurrentBrand();

		setContentView(R.layout.activity_bt_pairing_help);

		CustomFontTextView textView = findViewById(R.id.pelvizo_toolbar_title);
		if (textView != null)
		{
			textView.setText(R.string.dashboard_bluetooth_toolbar_title);
		}

		ImageView imageView = findViewById(R.id.pelvizo_toolbar_right_button_icon);
		if (imageView != null)
		{
			imageView.setVisibility(View.VISIBLE);
			// Replaces whatever icon the toolbar layout defines with the white close icon.
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_close_white);
			imageView.setImageDrawable(drawable);

			imageView.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							BluetoothPairingHelpActivity.this.finish();
						}
					});
		}

		careGeneralPhone = findViewById(R.id.uconnect_pairing_help_care_general_resources_phone);
		if (careGeneralPhone != null)
		{
			careGeneralPhone.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(filteredBrand)));
			careGeneralPhone.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							launchCallIntent();
						}
					});
		}

		quickPairingContainer = findViewById(R.id.uconnect_pairing_help_quick_pairing_container);
		if (quickPairingContainer != null)
		{
			// The anonymous listener's "this" is the listener itself, so the activity is captured
			// here to build the Intent.
			final BluetoothPairingHelpActivity activity = this;
			quickPairingContainer.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(activity, BluetoothPairingQuickPairingActivity.class);
							startActivity(intent);
						}
					});
		}

		imageView = findViewById(R.id.uconnect_pairing_help_quick_pairing_arrow);
		if (imageView != null)
		{
			imageView.setImageDrawable(ContextCompat.getDrawable(this, BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
		}

		pairingPerformanceContainer = findViewById(R.id.uconnect_pairing_help_pairing_performance_container);
		if (pairingPerformanceContainer != null)
		{
			final BluetoothPairingHelpActivity activity = this;
			pairingPerformanceContainer.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(activity, BluetoothPairingPerformanceActivity.class);
							startActivity(intent);
						}
					});
		}

		imageView = findViewById(R.id.uconnect_pairing_help_pairing_performance_arrow);
		if (imageView != null)
		{
			imageView.setImageDrawable(ContextCompat.getDrawable(this, BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
		}
	}

	/**
	 * Launches the dialer with the care resources phone number
	 */
	protected void launchCallIntent()
	{
		// The number comes from a string resource. The fallback message is the not-supported
		// string formatted with that number using Locale.US, so formatting does not depend on the
		// device locale.
		String toCall = getString(R.string.Uconnect_Pair_Help_UconnectCareResources_Phone);
		Util.makePhoneCallIntent(toCall, BluetoothPairingHelpActivity.this, String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), toCall), null);
	}
}
