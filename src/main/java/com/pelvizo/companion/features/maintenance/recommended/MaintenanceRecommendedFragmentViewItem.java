/*
 * Shows one recommended maintenance item as a vertical list: an intro row, then the item's main
 * tasks, then its ancillary tasks, with some rows drawn as section headers. onCreate reads the
 * item and the chart-only flag from the fragment arguments. onViewCreated wires the toolbar, the
 * schedule button and the adapter, and the adapter reads recommendedItem and chartOnly straight
 * from the enclosing fragment. Leaving, by the back button or on a vehicle change, is handed to
 * the Callback taken from the host activity's tabs. A guest who presses schedule goes through a
 * guest modal, and its result comes back through onActivityResult.
 */
package com.pelvizo.companion.features.maintenance.recommended;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.tweddleclient.data.TweddleMaintSchedule;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class MaintenanceRecommendedFragmentViewItem extends MainActivityFragment {

	public static final String ARG_SCHEDULE_ITEM = "arg_maintenance_schedule_view_item_schedule_item";
	public static final String ARG_CHART_ONLY = "arg_maintenance_schedule_view_item_chart_only";

	/**
	 * Request code that onActivityResult matches to recognise the guest modal's result.
	 */
	private static final int OSS_CONTINUE_AS_GUEST = 22020;

	PelvizoMaintRecommendedItem recommendedItem;
	/**
	 * Set from ARG_CHART_ONLY. When true, the schedule call-to-action wrapper is hidden and the
	 * intro row is an empty view, so only the task chart shows.
	 */
	boolean chartOnly;
	RecyclerView list;
	ScheduleItemAdapter adapter;
	Callback callback;
	LayoutInflater inflater;
	CallToActionButton scheduleButton;

	/**
	 * The host's maintenance tab implements this. scheduleViewItemOnBack gets true when a vehicle
	 * change triggers the return and false when the user presses back.
	 */
	public interface Callback {
		void scheduleViewItemOnBack(boolean automatic);
		void onClickScheduleServiceFromRecommendedViewItem();
	}

	@Override
	protected void onReceiveCurrentVehicleChangeEvent() {
		// A vehicle change makes this item stale, so the host is asked to leave it, flagged as
		// automatic.
		callback.scheduleViewItemOnBack(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a schedule item there is nothing to list, so the host is asked to go back
		// instead.
		if (getArguments() == null || !getArguments().containsKey(ARG_SCHEDULE_ITEM)) {
			log("Missing arguments with history item");
			callback.scheduleViewItemOnBack(false);
		} else {
			recommendedItem = getArguments().getParcelable(ARG_SCHEDULE_ITEM);
			// getBoolean returns false when ARG_CHART_ONLY is absent, so the full view with the
			// call-to-action is the default.
			chartOnly = getArguments().getBoolean(ARG_CHART_ONLY);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_maint_schedule_view_item, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// the maintenance tab hosts this fragment's callback
		callback = (Callback) activity.getTabs().get(2);

		inflater = LayoutInflater.from(getActivity());
		scheduleButton = (CallToActionButton)view.findViewById(R.id.main_schedule_schedule_button);
		// When the current brand equals 2, the button is hidden and gets no listener. Otherwise
		// signed-in users go straight to dealer selection and guests see the guest modal first.
		if (PelvizoApp.getInstance().getCurrentBrand() == 2) {
			scheduleButton.setVisibility(View.GONE);
		}
		else {
			scheduleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!PelvizoApp.getInstance().getCurrentUser().isGuestUser()) {
						NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
					} else {
						final Intent intent = new Intent(getContext(), OSSActivityModalGuest.class);
						startActivityForResult(intent, OSS_CONTINUE_AS_GUEST);
					}
				}
			});
		}

		RelativeLayout schedule_cta_wrapper = view.findViewById(R.id.schedule_cta_wrapper);
		schedule_cta_wrapper.setVisibility(chartOnly ? View.GONE : View.VISIBLE);

		// The item title serves as the visible title and, with the heading string appended, as the
		// second title argument.
		pelvizoFragmentCallback.setToolbarTitle(recommendedItem.getItemTitle(), recommendedItem.getItemTitle() + getString(R.string.heading), true);
		pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.scheduleViewItemOnBack(false);
			}
		});

		list = (RecyclerView)view.findViewById(R.id.fragment_maint_schedule_view_item_list);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
		list.setLayoutManager(linearLayoutManager);

		if (adapter == null) {
			adapter = new ScheduleItemAdapter();
		}

		list.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK with the sign-out value sends the user to the landing screen. RESULT_CANCELED
		// with the continue-as-guest value opens dealer selection anyway.
		if (requestCode == OSS_CONTINUE_AS_GUEST) {
			if (resultCode == Activity.RESULT_OK) {
				//if RESULT_OK, then sign out to landing
				if (data.getStringExtra(OSSActivityModalGuest.GUEST_RESULT_KEY).equals(OSSActivityModalGuest.SIGN_OUT_RESULT)) {
					NavigationUtil.signOutToLanding(activity);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				//check if result was to continue as guest, and if so do the OSS
				if (data != null && data.getStringExtra(OSSActivityModalGuest.GUEST_RESULT_KEY).equals(OSSActivityModalGuest.CONTINUE_AS_GUEST_RESULT)) {
					// Defers dealer selection by 50 ms through a Handler instead of navigating
					// inside the result callback.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
						}
					}, 50);
				}
			}

		}
	}

	/**
	 * Flattens the item into positions: 0 is the intro, 1 to n are main tasks at index position-1,
	 * and the rest are ancillary tasks. With 3 main and 2 ancillary tasks the count is 6, position
	 * 4 is ancillary task 0 shown as a header, and position 5 is ancillary task 1.
	 */
	private class ScheduleItemAdapter extends RecyclerView.Adapter<ScheduleItemAdapter.ViewHolder> {
		public static final int INTRO_ITEM = 1;
		public static final int HEADER_ITEM = 2;
		public static final int WARNING_ITEM = 4;

		class ViewHolder extends RecyclerView.ViewHolder {
			CustomFontTextView headerText;
			CustomFontTextView taskText;
			CustomFontTextView footnote;

			ViewHolder(View itemView) {
				super(itemView);
				headerText = (CustomFontTextView)itemView.findViewById(R.id.list_item_schedule_type_header_text);
				taskText = (CustomFontTextView)itemView.findViewById(R.id.list_item_schedule_type_task_text);
				footnote = (CustomFontTextView)itemView.findViewById(R.id.list_item_schedule_type_task_footnote);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// In chart-only mode a plain empty View is the intro row. Its holder's text fields
			// stay null, and binding skips intro rows.
			View v = new View(getContext());
			if (viewType == INTRO_ITEM) {
				if (!chartOnly) {
					v = inflater.inflate(R.layout.list_item_schedule_type_intro, parent, false);
				}
			} else if (viewType == HEADER_ITEM) {
				v = inflater.inflate(R.layout.list_item_schedule_type_header, parent, false);
			} else if (viewType == WARNING_ITEM) {
				v = inflater.inflate(R.layout.list_item_schedule_warning, parent, false);
			} else {
				// View type 0, the base adapter's default, gets the ordinary task row with text
				// and footnote.
				v = inflater.inflate(R.layout.list_item_schedule, parent, false);
			}

			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			int viewType = getItemViewType(position);

			// Intro rows carry no data, and binding is skipped while the fragment is detached.
			if (viewType == INTRO_ITEM || !isAdded())
				return;

			// Positions below mainTaskCount belong to getItemTasks. With 3 main tasks
			// mainTaskCount is 4, so position 4 maps to ancillary index 0.
			int mainTaskCount = recommendedItem.getItemTasks().size() + 1; // + 1 for the intro line
			TweddleMaintSchedule.MaintenanceTask task;
			if (position < mainTaskCount) {
				task = recommendedItem.getItemTasks().get(position - 1);
			} else {
				task = recommendedItem.getItemAncillaryTasks().get(position - mainTaskCount);
			}
			if (viewType == HEADER_ITEM) {
				holder.headerText.setText(task.getDescription());
				// In chart-only mode the intro row is empty, so a header right after it loses its
				// left, top and right margins and keeps only its bottom margin.
				if (position - 1 >= 0) {
					if (getItemViewType(position - 1) == INTRO_ITEM) {
						if (chartOnly) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.headerText.getLayoutParams();
							params.setMargins(0, 0, 0, params.bottomMargin);
						}
					}
				}
			} else {
				holder.taskText.setText(task.getDescription());
				// An empty or null footnote is hidden, and a present one is made visible again, so
				// recycled rows don't keep another task's state.
				if (TextUtils.isEmpty(task.getFootnote())) {
					holder.footnote.setVisibility(View.GONE);
				} else {
					holder.footnote.setVisibility(View.VISIBLE);
					holder.footnote.setText(task.getFootnote());
				}
			}
		}

		@Override
		public int getItemCount() {
			// A null ancillary list counts as zero rows.
			return recommendedItem.getItemTasks().size() + (recommendedItem.getItemAncillaryTasks() == null ? 0 : recommendedItem.getItemAncillaryTasks().size()) + 1; // + 1 for the intro line
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return INTRO_ITEM;
			}

			int index = position - 1;
			if (index >= 0 && index < recommendedItem.getItemTasks().size()) {
				TweddleMaintSchedule.MaintenanceTask task = recommendedItem.getItemTasks().get(index);
				// A main task without boundary indices is a section header; one with them is an
				// ordinary task row.
				if (task.getBoundaryIndices() == null) {
					return HEADER_ITEM;
				}
			}
			if (recommendedItem.getItemAncillaryTasks() != null) {
				int first = recommendedItem.getItemTasks().size() + 1;
				// The first ancillary row always heads the ancillary section as a header.
				if (position - first == 0) {
					return HEADER_ITEM;
				}
			}

			return super.getItemViewType(position);
		}
	}
}
