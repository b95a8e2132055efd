/*
 * Shows a ready-made list of recommended maintenance chart entries, each drawn either as a section
 * header with its title or as a task row with its description. onCreate reads the chart list and
 * the toolbar title from the arguments. onViewCreated sets up the toolbar, the schedule button and
 * the adapter, and the adapter indexes the fragment's chart list directly. Leaving, on back or on
 * a vehicle change, goes through the Callback taken from the host activity's tabs. Guests who
 * press schedule pass through a guest modal whose result returns in onActivityResult.
 */
package com.pelvizo.companion.features.maintenance.recommended;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MaintenanceRecommendedFragmentViewItemNew extends MainActivityFragment {

    /**
     * Key for the ArrayList of chart entries. If the key is absent, onCreate asks the host to go
     * back instead of reading anything.
     */
    public static final String ARG_MAINTENANCE_RECOMMENDED_CHART_LIST = "arg_maintenance_chart_list_item";
    /**
     * Key for the toolbar title. It is read with getString, which returns null when the key is
     * absent.
     */
    public static final String ARG_TITLE = "arg_maintenance_chart_title";

    /**
     * Request code that onActivityResult matches to recognise the guest modal's result.
     */
    private static final int OSS_CONTINUE_AS_GUEST = 22020;

    ArrayList<MSXIMaintenanceRecommendedChart> mMaintenanceRecommendedCharts;
    String mTitle;
    PelvizoMaintRecommendedItem recommendedItem;
    boolean chartOnly;
    RecyclerView list;
    ScheduleItemAdapter adapter;
    Callback callback;
    LayoutInflater inflater;
    CallToActionButton scheduleButton;

    public interface Callback {
        void scheduleViewItemOnBack(boolean automatic);
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // A vehicle change makes the shown chart stale, so the host is asked to leave, flagged as
        // automatic.
        callback.scheduleViewItemOnBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the chart list there is nothing to show, so the host is asked to go back.
        if (getArguments() == null || !getArguments().containsKey(ARG_MAINTENANCE_RECOMMENDED_CHART_LIST)) {
            log("Missing arguments with history item");
            callback.scheduleViewItemOnBack(false);
        } else {
            mMaintenanceRecommendedCharts = getArguments().getParcelableArrayList(ARG_MAINTENANCE_RECOMMENDED_CHART_LIST);
            mTitle = getArguments().getString(ARG_TITLE);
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
        // When the current brand equals 2, the schedule button is hidden and gets no listener.
        // Otherwise signed-in users go to dealer selection and guests see the guest modal.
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

        // The argument title serves as the visible title and, with the heading string appended, as
        // the second title argument.
        pelvizoFragmentCallback.setToolbarTitle(mTitle, mTitle + getString(R.string.heading), true);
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

        // The fragment keeps the adapter across view recreation and reattaches it to the new list.
        if (adapter == null) {
            adapter = new ScheduleItemAdapter();
        }

        list.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with the sign-out value returns the user to landing. RESULT_CANCELED with the
        // continue-as-guest value opens dealer selection after a short delay.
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
     * Maps positions one-to-one onto mMaintenanceRecommendedCharts with no intro row, so the item
     * count equals the list size. For entries [A with a title, B and C without], A is a header and
     * B and C are task rows.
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
            // Each view type inflates its own layout. The default type 0 falls to the final branch
            // and gets the ordinary task row.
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
                v = inflater.inflate(R.layout.list_item_schedule, parent, false);
            }

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Header rows show the chart's title. Other rows show its description with the
            // footnote always hidden, since this adapter reads no footnote from chart entries.
            if (viewType == HEADER_ITEM) {
                holder.headerText.setText(mMaintenanceRecommendedCharts.get(position).getTitle());
            } else {
                holder.taskText.setText(mMaintenanceRecommendedCharts.get(position).getDescription());
                holder.footnote.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mMaintenanceRecommendedCharts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A non-null title, even an empty one, makes the row a header. Every other row falls
            // back to the base adapter's type, 0.
            if(mMaintenanceRecommendedCharts.get(position).getTitle() !=null){
                return HEADER_ITEM;
            }

            return super.getItemViewType(position);
        }
    }
}
