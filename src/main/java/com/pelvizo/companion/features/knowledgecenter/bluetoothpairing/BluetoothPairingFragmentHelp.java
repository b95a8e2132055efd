/*
 * Shows the help tab of the Bluetooth pairing section: it inflates a help layout, reports the tab
 * to analytics, tints the care phone number and two arrow icons with the current brand's colors,
 * and wires taps to a phone call or to the quick-pairing and pairing-performance activities. The
 * brand is read once in onCreate, and onViewCreated relies on that value already being set. The
 * whole view is made transparent when a fragment transaction starts and opaque again when it ends,
 * so the content appears only once the transition has finished.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class BluetoothPairingFragmentHelp extends PelvizoFragment
{
	/** The pelvizoApp. */
	PelvizoApp pelvizoApp;

	/** The filtered brand. */
	protected int filteredBrand;

	private View rootview;

	/** The quick pairing container. */
	private RelativeLayout quickPairingContainer;

	/** The pairing performance container. */
	private RelativeLayout pairingPerformanceContainer;

	/** The care general phone. */
	private CustomFontTextView careGeneralPhone;

	/**
	 * {@inheritDoc}.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		pelvizoApp = PelvizoApp.getInstance();

		// The brand is captured once per fragment creation. The colors and arrows applied in
		// onViewCreated use this value, and this class does not refresh them if the brand changes
		// later.
		filteredBrand = pelvizoApp.getCurrentBrand();
	}

	/**
	 * {@inheritDoc}.
	 *
	 * @param inflater the inflater
	 * @param container the container
	 * @param savedInstanceState the saved instance state
	 * @return the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootview = inflater.inflate(R.layout.subsection_uconnect_pairing_help, container, false);

		return rootview;
	}

	/**
	 * {@inheritDoc}.
	 *
	 * @param view the view
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		PropsAndEvars pae = new PropsAndEvars();
		// Sends "help" as both the eVar and prop value under the same key that the instructions
		// tab uses with "instructions", so the two tabs are told apart by value.
		pae.addBothEvarAndProp("onBluetoothNavTab", "help");
		AnalyticsUtil.adobeTrackAction("onBluetoothNavTab", pae);

		careGeneralPhone = (CustomFontTextView) view.findViewById(R.id.uconnect_pairing_help_care_general_resources_phone);

		// Each lookup is null-checked, so the layout may leave out any of these views without a
		// crash.
		if (careGeneralPhone != null)
		{
			// BrandUtil maps the brand to a color resource id, and ContextCompat resolves that id
			// to the color int for the current activity.
			careGeneralPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));

			careGeneralPhone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					launchCallIntent();
				}
			});
		}

		quickPairingContainer = (RelativeLayout) view.findViewById(R.id.uconnect_pairing_help_quick_pairing_container);

		if (quickPairingContainer != null)
		{
			quickPairingContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// launch quick pairing screen
					Intent intent = new Intent(getActivity(), BluetoothPairingQuickPairingActivity.class);
					startActivity(intent);
				}
			});
		}

		ImageView quickPairingArrow = (ImageView) view.findViewById(R.id.uconnect_pairing_help_quick_pairing_arrow);
		if (quickPairingArrow != null)
		{
			// The arrow drawable is chosen per brand in the same way as the text color.
			quickPairingArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
		}

		pairingPerformanceContainer = (RelativeLayout) view.findViewById(R.id.uconnect_pairing_help_pairing_performance_container);

		if (pairingPerformanceContainer != null)
		{
			pairingPerformanceContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Launch performance screen
					Intent intent = new Intent(getActivity(), BluetoothPairingPerformanceActivity.class);
					startActivity(intent);
				}
			});
		}

		ImageView pairingPerformanceArrow = (ImageView) view.findViewById(R.id.uconnect_pairing_help_pairing_performance_arrow);
		if (pairingPerformanceArrow != null)
		{
			pairingPerformanceArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
		}
	}

	/** {@inheritDoc}. */
	@Override
	protected void onFragmentTransactionStart(Animation animation, boolean isEnter)
	{
		View view = getView();
		if (view != null)
		{
			// The view is hidden at the start of the transition; onFragmentTransactionEnd restores
			// it.
			view.setAlpha(0f);
		}
	}

	/** {@inheritDoc}. */
	@Override
	protected void onFragmentTransactionEnd(Animation animation, boolean isEnter)
	{
		View view = getView();
		if (view != null)
		{
			view.setAlpha(1f);
		}
	}

	/**
	 * Launch call intent.
	 */
	protected void launchCallIntent()
	{
		// The dialled number comes from a string resource, so it can differ per locale or build.
		String number = getString(R.string.Uconnect_Pair_Help_UconnectCareResources_Phone);

		// The number is substituted into the not-supported message with Locale.US, so its
		// formatting does not depend on the device locale.
		String notSupportedMsg = String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), number);

		// The helper receives the number, the host activity and the prepared message; the trailing
		// null is passed through as given.
		Util.makePhoneCallIntent(number, getActivity(), notSupportedMsg, null);
	}

}
