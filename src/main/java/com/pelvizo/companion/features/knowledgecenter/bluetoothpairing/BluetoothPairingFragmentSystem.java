/*
 * Shows one step of Bluetooth pairing: a list of systems for the brand, year and model in the
 * fragment arguments, fetched with NextGenClient, where one row can be chosen in a radio-button
 * style. onCreate reads the arguments and onCreateView starts the systems request. Both the
 * request's complete() and onViewCreated can reach setup(), which builds rows from the stored
 * response. onViewCreated shows the progress view instead of calling setup() while the request is
 * still running. onStop cancels requests and flags a running one so onStart issues it again. The
 * next button hands the chosen values to the Callback taken from the activity's tab at index 1.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenSystem;
import com.obdaren.nextgenclient.data.NextGenSystemsResponse;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class BluetoothPairingFragmentSystem extends MainActivityFragment
{
	private PelvizoApp pelvizoApp;
	/**
	 * Brand id from PelvizoApp; setBrandColors reads it again so a vehicle change recolors the
	 * screen, and setup() and the row listeners use it for the radio tint.
	 */
	private int filteredBrand;
	private Callback callback;
	private FullPageBrandedProgress progress;

	private View rootview;

	/**
	 * Latest non-null successful response; failure() clears it, so setup() then builds no rows and
	 * only hides the progress view.
	 */
	private NextGenSystemsResponse systems;
	/**
	 * Set in start() and cleared in complete(). onViewCreated uses it to choose between showing
	 * progress and calling setup() directly, and onStop uses it to decide whether the request must
	 * be reissued.
	 */
	private boolean nextGenCallInProgress = false;
	/**
	 * The radio indicator that is currently visible, kept so a new tap can hide it and a brand
	 * change can retint it.
	 */
	private ImageView currentlySelectedSystemImageRadio = null;
	/**
	 * Set in onStop only when a request was running when it was cancelled, and consumed in
	 * onStart.
	 */
	private boolean systemsRequestCancelled = false;

	private String selectedBrand;
	private String selectedModel;
	private String selectedYear;
	private String selectedSystemName;
	/**
	 * Sales code of the chosen row; null or empty means nothing is chosen, and the next listener
	 * refuses to continue in that case.
	 */
	private String selectedSalesCode;


	private View.OnClickListener nextListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Ensure the user has specified a radio button
			final LinearLayout errorContainer = getActivity().findViewById(R.id.bt_pair_select_system_error_container);
			final ScrollView scrollView = getActivity().findViewById(R.id.bt_pair_select_system_scrollview);
			// The check only runs when the error container is found; without it the listener
			// proceeds even with no sales code.
			if (((errorContainer != null) && (selectedSalesCode == null || selectedSalesCode.length() == 0)))
			{
				errorContainer.setVisibility(View.VISIBLE);

				// Put the cursor at the bottom of the screen
				if (scrollView != null)
				{
					// Posting defers the scroll until after the error container's new visibility
					// has been laid out, so the scroll reaches the new bottom.
					scrollView.post(new Runnable() {
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}

				return;
			}

			if (errorContainer != null)
			{
				errorContainer.setVisibility(View.GONE);
			}

			// Stays -1 when parsing fails. For example, selectedYear is null when there were no
			// arguments, so parseInt throws and -1 is passed on, while "2019" becomes 2019.
			int nYear = -1;
			try
			{
				nYear = Integer.parseInt(selectedYear);
			}
			catch (NumberFormatException ex)
			{
			}

			PropsAndEvars propsAndEvars = new PropsAndEvars();
			propsAndEvars.addBothEvarAndProp("btPairSystem", selectedSystemName);
			AnalyticsUtil.adobeTrackAction("btPairSystem", propsAndEvars);

			// Reads the RSE system id from the stored response, so systems is expected to hold a
			// response by the time the button is tapped.
			callback.onSelectPhoneClicked(selectedBrand, nYear, selectedModel, selectedSalesCode, selectedSystemName, systems.getRseSystemId());
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		pelvizoApp = PelvizoApp.getInstance();
		filteredBrand = pelvizoApp.getCurrentBrand();

		Bundle args = getArguments();
		if (args != null)
		{
			selectedBrand = args.getString("key_arg_bt_pair_brand");
			// getInt returns 0 when the key is absent, so selectedYear would be "0"; Locale.US
			// keeps the digits ASCII for the request.
			int year = args.getInt("key_arg_bt_pair_year");
			selectedYear = String.format(Locale.US, "%d", year);
			selectedModel = args.getString("key_arg_bt_pair_model");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Starting the request before inflating means it may still be running when onViewCreated
		// checks nextGenCallInProgress.
		requestSystems();

		rootview = inflater.inflate(R.layout.fragment_bt_pair_system, container, false);
		return rootview;
	}

	private void requestSystems()
	{
		NextGenClient.getSystems(
				pelvizoApp.getNextGenEnvironment(),
				getActivity(),
				getLoggingTag(),
				selectedBrand,
				selectedYear,
				selectedModel,
				new NextGenAsyncCallback<NextGenSystemsResponse, Exception>()
				{
					public void start()
					{
						nextGenCallInProgress = true;
					}

					public void success(NextGenSystemsResponse response)
					{
						// A null response leaves any earlier systems value in place.
						if (null != response)
						{
							systems = response;
						}
					}

					public void failure(Exception ex)
					{
						systems = null;
						// Clearing the sales code means no row is restored as selected, and the
						// next button stays blocked until a row is tapped.
						selectedSalesCode = null;
					}

					// Builds the list from whatever systems holds at this point, which is the new
					// response, an earlier one, or null.
					public void complete()
					{
						nextGenCallInProgress = false;
						setup();
					}
				});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The tab at index 1 must implement Callback, or this cast throws ClassCastException.
		callback = (Callback)activity.getTabs().get(1);

		pelvizoFragmentCallback.setToolbarTitle(
				getString(R.string.dashboard_bluetooth_toolbar_title),
				getString(R.string.dashboard_bluetooth_toolbar_title_heading),
				true);
		pelvizoFragmentCallback.showToolbarBackButton(
				true,
				getString(R.string.back),
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						activity.goBack();
					}
				});

		// Assigned before setBrandColors runs below, because setBrandColors calls
		// progress.setBrand without a null check.
		progress = getActivity().findViewById(R.id.bt_pair_select_system_progress);

		AnalyticsUtil.adobeTrackAction("btStep", "btStep", "default", null);

		PropsAndEvars propsAndEvars = new PropsAndEvars();
		propsAndEvars.addBothEvarAndProp("btPairStep", " Step 2");
		AnalyticsUtil.adobeTrackAction("btPairStep", propsAndEvars);

		// Hide the left header icons text and show the checkmark
		CustomFontTextView textView = view.findViewById(R.id.pairing_header_icon_left_text);
		if (textView != null)
		{
			textView.setVisibility(View.GONE);
		}
		ImageView imageView = view.findViewById(R.id.pairing_header_icon_left_check);
		if (imageView != null)
		{
			imageView.setVisibility(View.VISIBLE);
		}

		// Show the center header icon
		imageView = view.findViewById(R.id.pairing_header_icon_center);
		if (imageView != null)
		{
			imageView.setVisibility(View.VISIBLE);
		}

		CallToActionButton nextButton = view.findViewById(R.id.bt_pair_next_button);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(nextListener);
		}

		CustomFontTextView needHelpText = getActivity().findViewById(R.id.bt_pair_select_system_need_help);
		if (needHelpText != null)
		{
			needHelpText.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent(activity, BluetoothPairingHelpActivity.class);
							startActivity(intent);
						}
					});
		}

		setBrandColors();

		// If the request already finished before the view existed, complete() has already run, so
		// setup() is called here to build the rows.
		if (nextGenCallInProgress)
		{
			progress.show();
		}
		else
		{
			setup();
		}
	}


	//region Fragment Transition

	@Override
	protected void onFragmentTransactionStart(Animation animation, boolean enterAnimation)
	{
		View view = getView();
		if (view != null)
		{
			view.setAlpha(0f);
		}
	}

	@Override
	protected void onFragmentTransactionEnd(Animation animation, boolean enterAnimation)
	{
		View view = getView();
		if (view != null)
		{
			view.setAlpha(1f);
		}
	}

	//endregion


	//region MainActivityFragment

	@Override
	public void onStart()
	{
		super.onStart();

		// A request cancelled in onStop is issued again so setup() still runs.
		if (systemsRequestCancelled)
		{
			systemsRequestCancelled = false;
			requestSystems();
		}
	}

	@Override
	public void onStop()
	{
		// The flag is set before cancelling, because after cancellation complete() may never clear
		// nextGenCallInProgress.
		if (nextGenCallInProgress)
		{
			systemsRequestCancelled = true;
		}
		// Cancels all requests issued under this fragment's logging tag for the activity,
		// including the systems request.
		NextGenClient.cancelAllRequests(getActivity(), getLoggingTag());

		super.onStop();
	}

	@Override
	protected void onReceiveCurrentVehicleChangeEvent()
	{
		// Update the header and button colors
		setBrandColors();
	}

	//endregion


	//region Internals

	private void setBrandColors()
	{
		// Reads the brand again instead of reusing the cached value, so a vehicle change event
		// recolors the screen for the new brand.
		filteredBrand = pelvizoApp.getCurrentBrand();
		progress.setBrand(filteredBrand);

		ImageView imageView = getActivity().findViewById(R.id.pairing_header_icon_center);
		if (imageView != null)
		{
			imageView.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
		}
		CustomFontTextView textView = getActivity().findViewById(R.id.pairing_header_icon_center_bottom_text);
		if (textView != null)
		{
			textView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
		}
		textView = getActivity().findViewById(R.id.pairing_header_icon_center_text);
		if (textView != null)
		{
			textView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(filteredBrand)));
		}
		// Only the selected row's indicator is retinted; hidden indicators get the tint when they
		// are selected.
		if (currentlySelectedSystemImageRadio != null)
		{
			currentlySelectedSystemImageRadio.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(filteredBrand)));
		}
		textView = getActivity().findViewById(R.id.bt_pair_select_system_need_help);
		if (textView != null)
		{
			textView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
		}
	}

	private void setup()
	{
		// Setup the systems view
		LinearLayout layout = getActivity().findViewById(R.id.bt_pair_select_system_systems_container);
		// Requires a response with at least one system and the container to be present; otherwise
		// only the progress view is hidden.
		if (systems != null && systems.getSystems().length > 0 && layout != null)
		{
			for (final NextGenSystem system : systems.getSystems())
			{
				// Null entries are skipped, so the number of rows can be smaller than the array
				// length.
				if (system != null)
				{
					View listItem = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_bt_pairing_system, layout, false);
					if (listItem != null)
					{
						// Name
						CustomFontTextView systemText = listItem.findViewById(R.id.list_item_bt_pairing_system_name);
						if (systemText != null && system.getDisplayName() != null)
						{
							systemText.setText(system.getDisplayName());
						}

						// Description
						systemText = listItem.findViewById(R.id.list_item_bt_pairing_system_description);
						if (systemText != null && system.getDescription() != null)
						{
							systemText.setText(system.getDescription());
						}

						// Image
						ImageView systemImage = listItem.findViewById(R.id.list_item_bt_pairing_system_image);
						// Glide loads the image URL into the row; if there is no URL or no image
						// view, the "not available" text is shown instead.
						if (systemImage != null && system.getImage() != null)
						{
							systemImage.setVisibility(View.VISIBLE);
							Glide.with(getActivity()).load(Uri.parse(system.getImage())).fitCenter().into(systemImage);
						}
						else
						{
							CustomFontTextView noImage = listItem.findViewById(R.id.list_item_bt_pairing_system_image_not_available);
							if (noImage != null)
							{
								noImage.setVisibility(View.VISIBLE);
							}
						}

						// Restores the earlier selection when the list is rebuilt, matching sales
						// codes without regard to case, and records that indicator as the current
						// one.
						if (selectedSalesCode != null && selectedSalesCode.equalsIgnoreCase(system.getSalesCode()))
						{
							ImageView radioButton = listItem.findViewById(R.id.list_item_bt_pairing_system_radio_button_inside);
							if (radioButton != null)
							{
								radioButton.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(filteredBrand)));
								radioButton.setVisibility(View.VISIBLE);
								currentlySelectedSystemImageRadio = radioButton;
							}
						}

						listItem.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// Unselect the currently selected radio button
								if (currentlySelectedSystemImageRadio != null)
								{
									currentlySelectedSystemImageRadio.setVisibility(View.GONE);
								}

								// Set the sales code
								selectedSalesCode = system.getSalesCode();
								selectedSystemName = system.getDisplayName();

								// Select this radio button
								ImageView radioButton = view.findViewById(R.id.list_item_bt_pairing_system_radio_button_inside);
								if (radioButton != null)
								{
									radioButton.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(filteredBrand)));
									radioButton.setVisibility(View.VISIBLE);
									currentlySelectedSystemImageRadio = radioButton;
								}
							}
						});

						// Add the item to the view
						layout.addView(listItem);
					}
				}
			}

			// If there's only one system, auto-select it and set the global sales code to that
			if (systems.getSystems().length == 1)
			{
				// performClick runs the row listener above, so the name and the radio indicator
				// are set exactly as a user tap would set them.
				layout.getChildAt(0).performClick();
			}

			layout = getActivity().findViewById(R.id.bt_pair_select_system_container);
			if (layout != null )
			{
				layout.setVisibility(View.VISIBLE);
			}
		}

		// hide the progress bar
		if (progress != null)
		{
			progress.hide();
		}
	}

	//endregion


	public interface Callback
	{
		/**
		 * Receives the chosen brand, the parsed year (-1 if parsing failed), the model, the sales
		 * code, the system name and the RSE system id from the response.
		 */
		public void onSelectPhoneClicked(
				final String brand, final int year, final String model, final String salesCode, final String systemName, final String rseId);
	}
}
