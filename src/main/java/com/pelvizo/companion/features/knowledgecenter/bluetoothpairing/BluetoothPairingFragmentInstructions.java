/*
 * Shows the instructions tab: from the quick-guide sections held by the hosting
 * BluetoothPairingInstructionsActivity it builds a header per section, followed by either the
 * section's error text or numbered guides with numbered steps, and then appends a share button.
 * Sharing runs BuildBluetoothPairingEmailTask over the activity's instructions and features, shows
 * the branded progress view while the task runs, and sends the result through
 * ACTION_SEND_MULTIPLE. An error dialog appears if the device lacks send capacity or the task
 * fails. The host must be BluetoothPairingInstructionsActivity, because setup and the share
 * listener cast getActivity() to it. Vehicle change events re-read the brand and re-brand only the
 * progress view.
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
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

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
import com.pelvizo.companion.views.SectionHeader;

import java.util.Locale;

public class BluetoothPairingFragmentInstructions extends PelvizoFragment
{
	/** The progress view. */
	private FullPageBrandedProgress progress;

	/** The pelvizoApp. */
	PelvizoApp pelvizoApp;

	/** The filtered brand. */
	protected int filteredBrand;

	private View rootview;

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
		rootview = inflater.inflate(R.layout.fragment_bt_pair_instructions, container, false);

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

		// The progress view is looked up on the activity, not on this fragment's view, so it may
		// be null; every use of it is null-checked.
		progress = (FullPageBrandedProgress) getActivity().findViewById(R.id.bt_pair_instructions_progress);

		PropsAndEvars pae = new PropsAndEvars();
		pae.addBothEvarAndProp("onBluetoothNavTab", "instructions");
		AnalyticsUtil.adobeTrackAction("onBluetoothNavTab", pae);

		setBrandColors();
		setup();
	}

	/** {@inheritDoc}. */
	@Override
	protected void onFragmentTransactionStart(Animation animation, boolean isEnter)
	{
		View view = getView();
		if (view != null)
		{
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

	@Override
	protected void onReceiveCurrentVehicleChangeEvent()
	{
		// Only the progress view is re-branded here. The built instruction list and share button
		// keep their looks.
		setBrandColors();
	}

	/**
	 * Setup.
	 */
	private void setup()
	{
		// First build instructions
		NextGenQuickGuideSection[] instructions = ((BluetoothPairingInstructionsActivity) getActivity()).getInstructions();
		LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.bt_pair_instructions_container);
		// If the container or the instructions are missing, the list is skipped entirely, but the
		// share button below is still added.
		if (container != null && instructions != null)
		{
			// Setup layout params
			LayoutParams sectionLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so these spacings do not scale with screen density.
			sectionLp.setMargins(0, 0, 0, 25);
			LayoutParams platformLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			platformLp.setMargins(0, 30, 0, 40);

			// Build list of sections
			for (NextGenQuickGuideSection section : instructions)
			{
				SectionHeader sectionHeaderView = new SectionHeader(getActivity());
				sectionHeaderView.setText(section.getName());
				sectionHeaderView.setLayoutParams(sectionLp);
				container.addView(sectionHeaderView);

				// either build guides or an error
				if (section.getGuides() == null || section.getGuides().isEmpty())
				{
					// ContextThemeWrapper applies the Body_1 text style at construction; the
					// defStyleAttr of 0 means no extra theme attribute is consulted.
					CustomFontTextView errorText = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Body_1), null, 0);
					errorText.setText(section.getError());
					container.addView(errorText);
				}

				// build the steps for each guide of the section
				else
				{
					for (int j = 0; j < section.getGuides().size(); j++)
					{
						NextGenQuickGuideSection.NextGenQuickGuide guide = section.getGuides().get(j);

						CustomFontTextView platform = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Heading_6), null, 0);
						// Only a type of "system" (any case) gets the system header; every other
						// type, including null, gets the phone header. Guide headers are numbered
						// from 1 with j + 1, so the third guide reads as number 3.
						if ("system".equalsIgnoreCase(guide.getType()))
						{
							platform.setText(String.format(Locale.US, getString(R.string.Uconnect_Pair_Instructions_System_Header), j + 1));
						}
						else
						{
							platform.setText(String.format(Locale.US, getString(R.string.Uconnect_Pair_Instructions_Phone_Header), j + 1));
						}
						platform.setLayoutParams(platformLp);
						container.addView(platform);

						// Step numbers restart for each guide: the first step of every guide is
						// labelled "1.", the second "2.", and so on.
						for (int k = 0; k < guide.getSteps().size(); k++)
						{
							NextGenQuickGuideSection.NextGenQuickGuideStep step = guide.getSteps().get(k);

	                        // The container is passed as parent only so that the root's layout
	                        // params are resolved. attachToRoot is false because the item is added
	                        // explicitly below.
	                        LinearLayout listItem = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
							CustomFontTextView item = (CustomFontTextView) listItem.findViewById(R.id.list_item_generic_mark_text);
							CustomFontTextView itemSub = (CustomFontTextView) listItem.findViewById(R.id.list_item_generic_content_text);

							// The number label is made visible explicitly, whatever visibility the
							// inflated layout gives it.
							item.setVisibility(View.VISIBLE);
							item.setText(String.format(Locale.US, "%d.", k + 1));
							itemSub.setText(step.getText());
							container.addView(listItem);
						}
					}
				}
			}

			// add error text if no instructions available
			if (instructions.length == 0)
			{
				CustomFontTextView errorText = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Heading_3), null, 0);
				errorText.setText(getString(R.string.Uconnect_Pair_NoResults_Error));
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 45, 0, 0);
				errorText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				errorText.setLayoutParams(lp);
				container.addView(errorText);
			}

			// The container is made visible only after all of its children have been added.
			container.setVisibility(View.VISIBLE);
		}

		// Now build a layout for the "share" button
		LinearLayout buttonLayout = (LinearLayout) getActivity().findViewById(R.id.bt_pair_instructions_layout);
		if (buttonLayout != null)
		{
			LinearLayout wrapper = new LinearLayout(getActivity());
			wrapper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			wrapper.setPadding(0, 60, 0, 10);
			wrapper.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			CallToActionButton share = new CallToActionButton(getActivity());
			share.setButtonText(getString(R.string.Uconnect_Pair_Instructions_Share_Button));
			share.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_android_share));
			// shareListener is a field initializer, so it already exists when setup runs from
			// onViewCreated.
			share.setOnClickListener(shareListener);

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(16, 0, 16, 0);
			share.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			share.setLayoutParams(params);
			wrapper.addView(share);
			buttonLayout.addView(wrapper);
		}
	}

	/** The share listener. */
	private View.OnClickListener shareListener = new View.OnClickListener()
	{
        @Override
        public void onClick(View view)
        {
	        // The activity is captured at click time so the share and the failure dialog still
	        // have it if the fragment is detached before the task finishes.
	        final Activity activity = getActivity();
	        // Without send capacity, the task is never started and the same error dialog as a task
	        // failure is shown at once.
	        boolean hasSendCapacity = DeviceFeatureUtil.hasSendCapacity(getActivity());
	        if (hasSendCapacity)
	        {
		        // Both arrays are read from the host activity at click time, so the shared content
		        // matches what the activity holds when the button is pressed.
		        NextGenQuickGuideSection[] sections = ((BluetoothPairingInstructionsActivity) getActivity()).getInstructions();
		        NextGenFeatureSection[] features = ((BluetoothPairingInstructionsActivity) getActivity()).getFeatures();
		        new BuildBluetoothPairingEmailTask(getActivity(), sections, features, new PelvizoAsyncCallback<String, Exception>()
		        {
			        @Override
			        public void start()
			        {
				        // The progress view is shown when the task starts and hidden in complete.
				        if (progress != null)
				        {
					        progress.show();
				        }
					}

			        @Override
			        public void success(String result)
			        {
				        // The type is text/html, but the text extra holds
				        // Html.fromHtml(result).toString(), which drops the markup and leaves
				        // plain text. The subject is a fixed English string, not a resource.
				        Intent share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				        share.setType("text/html");
				        share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Your bluetooth pairing instructions");
				        share.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(result).toString());
				        // The activity captured at click time is used here instead of
				        // getActivity(), which can return null once the fragment is detached.
				        activity.startActivity(share);
			        }

			        // A failed build shows the same error dialog as a device without send
			        // capacity.
			        @Override
			        public void failure(Exception exception)
			        {
		                // show an error dialog
		                AlertDialogUtil.showDefaultDialog(
		                		activity,
		                		R.string.dashboard_bluetooth_toolbar_title,
		                		R.string.App_Error_CantSendEmail_Body,
		                		R.string.App_Button_Ok,
		                		0,
		                		new DialogInterface.OnClickListener()
		                		{
			                		@Override
			                		public void onClick(DialogInterface dialog, int which)
			                		{
			                			// The OK button only dismisses the dialog; the share is
			                			// not retried.
			                			dialog.dismiss();
	                                }
		                		},
		                		null
		                );
			        }

			        @Override
			        public void complete()
			        {
				        // The null check mirrors start, because the progress view may not exist in
				        // the activity's layout.
				        if (progress != null)
				        {
					        progress.hide();
				        }
			        }
		        }).execute();
	        }
	        else
	        {
                // show an error dialog
                AlertDialogUtil.showDefaultDialog(
                		activity,
                		R.string.dashboard_bluetooth_toolbar_title,
                		R.string.App_Error_CantSendEmail_Body,
                		R.string.App_Button_Ok,
                		0,
                		new DialogInterface.OnClickListener()
                		{
	                		@Override
	                		public void onClick(DialogInterface dialog, int which)
	                		{
	                			dialog.dismiss();
                            }
                		},
                		null
                );
	        }
        }
    };

	/**
	 * Set the brand colors.
	 */
	private void setBrandColors()
	{
		// set the brand
		filteredBrand = pelvizoApp.getCurrentBrand();

		// if the progress isn't null
		if (progress != null)
		{
			// then set its brand
			progress.setBrand(filteredBrand);
		}
	}

}
