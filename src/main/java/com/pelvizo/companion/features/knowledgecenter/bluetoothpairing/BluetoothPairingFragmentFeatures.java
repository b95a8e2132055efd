/*
 * Fragment that lists which Bluetooth features a device supports, using feature sections held by
 * its host BluetoothPairingInstructionsActivity, and adds a button that shares the pairing
 * details. onViewCreated finds the progress view in the host layout, logs a navigation analytics
 * action, applies the brand, then calls setup to build the list and the button. Pressing the
 * button builds HTML from the host's instructions and features in a background task and opens a
 * send chooser. A current-vehicle change reapplies the brand to the progress view.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BuildBluetoothPairingEmailTask;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class BluetoothPairingFragmentFeatures extends PelvizoFragment {
	PelvizoApp pelvizoApp;
	protected int filteredBrand;
	private View rootview;
	private FullPageBrandedProgress progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pelvizoApp = PelvizoApp.getInstance();
		filteredBrand = pelvizoApp.getCurrentBrand();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootview = inflater.inflate(R.layout.fragment_bt_pair_features, container, false);
		return rootview;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Looked up in the host activity's layout rather than the fragment's own view, so it can
		// be null, and every use checks for that.
		progress = (FullPageBrandedProgress) getActivity().findViewById(R.id.bt_pair_features_progress);

		// Track nav
		PropsAndEvars propsAndEvars = new PropsAndEvars();
		propsAndEvars.addBothEvarAndProp("onBluetoothNavTab", "features");
		AnalyticsUtil.adobeTrackAction("onBluetoothNavTab", propsAndEvars);

		setBrandColors();

		setup();
	}
	@Override
	protected void onFragmentTransactionStart(Animation animation, boolean isAnimReverse) {
		View view = getView();
		if (view != null) {
			view.setAlpha(0);
		}
	}

	@Override
	protected void onFragmentTransactionEnd(Animation animation, boolean isAnimReverse) {
		View view = getView();
		if (view != null) {
			view.setAlpha(1);
		}
	}

	@Override
	protected void onReceiveCurrentVehicleChangeEvent() {
		setBrandColors();
	}

	private void setup(){
		// The host must be BluetoothPairingInstructionsActivity, or this cast fails. The sections
		// come from that activity, not from a request made here.
		NextGenFeatureSection[] bluetoothFeatures = ((BluetoothPairingInstructionsActivity) getActivity()).getFeatures();
		LinearLayout featureContainer = (LinearLayout) getActivity().findViewById(R.id.bt_pair_features_container);
		if(featureContainer != null && bluetoothFeatures != null){
			// A single params object is shared by every section title, so all titles get the same
			// margins.
			LinearLayout.LayoutParams sectionTitleLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			sectionTitleLayoutParam.setMargins(0, 30, 0, 40);
			for(NextGenFeatureSection bluetoothFeatureSection: bluetoothFeatures){
				CustomFontTextView sectionTitle = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Heading_6), null, 0);
				sectionTitle.setText(bluetoothFeatureSection.getSection());
				sectionTitle.setLayoutParams(sectionTitleLayoutParam);
				featureContainer.addView(sectionTitle);
				for(NextGenFeatureSection.NextGenFeature feature: bluetoothFeatureSection.getFeatures()){
					LinearLayout featureListItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.list_item_generic_with_text, featureContainer, false);
					ImageView featureCheck = (ImageView) featureListItem.findViewById(R.id.list_item_generic_imageview);
					CustomFontTextView featureName = (CustomFontTextView) featureListItem.findViewById(R.id.list_item_generic_content_text);
					featureCheck.setVisibility(View.VISIBLE);
					featureName.setText(feature.getTopFeature());
					// Only a result of "yes", in any letter case, counts as included. "no", an
					// empty string or null all take the not-included branch.
					if("yes".equalsIgnoreCase(feature.getResult())){
						featureCheck.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_check_small));
					}else{
						featureCheck.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_not_included));
						featureName.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_4));
						// Not-included rows show the icon at 25% opacity with grey text, while
						// included rows keep the check at full opacity and the default text color.
						featureCheck.setAlpha(0.25f);
					}
					featureContainer.addView(featureListItem);
				}
			}
			// An empty array produces no section titles, so a centered no-results message is shown
			// instead. A null array skips this whole block, and the container is not made visible.
			if(bluetoothFeatures.length == 0){
				CustomFontTextView errorText = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Heading_3), null, 0);
				errorText.setText(getString(R.string.Uconnect_Pair_NoResults_Error));
				LinearLayout.LayoutParams errorTextParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				errorTextParams.setMargins(0,45,0,0);
				errorText.setGravity(Gravity.CENTER);
				errorText.setLayoutParams(errorTextParams);
				featureContainer.addView(errorText);
			}

			featureContainer.setVisibility(View.VISIBLE);
		}
		// The share button is built in code and appended to this layout, which sits apart from the
		// feature list.
		LinearLayout appContainer = (LinearLayout)getActivity().findViewById(R.id.bt_pair_features_layout);
		if(appContainer != null){
			LinearLayout shareButtonContainer = new LinearLayout(getActivity());
			shareButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			shareButtonContainer.setPadding(0,60,0,10);
			shareButtonContainer.setGravity(Gravity.CENTER);
			CallToActionButton shareButton = new CallToActionButton(getActivity());
			shareButton.setButtonText(getString(R.string.Uconnect_Pair_Instructions_Share_Button));
			shareButton.setButtonIcon(ContextCompat.getDrawable(getActivity(),R.drawable.icon_android_share));
			shareButton.setOnClickListener(shareListener);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.setMargins(16,0,16,0);
			shareButton.setGravity(Gravity.CENTER);
			shareButton.setLayoutParams(buttonParams);

			shareButtonContainer.addView(shareButton);
			appContainer.addView(shareButtonContainer);
		}
		// Hides the progress view once the list and the share button are in place.
		if(progress != null){
			progress.hide();
		}
	}


	private View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Captured before the background task starts, so the callbacks launch the chooser or
			// the dialog with this activity.
			final Activity activity = getActivity();
			// When this check returns false, no task runs and the can't-send dialog is shown at
			// once.
			if(DeviceFeatureUtil.hasSendCapacity(BluetoothPairingFragmentFeatures.this.getActivity())){
				NextGenQuickGuideSection[] instructionsData = ((BluetoothPairingInstructionsActivity) getActivity()).getInstructions();
				NextGenFeatureSection[] featuresData = ((BluetoothPairingInstructionsActivity) getActivity()).getFeatures();
				// The task receives the host's instructions and features and returns HTML. start
				// shows the progress view and complete hides it.
				BuildBluetoothPairingEmailTask buildEmailTask = new BuildBluetoothPairingEmailTask(BluetoothPairingFragmentFeatures.this.getActivity(), instructionsData, featuresData, new PelvizoAsyncCallback<String, Exception>() {
					@Override
					public void start() {
						if(progress != null){
							progress.show();
						}
					}
					@Override
					public void success(String builtHtml) {
						// Setting the type to text/html lets the user choose a sending app. The
						// HTML is turned into styled text by Html.fromHtml before it goes into
						// EXTRA_TEXT.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

						emailIntent.setType("text/html");

						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Your bluetooth pairing instructions");

						emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(builtHtml));

						activity.startActivity(emailIntent);
					}
					@Override
					public void failure(Exception e) {
						// A failed build shows the same dialog as a device that fails the send
						// check, and OK only dismisses it.
						AlertDialogUtil.showDefaultDialog(activity, R.string.dashboard_bluetooth_toolbar_title, R.string.App_Error_CantSendEmail_Body, R.string.App_Button_Ok,0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						},null);
					}
					@Override
					public void complete() {
						if(progress != null){
							progress.hide();
						}
					}
				});
				buildEmailTask.execute();
			}else{
				AlertDialogUtil.showDefaultDialog(activity, R.string.dashboard_bluetooth_toolbar_title, R.string.App_Error_CantSendEmail_Body, R.string.App_Button_Ok,0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				},null);
			}
		}
	};

	private void setBrandColors() {
		// Reads the brand again so a vehicle change picks up the new value. progress is
		// null-checked because the host layout may not contain it.
		filteredBrand = pelvizoApp.getCurrentBrand();

		if (progress != null) {
			progress.setBrand(filteredBrand);
		}
	}


}
