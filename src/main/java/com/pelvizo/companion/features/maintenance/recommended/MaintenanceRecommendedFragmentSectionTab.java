/*
 * Shows a vehicle's recommended maintenance schedule as a scrolling list, or an error panel when
 * no schedule can be shown. setPageState starts three independent async loads: the maintenance
 * charts by brand, model and year; the odometer reading, for owned vehicles only; and the chart
 * title the user picked last time. Each load sets its own acquired flag when it ends, and showList
 * fills the adapter only once all three flags are set and the chart load reported no error, so
 * whichever load finishes last draws the list. The inner adapter turns each chart into a list of
 * schedule items and lays out its rows as an optional mileage reminder, a chart selector row, the
 * items, and a current mileage row placed among the items by mileage boundary. onStop cancels
 * pending requests and onStart restarts the loads if any of them had not finished.
 */
package com.pelvizo.companion.features.maintenance.recommended;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddleMaintSchedule;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChart;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.data.MaintenanceChartSelection;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.viewmanagement.MaintenanceRecommendedListDecoration;
import com.pelvizo.companion.views.BrandedEditTextSelector;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MaintenanceRecommendedFragmentSectionTab extends PelvizoFragment {

    /**
     * Used as both the analytics action name and the variable key when a schedule item row is
     * tapped.
     */
    private static final String DYNAMIC_RECOMMENDATION_SELECT = "recommendationSelect";

    PelvizoApp pelvizoApp;

    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    /**
     * Passed as the environment argument to each TweddleClient request and set once in onCreate.
     */
    int environment;

    BrandedProgressGif progress;
    RecyclerView list;
    /**
     * Kept in a field rather than rebuilt with the view, so data loaded earlier can be reattached
     * when the view is recreated.
     */
    RecommendedAdapter adapter;

    View errorLayout;
    CustomFontTextView errorTextTitle;
    CustomFontTextView errorTextBody;
    CallToActionButton scheduleErrorButton;

    /**
     * Charts from the last successful load, sorted by raw title; showList hands them to the
     * adapter, which sorts its own copy again by cleaned title.
     */
    ArrayList<TweddleMaintenanceChart> maintenanceCharts;
    /**
     * Raw chart title returned by MaintenanceChartSelection.Fetch, or null when the fetch fails;
     * showList matches it against the adapter's displayed charts to choose the first chart shown.
     */
    String previouslySelectedChartTitle;

    /**
     * Odometer value from the server; 0 until a load succeeds, and the adapter reads 0 as no known
     * mileage.
     */
    int currentVehicleMileage;
    Date currentVehicleMileageUpdateDate;

    protected MainActivity activity;
    MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;

    /**
     * Set when the user closes the mileage reminder; nothing in this class clears it, so the
     * reminder stays hidden after reloads and vehicle changes for the life of this fragment
     * instance.
     */
    private boolean mileageReminderDismissed;

    boolean initialAutoScrollComplete;

    /**
     * Set by onStop when at least one of the three loads had not finished, so onStart knows to
     * call setPageState again; setPageState clears it.
     */
    boolean loadsCancelledOnStop;

    /**
     * The three Acquired flags mean a load has ended, whether it succeeded or not, and the
     * ErrorReceived flags record failure; showList needs all three Acquired flags and no chart
     * error before it fills the list.
     */
    boolean maintenanceChartsAcquired;
    boolean maintenanceChartsErrorReceived;
    boolean mileageAcquired;
    boolean mileageErrorReceived;
    boolean maintenanceChartSelectionAcquired;

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();

        // Clear any cached data
        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        mileageAcquired = false;
        mileageErrorReceived = false;
        if (adapter != null) {
            adapter.setMaintenanceCharts(null, 0, null, 0);
            // Emptying the adapter leaves its index as it was, so setting -1 here makes showList
            // treat the next load as a first load and apply the stored chart selection again.
            adapter.currentlyDisplayedChartIndex = -1;
        }

        // Cancel any pending requests
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());

        setPageState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();

        // Get the callback from the parent fragment
        callback = ((MaintenanceFragmentSectionTabs) getParentFragment()).getCallback();
        environment = 1;
        currentUser = pelvizoApp.getCurrentUser();
        if (currentUser != null) {
            // If there is no current user, currentVehicle stays null and setPageState shows the
            // generic error.
            currentVehicle = currentUser.getCurrentVehicle();
        }
        initialAutoScrollComplete = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adobe tracking
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionMaintenance");
        data.put("subsection", "subSectionSchedule");
        // Sent every time the view is inflated, so returning to this tab reports the subsection
        // again.
        AnalyticsUtil.adobeTrackAction("subsection", data);
        return inflater.inflate(R.layout.fragment_maint_schedule_section_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = (BrandedProgressGif) view.findViewById(R.id.fragment_maint_schedule_progress);

        list = (RecyclerView) view.findViewById(R.id.fragment_maint_schedule_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layoutManager);
        // The divider decoration is added each time the view is created; each new view gets its
        // own RecyclerView.
        list.addItemDecoration(new MaintenanceRecommendedListDecoration(RecyclerView.VERTICAL,
                ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));
        // Reusing an existing adapter lets setPageState show the list straight away while the
        // loads it starts refresh the data.
        if (adapter == null) {
            adapter = new RecommendedAdapter();
        }
        list.setAdapter(adapter);

        errorLayout = view.findViewById(R.id.fragment_maint_schedule_error_layout);
        errorTextTitle = (CustomFontTextView) view.findViewById(R.id.fragment_maint_schedule_error_text_title);
        errorTextBody = (CustomFontTextView) view.findViewById(R.id.fragment_maint_schedule_error_text_body);
        scheduleErrorButton = (CallToActionButton) view.findViewById(R.id.fragment_maint_schedule_error_button);

        setPageState();
    }

    /**
     * Picks what to show right now and then restarts the loads. Example: a 2015 vehicle with a
     * model name, no adapter data and no earlier chart attempt shows only the progress view until
     * showList or showError replaces it.
     */
    private void setPageState() {
        loadsCancelledOnStop = false;
        if (currentVehicle == null) {
            // We have a null vehicle, we should show a generic error message
            showError(false);
            return;
        }

        // The chart request needs the model name, so without it the method stops before starting
        // any load and leaves the error panel up.
        if (TextUtils.isEmpty(currentVehicle.getModelTweddle())) {
            // We have no tweddle model name, we should show an error message
            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                showError(true);
            } else {
                showError(false);
            }
            return;
        }

        // Loads are restarted on every branch below, including when the list is already shown, so
        // the data is always refreshed.
        if (adapter != null && adapter.hasData()) {
            // The adapter still has maintenance chart data
            showList();
        } else if (maintenanceChartsAcquired) {
            // We have already attempted to acquire charts and encountered an error
            // We should give up trying to define this page's content and show an error state
            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                showError(true);
            } else {
                showError(false);
            }
        } else {
            // We need to acquire some data for this page
            progress.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }

        // The three loads run independently and may finish in any order; showList is written to
        // wait for all of them.
        acquireMaintenanceChart();

        if (currentVehicle.isOwnedVehicle()) {
            acquireVehicleMileage();
        } else {
            // Non-owned vehicles make no mileage request, so the flag is set here; otherwise
            // showList would never see all three flags set.
            mileageAcquired = true;
        }

        acquirePreviousMaintenanceChartSelection();
    }

    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }

    @Override
    public void onStop() {
        // Cancel any pending requests
        loadsCancelledOnStop = !(maintenanceChartsAcquired && mileageAcquired && maintenanceChartSelectionAcquired);
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // list is null when no view was created yet, and setPageState changes views, so it is only
        // called once the view exists.
        if (loadsCancelledOnStop && list != null) {
            setPageState();
        }
    }

    /**
     * Clears both chart flags before the request so showList cannot fill the list with the
     * previous result while the new request is pending.
     */
    private void acquireMaintenanceChart() {
        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        getMaintenanceChartByYMM();
    }

    private void getMaintenanceChartByVIN() {
        TweddleClient.getInstance().getVehicleMaintenanceSchedule(environment, getActivity(), getLoggingTag(),
                currentVehicle.getVIN(), new TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception>() {
                    @Override
                    public void success(ArrayList<TweddleMaintenanceChart> tweddleMaintenanceCharts) {
                        maintenanceChartsAcquired = true;
                        if (tweddleMaintenanceCharts != null && !tweddleMaintenanceCharts.isEmpty()) {
                            Collections.sort(tweddleMaintenanceCharts, new Comparator<TweddleMaintenanceChart>() {
                                @Override
                                public int compare(TweddleMaintenanceChart lhs, TweddleMaintenanceChart rhs) {
                                    return lhs.getChartTitle().compareTo(rhs.getChartTitle());
                                }
                            });
                            maintenanceCharts = tweddleMaintenanceCharts;
                            showList();
                        } else {
                            maintenanceChartsErrorReceived = true;
                            log("car year = " + currentVehicle.getYear());
                            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                                showError(true);
                            } else {
                                showError(false);
                            }
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        log("Error acquiring maintenance chart: " + error.getMessage());
                        getMaintenanceChartByYMM();
                    }

                    @Override
                    public void complete() {

                    }

                    @Override
                    public void start() {

                    }
                });
    }

    /**
     * Requests charts by brand name from FCABrandTools, Tweddle model and year. Success needs a
     * non-empty list that has at least one chart with a maintenance table; any other result, or a
     * failure, shows the error panel instead of the list.
     */
    private void getMaintenanceChartByYMM() {
        TweddleClient.getInstance().getMSMVehicleMaintenanceScheduleFinish(environment, getActivity(), getLoggingTag(),
                FCABrandTools.getBrandCappedTweddleName(pelvizoApp, currentVehicle.getBrand()),
                currentVehicle.getModelTweddle(), currentVehicle.getYear(),
                new TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception>() {
                    @Override
                    public void success(ArrayList<TweddleMaintenanceChart> tweddleMaintenanceCharts) {
                        // Set on both paths, so a later setPageState with an empty adapter shows
                        // the error panel instead of the spinner.
                        maintenanceChartsAcquired = true;
                        if (tweddleMaintenanceCharts != null && !tweddleMaintenanceCharts.isEmpty()
                                && containsMaintenanceTable(tweddleMaintenanceCharts)) {
                            // Sorted by raw title with case-sensitive compareTo before being
                            // stored.
                            Collections.sort(tweddleMaintenanceCharts, new Comparator<TweddleMaintenanceChart>() {
                                @Override
                                public int compare(TweddleMaintenanceChart lhs, TweddleMaintenanceChart rhs) {
                                    return lhs.getChartTitle().compareTo(rhs.getChartTitle());
                                }
                            });
                            maintenanceCharts = tweddleMaintenanceCharts;
                            showList();
                        } else {
                            maintenanceChartsErrorReceived = true;
                            log("car year = " + currentVehicle.getYear());
                            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                                showError(true);
                            } else {
                                showError(false);
                            }
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        log("Error acquiring maintenance chart: " + error.getMessage());
                        // Marking the load finished with an error keeps showList from ever drawing
                        // the list for this attempt.
                        maintenanceChartsAcquired = true;
                        maintenanceChartsErrorReceived = true;
                        log("car year = " + currentVehicle.getYear());
                        if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                            showError(true);
                        } else {
                            showError(false);
                        }
                    }

                    @Override
                    public void complete() {

                    }

                    @Override
                    public void start() {

                    }
                });
    }

    /**
     * Returns true at the first chart that has a "maintenanceTable" schedule; an empty list gives
     * false.
     */
    private boolean containsMaintenanceTable(ArrayList<TweddleMaintenanceChart> tweddleMaintenanceCharts) {
        for (TweddleMaintenanceChart chart : tweddleMaintenanceCharts) {
            if (chart.getScheduleByType("maintenanceTable") != null)
                return true;
        }
        return false;
    }

    /**
     * Mileage is preset to 0 and the date to now. Both are replaced by the server's reading and
     * date when the load succeeds.
     */
    private void acquireVehicleMileage() {
        mileageAcquired = false;
        mileageErrorReceived = false;
        currentVehicleMileage = 0;
        currentVehicleMileageUpdateDate = new Date();

        // Whether the user has a social sign-in state is passed to the request together with the
        // encoded tokens from SignInUtil.
        boolean isSocialUser = pelvizoApp.getCurrentUser() != null &&
                pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(),
                getActivity(), getLoggingTag(), currentVehicle.getVIN(), currentUser.getUserId(),
                currentUser.getVADBOauthCredentials(), isSocialUser, SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                    @Override
                    public void success(MaintenanceStatusData maintenanceStatusData) {
                        // Only a success replaces the preset mileage and date; on failure the
                        // mileage stays 0 and the date stays at the time of the request.
                        int mileage = maintenanceStatusData.getMileageSchedule().getLastOdometerReading();
                        currentVehicleMileage = mileage;
                        currentVehicleMileageUpdateDate = maintenanceStatusData.getMileageSchedule()
                                .getLastOdometerReadingDate();
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        log("Unable to get mileage for current vehicle: " + error.getMessage());
                        // This flag hides both the current mileage row and the mileage reminder in
                        // the adapter.
                        mileageErrorReceived = true;
                    }

                    @Override
                    public void complete() {
                        // The flag is set only here, after success or failure, so the list appears
                        // only once the client has called complete.
                        mileageAcquired = true;
                        showList();
                    }

                    @Override
                    public void start() {

                    }
                });
    }

    /**
     * Fetches the stored title for this user and VIN. A failure clears any old title, and complete
     * marks the load finished and tries to draw the list.
     */
    private void acquirePreviousMaintenanceChartSelection() {
        maintenanceChartSelectionAcquired = false;
        new MaintenanceChartSelection.Fetch(getActivity(), currentUser.getUserId(),
                currentVehicle.getVIN(), new PelvizoAsyncCallback<String, Exception>() {
            @Override
            public void success(String selection) {
                previouslySelectedChartTitle = selection;
            }

            @Override
            public void failure(Exception e) {
                previouslySelectedChartTitle = null;
            }

            @Override
            public void complete() {
                maintenanceChartSelectionAcquired = true;
                showList();
            }

            @Override
            public void start() {

            }
        }).execute();
    }

    /**
     * Does nothing when the fragment is not attached to an activity, since callbacks can arrive
     * after it has left the screen.
     */
    private void showError(boolean vehicleTooOld) {

        if (getActivity() != null) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

            errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.App_Error_Sorry_Title);

            if (vehicleTooOld) {
                errorTextTitle.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_OldCar_Title);
                errorTextBody.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_OldCar_Body);
            } else {
                errorTextTitle.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_Title);
                errorTextBody.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_Body);
            }

            // When getCurrentBrand returns 2 the schedule-service button is hidden; for any other
            // value it opens the dealer selection screen.
            if (pelvizoApp.getCurrentBrand() == 2) {
                scheduleErrorButton.setVisibility(View.GONE);
            } else {
                scheduleErrorButton.setVisibility(View.VISIBLE);
                scheduleErrorButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_calendar));
                scheduleErrorButton.setButtonText(getString(R.string.App_Button_ScheduleService));
                scheduleErrorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                    }
                });
            }
        }
    }

    /**
     * Called from each load's completion; the check makes only the last load to finish fill the
     * list, and only when the chart load succeeded.
     */
    private void showList() {
        if (mileageAcquired && maintenanceChartSelectionAcquired && maintenanceChartsAcquired && !maintenanceChartsErrorReceived) {

            int currentlySelectedChartIndex = adapter.getCurrentChartIndex();

            // Clearing the adapter with null charts does not reset its index. Only a fresh adapter
            // or a vehicle change starts at -1; otherwise an old index carries over and
            // setChartIndexToDisplay clamps it to the last chart.
            if (currentlySelectedChartIndex == -1) {
                if (!TextUtils.isEmpty(previouslySelectedChartTitle)) {
                    currentlySelectedChartIndex = 0;
                    // The last chart whose title matches the stored one wins. With no match the
                    // index stays 0. The index follows the adapter's displayed order.
                    adapter.setMaintenanceCharts(maintenanceCharts, currentVehicleMileage, currentVehicleMileageUpdateDate, 0);
                    for (int i = 0; i < adapter.displayedCharts.size(); i++) {
                        if (adapter.displayedCharts.get(i).getChartTitle().equals(previouslySelectedChartTitle)) {
                            currentlySelectedChartIndex = i;
                        }
                    }

                    // Whenever the resulting index is 0, including a match on the first chart, a
                    // selection with a null title is written for this user and VIN.
                    if (currentlySelectedChartIndex == 0) {
                        new MaintenanceChartSelection.Write(getActivity(), true, currentUser.getUserId(), currentVehicle.getVIN(), null, null).execute();
                    }
                } else {
                    // With no stored title the first displayed chart is shown.
                    currentlySelectedChartIndex = 0;
                }
            }

            // When the index came from the adapter rather than from -1, this keeps the chart the
            // user is viewing across reloads, such as after a mileage update.
            adapter.setMaintenanceCharts(maintenanceCharts, currentVehicleMileage, currentVehicleMileageUpdateDate, currentlySelectedChartIndex);

            progress.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5 &&
                resultCode == Activity.RESULT_OK) {
            currentVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
            acquireVehicleMileage();
        }
    }

    /**
     * Check if the app is in a state where we can allow user mileage updates.
     */
    private boolean canEditMileage() {
        // Only ownership is checked, so the reminder and the edit button appear only for owned
        // vehicles.
        return currentVehicle.isOwnedVehicle();
    }

    /**
     * Rows are laid out as an optional reminder, then the chart selector row, then the current
     * chart's items, with the current mileage row inserted among them. Example: reminder shown,
     * four items with boundaries b0 < b1 < b2 < b3 and mileage m where b1 <= m < b2 give reminder
     * 0, selector 1, items at 2 and 3, mileage row 4, items at 5 and 6, seven rows in all.
     */
    private class RecommendedAdapter extends RecyclerView.Adapter<RecommendedAdapter.ViewHolder> {

        private static final int MILEAGE_REMINDER_ITEM = 1;
        private static final int VEHICLE_OPTIONS_ITEM = 2;
        private static final int CURRENT_MILEAGE_ITEM = 3;

        /**
         * Rebuilt on every setMaintenanceCharts call; while it is empty, getItemCount returns 0.
         */
        ArrayList<TweddleMaintenanceChart> adapterMaintenanceCharts;
        /**
         * chartTitles, displayedCharts and pelvizoScheduleItemLists are parallel, and the same
         * index picks the cleaned title, chart and item list of one displayable chart.
         */
        ArrayList<String> chartTitles;
        ArrayList<TweddleMaintenanceChart> displayedCharts;
        ArrayList<ArrayList<PelvizoMaintRecommendedItem>> pelvizoScheduleItemLists;

        int adapterCurrentVehicleMileage;
        Date adapterCurrentVehicleMileageUpdateDate;
        /**
         * Index into the three parallel lists; -1 until a chart is first chosen.
         */
        int currentlyDisplayedChartIndex = -1;

        /**
         * Adapter position of the current mileage row. It is written both by
         * calculateInitialCurrentMileageItemPosition and by getItemViewType, and onBindViewHolder
         * reads it to shift the item index for rows below it.
         */
        int currentMileageItemPosition;

        void setMaintenanceCharts(ArrayList<TweddleMaintenanceChart> charts, int currentVehicleMileage,
                                  Date mileageUpdateTime, int previouslySelectedChartIndex) {
            // Reset any saved lists
            adapterMaintenanceCharts = new ArrayList<>();

            // A null list clears the displayed data but not the chart index, and hasData then
            // returns false.
            if (charts == null) {
                pelvizoScheduleItemLists = null;
                chartTitles = null;
                displayedCharts = null;
                notifyDataSetChanged();
                return;
            }

            // Save a list of the charts this adapter is going to view
            adapterMaintenanceCharts.addAll(charts);
            // Compares titles with the em dash and the words "Maintenance Chart" removed and the
            // result trimmed, ignoring case. Example: "Maintenance Chart — Severe" becomes
            // "Severe"; a title of exactly "Maintenance Chart" cleans to empty and is compared in
            // its raw form.
            Collections.sort(adapterMaintenanceCharts, new Comparator<TweddleMaintenanceChart>() {
                @Override
                public int compare(TweddleMaintenanceChart firstItem, TweddleMaintenanceChart secondItem) {
                    String firstItemName = StringUtils.replace(firstItem.getChartTitle(), "\u2014", "");
                    firstItemName = StringUtils.replace(firstItemName, "Maintenance Chart", "").trim();
                    if (TextUtils.isEmpty(firstItemName)) {
                        firstItemName = firstItem.getChartTitle();
                    }

                    String secondItemName = StringUtils.replace(secondItem.getChartTitle(), "\u2014", "");
                    secondItemName = StringUtils.replace(secondItemName, "Maintenance Chart", "").trim();
                    if (TextUtils.isEmpty(secondItemName)) {
                        secondItemName = secondItem.getChartTitle();
                    }

                    return firstItemName.compareToIgnoreCase(secondItemName);
                }
            });

            ArrayList<PelvizoMaintRecommendedItem> recommendedItems;

            // Get a recommended item list and title for each chart
            pelvizoScheduleItemLists = new ArrayList<>();
            chartTitles = new ArrayList<>();
            displayedCharts = new ArrayList<>();
            for (TweddleMaintenanceChart chart : adapterMaintenanceCharts) {
                // A null chart gives a null item list and is skipped in the check below.
                recommendedItems = chart != null ? PelvizoMaintRecommendedItem.buildCompleteScheduleItemsList
                        (getActivity(), chart) : null;

                // Charts whose item list is null or empty are skipped here. chartTitles and
                // pelvizoScheduleItemLists can therefore be shorter than adapterMaintenanceCharts,
                // and their indices follow this filtered order.
                if (recommendedItems != null && !recommendedItems.isEmpty()) {
                    pelvizoScheduleItemLists.add(recommendedItems);
                    displayedCharts.add(chart);
                    // The selector shows the same cleaned form that the sort above uses.
                    String modifiedChartTitle = StringUtils.replace(chart.getChartTitle(), "\u2014", "");
                    modifiedChartTitle = StringUtils.replace(modifiedChartTitle, "Maintenance Chart", "").trim();
                    if (TextUtils.isEmpty(modifiedChartTitle)) {
                        modifiedChartTitle = chart.getChartTitle();
                    }
                    chartTitles.add(modifiedChartTitle);
                }
            }

            adapterCurrentVehicleMileage = currentVehicleMileage;
            adapterCurrentVehicleMileageUpdateDate = mileageUpdateTime;

            // The caller's index is applied last, after all lists are rebuilt, because it is
            // checked against the new list sizes.
            setChartIndexToDisplay(previouslySelectedChartIndex);
        }

        boolean hasData() {
            // True when at least one chart produced schedule items.
            return pelvizoScheduleItemLists != null && !pelvizoScheduleItemLists.isEmpty();
        }

        void setChartIndexToDisplay(int chartIndex) {
            // Before any displayable charts are set, the index is left unchanged.
            if (adapterMaintenanceCharts == null || adapterMaintenanceCharts.isEmpty() || !hasData()) {
                log("Maintenance charts have not yet been set for RecommendedAdapter, cannot set index.");
                return;
            }

            // Clamps an index past the end to the last chart. Example: three displayable charts
            // and index 5 give index 2.
            if (chartIndex + 1 > pelvizoScheduleItemLists.size()) {
                log("There is no maintenance chart at index " + chartIndex);
                chartIndex = pelvizoScheduleItemLists.size() - 1;
            }

            currentlyDisplayedChartIndex = chartIndex;

            // Calculate position of current mileage item if we have one
            if (shouldShowCurrentMileageItem()) {
                calculateInitialCurrentMileageItemPosition();
            }

            notifyDataSetChanged();
        }

        private void calculateInitialCurrentMileageItemPosition() {
            if (currentlyDisplayedChartIndex < 0 ||
                    currentlyDisplayedChartIndex >= pelvizoScheduleItemLists.size()) {
                log("Invalid chart index, cannot calculate initial current mileage item position.");
                return;
            }

            // Items start after the selector row, and after the reminder when it is shown:
            // position 1 without the reminder and 2 with it.
            int startingPosition = 1 + (shouldShowMileageReminder() ? 1 : 0);

            ArrayList<PelvizoMaintRecommendedItem> scheduleItems = pelvizoScheduleItemLists
                    .get(currentlyDisplayedChartIndex);

            // Set initial value for where the current mileage item is
            if (adapterCurrentVehicleMileage < scheduleItems.get(0).getMilesBoundary()) {
                // We are below the lowest boundary of this schedule
                currentMileageItemPosition = startingPosition;
            } else if (adapterCurrentVehicleMileage >= scheduleItems.get(scheduleItems
                    .size() - 1).getMilesBoundary()) {
                // We are above the highest boundary of this schedule
                currentMileageItemPosition = startingPosition + scheduleItems.size();
            } else {
                for (int i = 1; i < scheduleItems.size(); i++) {
                    if (adapterCurrentVehicleMileage < scheduleItems.get(i).getMilesBoundary()
                            && adapterCurrentVehicleMileage >= scheduleItems.get(i - 1).getMilesBoundary()) {
                        currentMileageItemPosition = startingPosition + i;
                    }
                }
            }

            if (!initialAutoScrollComplete) {
                // Mark the initial auto scroll as done
                initialAutoScrollComplete = true;
            }
        }

        int getCurrentChartIndex() {
            return currentlyDisplayedChartIndex;
        }

        /**
         * Shown for owned vehicles unless the mileage request failed.
         */
        boolean shouldShowCurrentMileageItem() {
            return currentVehicle.isOwnedVehicle() && !mileageErrorReceived;
        }

        /**
         * Only the selector's content depends on this; getItemCount always counts the selector
         * row.
         */
        boolean shouldShowVehicleOptionsItem() {
            return pelvizoScheduleItemLists != null && pelvizoScheduleItemLists.size() > 1;
        }

        boolean shouldShowMileageReminder() {
            // Reminder shows when no mileage is known and it was last updated 60 or more days ago
            return canEditMileage() && !mileageErrorReceived && !mileageReminderDismissed &&
                    (adapterCurrentVehicleMileage == 0 && (adapterCurrentVehicleMileageUpdateDate == null ||
                            adapterCurrentVehicleMileageUpdateDate.getTime() <= (System.currentTimeMillis() -
                                    (1000L * 60 * 60 * 24 * 60))));
        }

        @Override
        public RecommendedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v;
            if (viewType == MILEAGE_REMINDER_ITEM) {
                v = inflater.inflate(R.layout.list_item_maintenance_schedule_mileagereminder, parent, false);
            } else if (viewType == VEHICLE_OPTIONS_ITEM) {
                v = inflater.inflate(R.layout.list_item_maintenance_type_schedule_options, parent, false);
            } else if (viewType == CURRENT_MILEAGE_ITEM) {
                v = inflater.inflate(R.layout.list_item_maintenance_list_type_current, parent, false);
            } else {
                // View type 0, returned by the default getItemViewType, gets the schedule item
                // layout.
                v = inflater.inflate(R.layout.list_item_maintenance, parent, false);
            }

            return new RecommendedAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecommendedAdapter.ViewHolder holder, int position) {
            if (getItemViewType(position) == MILEAGE_REMINDER_ITEM) {
                boolean hasGigyaConnection = pelvizoApp.getCurrentUser() != null &&
                        pelvizoApp.getCurrentUser().hasSocialState();

                holder.mileageReminderLink.setTextColor(ContextCompat.getColor(getActivity(),
                        BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
                // Opens the mileage editor with the current value; the result returns to
                // onActivityResult through request code 5.
                holder.mileageReminderLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent updateMileageIntent = new Intent(getActivity(), UpdateMileageActivity.class);
                        updateMileageIntent.putExtra("updatemileage_arg_current_mileage",
                                adapterCurrentVehicleMileage);
                        startActivityForResult(updateMileageIntent, 5);
                    }
                });
                final boolean finalHasGigyaConnection = hasGigyaConnection;
                holder.mileageReminderClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the reminder sends the fragment's current mileage to the server
                        // with no callback, then sets the date to now and redraws so the reminder
                        // row and its position offset disappear.
                        mileageReminderDismissed = true;
                        FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(),
                                getActivity(), getLoggingTag(), currentVehicle.getVIN(), currentUser.getUserId(),
                                currentVehicleMileage, currentUser.getVADBOauthCredentials(), finalHasGigyaConnection,
                                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), null);
                        adapterCurrentVehicleMileageUpdateDate = new Date();
                        RecommendedAdapter.this.notifyDataSetChanged();
                    }
                });
            } else if (getItemViewType(position) == VEHICLE_OPTIONS_ITEM) {
                holder.vehicleOptionsSelector.setVisibility(shouldShowVehicleOptionsItem() ?
                        View.VISIBLE : View.GONE);

                if (shouldShowVehicleOptionsItem()) {
                    // The selector shows the cleaned title of the chart being displayed.
                    holder.vehicleOptionsSelector.getEditText().setText(chartTitles
                            .get(currentlyDisplayedChartIndex));
                    holder.vehicleOptionsSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.Maintenance_VehicleOptions_Title);
                            String[] chartTitleArray = new String[chartTitles.size()];
                            for (int i = 0; i < chartTitles.size(); i++) {
                                chartTitleArray[i] = chartTitles.get(i);
                            }
                            AlertDialogUtil.showListDialog(getActivity(), R.string.
                                            Maintenance_VehicleOptions_Title, chartTitleArray, R.string.App_Button_Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Choosing entry which applies it through
                                            // setChartIndexToDisplay, which also recomputes the
                                            // mileage row position.
                                            setChartIndexToDisplay(which);
                                            holder.vehicleOptionsSelector.getEditText()
                                                    .setText(chartTitles.get(which));
                                            // The raw title is stored, not the cleaned one,
                                            // because showList compares the fetched title with the
                                            // raw getChartTitle of each displayed chart.
                                            new MaintenanceChartSelection.Write(getActivity(),
                                                    false, currentUser.getUserId(), currentVehicle.getVIN(),
                                                    displayedCharts.get(which).getChartTitle(),
                                                    null).execute();
                                            RecommendedAdapter.this.notifyDataSetChanged();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    });
                }
            } else if (getItemViewType(position) == CURRENT_MILEAGE_ITEM) {

                // A mileage of 0 uses the no-mileage texts; any other value is formatted with US
                // grouping, for example 45230 as "45,230".
                if (adapterCurrentVehicleMileage == 0) {
                    holder.currentMileageTitle.setText(R.string.History_List_CurrentMileage_NoMileage_Title);
                    holder.currentMileageMileage.setText(R.string.History_List_CurrentMileage_NoMileage_Body);
                } else {
                    holder.currentMileageTitle.setText(R.string.History_List_CurrentMileage_Title);
                    holder.currentMileageMileage.setText(NumberFormat.getIntegerInstance(Locale.US).format(adapterCurrentVehicleMileage));
                }
                holder.currentMileageAppointmentButton.setVisibility(View.VISIBLE);
                holder.currentMileageAppointmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtil.goToMakeOSSAppt(getActivity(), null);
                    }
                });
                if (canEditMileage()) {
                    holder.currentMileageEditButton.setVisibility(View.VISIBLE);
                    holder.currentMileageEditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent updateMileageIntent = new Intent(getActivity(), UpdateMileageActivity.class);
                            updateMileageIntent.putExtra("updatemileage_arg_current_mileage",
                                    adapterCurrentVehicleMileage);
                            startActivityForResult(updateMileageIntent, 5);
                        }
                    });
                } else {
                    holder.currentMileageEditButton.setVisibility(View.GONE);
                }
                // Guest users get no add-history button; for others it passes the current mileage
                // to the parent callback.
                if (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().isGuestUser()) {
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.GONE);
                } else {
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.VISIBLE);
                    holder.currentMileageAddHistoryItemButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.historyAddEditItem(null, adapterCurrentVehicleMileage);
                        }
                    });
                }
            } else {
                if (pelvizoScheduleItemLists.isEmpty() || pelvizoScheduleItemLists.size() <= 0) {
                    return;
                }

                // Skip the mileage reminder and vehicle options items
                int dynamicPosition = (shouldShowMileageReminder() ? 1 : 0) + 1;

                if (position > currentMileageItemPosition && shouldShowCurrentMileageItem()) {
                    dynamicPosition++;
                }

                dynamicPosition = position - dynamicPosition;

                // A negative index means the position is one of the rows above the items, so
                // nothing is bound.
                if (dynamicPosition < 0) {
                    return;
                }

                // Any index outside the item lists ends binding without changing the row.
                try {
                    if (dynamicPosition >= pelvizoScheduleItemLists
                            .get(currentlyDisplayedChartIndex).size()) {
                        return;
                    }

                    final PelvizoMaintRecommendedItem scheduleItem = pelvizoScheduleItemLists
                            .get(currentlyDisplayedChartIndex).get(dynamicPosition);
                    holder.listItemMileageOrYears.setText(scheduleItem.getItemTitle());

                    holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil
                            .getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                    // A tap reports the item title to analytics and then asks the parent callback
                    // to show this item, with false where the tips row passes true.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Adobe tracking
                            AnalyticsUtil.adobeTrackAction(DYNAMIC_RECOMMENDATION_SELECT,
                                    DYNAMIC_RECOMMENDATION_SELECT, "default", null);
                            PropsAndEvars data = new PropsAndEvars();
                            data.addBothEvarAndProp(DYNAMIC_RECOMMENDATION_SELECT, scheduleItem.getItemTitle());
                            AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_RECOMMENDATION_SELECT, data);

                            callback.scheduleShowItem(scheduleItem, false);
                        }
                    });
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the current chart's items, the reminder if shown, the selector row, and the
            // current mileage row if shown. Example: four items, reminder and mileage row shown
            // gives seven.
            if (adapterMaintenanceCharts == null || adapterMaintenanceCharts.isEmpty()) {
                return 0;
            }
            int count = 0;
            if (hasData() && currentlyDisplayedChartIndex < pelvizoScheduleItemLists.size()) {
                count += pelvizoScheduleItemLists.get(currentlyDisplayedChartIndex).size();
                if (shouldShowMileageReminder()) {
                    count++;
                }

                // Add the vehicle options item
                count++;
                if (shouldShowCurrentMileageItem()) {
                    // Add a position for the current mileage view
                    count++;
                }
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {

            // Return static position items
            int staticPositions = 0;
            if (shouldShowMileageReminder()) {
                staticPositions++;

                if (position == 0) {
                    // This is the mileage reminder item
                    return MILEAGE_REMINDER_ITEM;
                }
            }
            if (position - staticPositions == 0) {
                return VEHICLE_OPTIONS_ITEM;
            }
            staticPositions++;

            if (shouldShowCurrentMileageItem()) {
                ArrayList<PelvizoMaintRecommendedItem> scheduleItems = pelvizoScheduleItemLists
                        .get(currentlyDisplayedChartIndex);

                // Mileage below the first boundary puts the row directly after the selector.
                if (position - staticPositions == 0 && (adapterCurrentVehicleMileage <
                        scheduleItems.get(0).getMilesBoundary())) {
                    currentMileageItemPosition = position;
                    return CURRENT_MILEAGE_ITEM;
                }

                // Mileage at or above the last boundary puts the row after the last item.
                if (position - staticPositions == scheduleItems.size() && adapterCurrentVehicleMileage >=
                        scheduleItems.get(scheduleItems.size() - 1).getMilesBoundary()) {
                    currentMileageItemPosition = position;
                    return CURRENT_MILEAGE_ITEM;
                }

                if (position - staticPositions >= 1 && position - staticPositions < scheduleItems.size()) {
                    int dynamicPosition = position - staticPositions;
                    if (adapterCurrentVehicleMileage < scheduleItems.get(dynamicPosition).getMilesBoundary() &&
                            adapterCurrentVehicleMileage >= scheduleItems.get(dynamicPosition - 1).getMilesBoundary()) {
                        currentMileageItemPosition = position;
                        return CURRENT_MILEAGE_ITEM;
                    }
                }
            }

            return super.getItemViewType(position);
        }

        /**
         * One holder class serves all four layouts. findViewById returns null for views absent
         * from the layout being built, so each field is set only for the layout that contains it,
         * and the optional ones are null-checked.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            CustomFontTextView mileageReminderLink;
            ImageView mileageReminderClose;
            BrandedEditTextSelector vehicleOptionsSelector;

            RelativeLayout tipsContainer;
            ImageView arrowImageView;
            View separator;

            CustomFontTextView currentMileageTitle;
            CustomFontTextView currentMileageMileage;
            ImageView currentMileageEditButton;
            CallToActionButton currentMileageAppointmentButton;
            CallToActionButton currentMileageAddHistoryItemButton;

            CustomFontTextView listItemMileageOrYears;
            CustomFontTextView listItemItemType;
            ImageView listItemArrow;

            ViewHolder(View v) {
                super(v);
                mileageReminderLink = (CustomFontTextView) v.findViewById(R.id.list_item_schedule_mileage_action);
                mileageReminderClose = (ImageView) v.findViewById(R.id.list_item_schedule_mileage_close);
                vehicleOptionsSelector = (BrandedEditTextSelector) v.findViewById(R.id.list_item_schedule_options_selector);
                if (vehicleOptionsSelector != null) {
                    vehicleOptionsSelector.getIconButton()
                            .setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_4),
                                    PorterDuff.Mode.SRC_ATOP);
                }
                tipsContainer = (RelativeLayout) v.findViewById(R.id.maintenance_tips_container);
                arrowImageView = (ImageView) v.findViewById(R.id.maintenance_tips_arrow);
                if (arrowImageView != null) {
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            BrandUtil.getBrandRightArrowDrawable(PelvizoApp.getInstance().getCurrentBrand())));
                }
                separator = v.findViewById(R.id.separator);

                // The tips container is shown once, when the holder is created, using the chart
                // index current at that time. A click reads the chart displayed at that moment.
                if (displayedCharts != null && !displayedCharts.isEmpty()) {
                    // The tips row appears only when the current chart has an "ancillaryTable"
                    // schedule.
                    final TweddleMaintSchedule ancillarySchedule = displayedCharts
                            .get(getCurrentChartIndex()).getScheduleByType("ancillaryTable");
                    if (ancillarySchedule != null && tipsContainer != null) {
                        tipsContainer.setVisibility(View.VISIBLE);
                        tipsContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TweddleMaintSchedule ancillarySchedule = displayedCharts
                                        .get(getCurrentChartIndex()).getScheduleByType("ancillaryTable");
                                if (ancillarySchedule == null) {
                                    return;
                                }
                                // Builds an item on the fly for the tips screen: its first task,
                                // if any, takes the first value of the first boundary row, and the
                                // schedule's recommended tasks follow it.
                                PelvizoMaintRecommendedItem item = new PelvizoMaintRecommendedItem();
                                item.setItemTitle(getString(R.string.Maintenance_Tips_Title));

                                ArrayList<TweddleMaintSchedule.MaintenanceTask> tasks = new ArrayList<>();
                                TweddleMaintSchedule.MaintenanceTask itemFirstDescription =
                                        new TweddleMaintSchedule.MaintenanceTask();
                                if (ancillarySchedule.getScheduleItemBoundaries() != null &&
                                        !ancillarySchedule.getScheduleItemBoundaries().isEmpty()) {
                                    ArrayList<TweddleMaintSchedule.ItemBoundary> itemBoundaries =
                                            ancillarySchedule.getScheduleItemBoundaries().get(0);
                                    if (itemBoundaries != null && !itemBoundaries.isEmpty()) {
                                        itemFirstDescription
                                                .setDescription(itemBoundaries.get(0).getValue());
                                        tasks.add(itemFirstDescription);
                                    }
                                }
                                ancillarySchedule.getScheduleItemBoundaries();
                                item.setItemTasks(new ArrayList<>());

                                tasks.addAll(ancillarySchedule.getRecommendedMaintenanceTasks());
                                item.setItemAncillaryTasks(tasks);

                                // The item's regular task list is empty, and true is passed to the
                                // parent callback with it, unlike schedule item taps.
                                callback.scheduleShowItem(item, true);
                            }
                        });
                    }

                }

                currentMileageTitle = (CustomFontTextView) v.findViewById(R.id.list_item_type_current_mileage_title);
                currentMileageMileage = (CustomFontTextView) v.findViewById(R.id.list_item_type_current_mileage);
                currentMileageEditButton = (ImageView) v.findViewById(R.id.list_item_type_current_edit_button);
                currentMileageAppointmentButton = (CallToActionButton) v.findViewById(R.id.list_item_type_current_schedule_button);
                currentMileageAddHistoryItemButton = (CallToActionButton) v.findViewById(R.id.list_item_type_current_add_item_button);

                listItemMileageOrYears = (CustomFontTextView) v.findViewById(R.id.list_item_maintenance_mileage_or_years);
                listItemItemType = (CustomFontTextView) v.findViewById(R.id.list_item_maintenance_history_item_type);
                listItemArrow = (ImageView) v.findViewById(R.id.list_item_maintenance_arrow);

                // The item-type label is hidden on every row that contains it.
                if (null != listItemItemType) {
                    listItemItemType.setVisibility(View.GONE);
                }
            }
        }
    }

}
