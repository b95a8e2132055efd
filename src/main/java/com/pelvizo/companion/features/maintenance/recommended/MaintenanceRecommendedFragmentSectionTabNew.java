/*
 * Shows a vehicle's recommended maintenance schedule as a list, combining an interval chart from
 * one request with the vehicle's last odometer reading from another. On each resume the fragment
 * resets its flags, cancels requests carrying its logging tag and calls setPageState, which either
 * shows the error panel or starts both requests. Each request callback calls showList, which fills
 * the adapter only after mileage has arrived and the chart has arrived without error. The inner
 * adapter maps list positions to an optional mileage reminder, a chart selector row, the interval
 * rows and a current-mileage row placed among the intervals by odometer value. Tapping an interval
 * row or the tips area builds a list of entries and hands it to the parent's callback for a detail
 * page.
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
import android.widget.LinearLayout;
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
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.Ancillary;
import com.obdaren.tweddleclient.data.Interval;
import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.obdaren.tweddleclient.data.MSXIMaintenanceResponse;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.MaintenanceRecommendedListDecoration;
import com.pelvizo.companion.views.BrandedEditTextSelector;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MaintenanceRecommendedFragmentSectionTabNew extends PelvizoFragment implements View.OnClickListener {
    /**
     * Used both as the analytics action name and as the variable key when an interval row is
     * tapped, so the two reports share one name.
     */
    private static final String DYNAMIC_RECOMMENDATION_SELECT = "recommendationSelect";
    PelvizoApp pelvizoApp;
    /**
     * Obtained from the parent fragment in onCreate and kept for the life of this instance; the
     * adapter uses it to open the detail page and the add-history screen.
     */
    MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;

    // View item fields
    BrandedProgressGif progress;
    RecyclerView list;
    RecommendedAdapter adapter;

    // Error item fields
    View errorLayout;
    CustomFontTextView errorTextTitle;
    CustomFontTextView errorTextBody;
    CallToActionButton scheduleErrorButton;

    int environment;
    protected MainActivity activity;

    // Vehicle info
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    // Mileage modifications
    int currentVehicleMileage;
    Date currentVehicleMileageUpdateDate;
    /**
     * mileageAcquired and maintenanceChartsAcquired together gate showList, so the list appears
     * only after both requests have reported back, whichever finishes last.
     */
    boolean mileageAcquired;
    /**
     * When set, the adapter hides both the current-mileage row and the mileage reminder, because
     * the mileage shown would only be the reset value of 0.
     */
    boolean mileageErrorReceived;
    /**
     * Set by the reminder's close X and never reset in onResume, so a dismissed reminder stays
     * hidden for the life of this fragment instance.
     */
    private boolean mileageReminderDismissed;

    // Maintenance schedule
    ArrayList<MSXIMaintenanceResponse> mMaintenanceChartList;
    boolean initialAutoScrollComplete;

    boolean maintenanceChartsAcquired;
    boolean maintenanceChartsErrorReceived;
    LinearLayout mLlDownloadNOpen;
    CustomFontTextView mTxvDownloadNOpen;
    ImageView mImgUconnectClose;
    CustomFontTextView mTxvDescription;
    RelativeLayout mRlUconnectAppMainLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        // The parent fragment is cast without a check, so this fragment must be hosted as a child
        // of MaintenanceFragmentSectionTabs or a ClassCastException is thrown here.
        callback = ((MaintenanceFragmentSectionTabs) getParentFragment()).getCallback();
        environment = 1;
        // The hosting activity is cast to MainActivity; it is later passed to the app-installed
        // check and to the call that opens the companion app.
        activity = (MainActivity) getActivity();
        initialAutoScrollComplete = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Track analytics
        ArrayMap<String, String> map = new ArrayMap<>();
        // Runs on every view creation, so each recreated view logs the maintenance schedule
        // subsection again.
        map.put("section", "sectionMaintenance");
        map.put("subsection", "subSectionSchedule");
        AnalyticsUtil.adobeTrackAction("subsection", map);

        return inflater.inflate(R.layout.fragment_maint_schedule_section_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup list related views
        progress = (BrandedProgressGif) view.findViewById(R.id.fragment_maint_schedule_progress);
        list = (RecyclerView) view.findViewById(R.id.fragment_maint_schedule_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // A new divider decoration is added to each freshly inflated RecyclerView, so repeated
        // view creation does not stack decorations on one list.
        list.addItemDecoration(new MaintenanceRecommendedListDecoration(LinearLayoutManager.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));
        // The adapter outlives the view: it is created once per fragment instance and attached to
        // each new RecyclerView, keeping its chart index and mileage fields across view
        // recreation.
        if (adapter == null) {
            adapter = new RecommendedAdapter();
        }
        list.setAdapter(adapter);

        // Setup error related views
        errorLayout = view.findViewById(R.id.fragment_maint_schedule_error_layout);
        errorTextTitle = (CustomFontTextView) view.findViewById(R.id.fragment_maint_schedule_error_text_title);
        errorTextBody = (CustomFontTextView) view.findViewById(R.id.fragment_maint_schedule_error_text_body);
        scheduleErrorButton = (CallToActionButton) view.findViewById(R.id.fragment_maint_schedule_error_button);
        // The app card views are looked up on the fragment's root view rather than in a list row;
        // setPageState fills or hides them.
        mRlUconnectAppMainLayout = (RelativeLayout) view.findViewById(R.id.rl_list_item_maint_sch);
        mTxvDescription = (CustomFontTextView) view.findViewById(R.id.txv_list_item_maint_sch_description);
        mTxvDownloadNOpen = (CustomFontTextView) view.findViewById(R.id.txv_list_item_maint_sch_download_open);
        mLlDownloadNOpen = (LinearLayout) view.findViewById(R.id.ll_list_item_maint_sch);
        mImgUconnectClose = (ImageView) view.findViewById(R.id.img_list_item_maint_sch_close);
    }

    @Override
    public void onResume() {
        super.onResume();

        // User and vehicle are reread on every resume so a vehicle change made elsewhere is picked
        // up; with no current user, currentVehicle keeps whatever it held before.
        currentUser = pelvizoApp.getCurrentUser();
        if(currentUser!=null){
            currentVehicle = currentUser.getCurrentVehicle();
        }

        // Reset states
        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        mileageAcquired = false;
        mileageErrorReceived = false;
        if(adapter !=null) {
            adapter.setMaintenanceCharts(null, 0, null);
        }
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        // Cancel old pending transactions and get new ones
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
        setPageState();
    }

    private void setPageState() {

        // Uconnect app card for owned, CVP enabled vehicles
        if (currentVehicle != null && currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled()) {
            // Brand code 2 gets a black background, its own description text and a true flag for
            // the installed check; every other brand uses the chrysler_main colour and the shared
            // text.
            if (currentVehicle.getBrand() == 2) {//alfa uconnect app card
                mRlUconnectAppMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
                mTxvDescription.setText(getString(R.string.alfa_uconnect_app_description));
                // The installed check picks the footer text: the Open label when the app is found,
                // the Download label otherwise.
                mTxvDownloadNOpen.setText(Util.isUconnectAppInstalled(activity, true) ? getString(R.string.Dashboard_Card_Uconnect_Open_FooterText) : getString(R.string.Dashboard_Card_Uconnect_Download_FooterText));
                mImgUconnectClose.setOnClickListener(this);
                mLlDownloadNOpen.setOnClickListener(this);
            } else {
                mRlUconnectAppMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chrysler_main));
                mTxvDescription.setText(getString(R.string.uconnect_app_description));
                mTxvDownloadNOpen.setText(Util.isUconnectAppInstalled(activity, false) ? getString(R.string.Dashboard_Card_Uconnect_Open_FooterText) : getString(R.string.Dashboard_Card_Uconnect_Download_FooterText));
                mImgUconnectClose.setOnClickListener(this);
                mLlDownloadNOpen.setOnClickListener(this);
            }
        } else {
            mRlUconnectAppMainLayout.setVisibility(View.GONE);
        }


        // Acquire the maintenance chart for the home tab
        if (currentVehicle == null) {
        showError(false);
        } else if (TextUtils.isEmpty(currentVehicle.getModelTweddle())) {
            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                showError(true);
            } else {
                showError(false);
            }
        } else {
            if(adapter == null) {
                if(maintenanceChartsAcquired) {
                    if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                        showError(true);
                    } else {
                        showError(false);
                    }
                } else {
                    progress.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
            } else {
                // showList is called at once, but right after the resets in onResume its gate
                // fails, so the spinner stays until the request callbacks call it again.
                showList();
            }
            // The chart is requested for every vehicle that reaches this branch, while the mileage
            // request is made only for owned vehicles.
            acquireMaintenanceChart();

            // Acquire the current mileage if the vehicle supports it
            if(currentVehicle.isOwnedVehicle()) {
                acquireVehicleMileage();
            } else {
                // No mileage request is made for non-owned vehicles, so the flag is set directly;
                // without it showList would never pass its gate for them.
                mileageAcquired = true;
            }
        }
    }

    /* Override View.OnClickListener method for handling uconnect app button on this fragment screen */
    @Override
    public void onClick(View view) {

        // Handles only the app card's close X and its download/open area; both listeners are
        // attached in setPageState, and only when the card is filled.
        switch (view.getId()) {
            case R.id.img_list_item_maint_sch_close:// closing uconnectapp card
                /* When close button clicked */
                if (currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled()) {
                    if (currentVehicle.getBrand() == 2) {//alfa uconnect app card
                        AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Close Alfaconnect Banner", getString(R.string.Maintenance_Header_Title));
                    } else {
                        AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Close Uconnect Banner", getString(R.string.Maintenance_Header_Title));
                    }
                }
                mRlUconnectAppMainLayout.setVisibility(View.GONE);
                break;
            case R.id.ll_list_item_maint_sch: //Download-Open event button
                // The app to open is named by a string resource chosen by brand code 2 versus
                // every other brand.
                if (currentVehicle.getBrand() == 2) {//alfa uconnect app card
                    Util.openUconnectApp(activity, getString(R.string.alfa_uconnect_app));
                } else {
                    Util.openUconnectApp(activity, getString(R.string.uconnect_app));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        // Cancelling in onStop pairs with the fresh requests issued by onResume, so each visible
        // period has its own set of requests.
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    /**
     * Row order is: optional mileage reminder, the vehicle options row, then the interval rows
     * with a current-mileage row inserted where the odometer value falls. Chart list, mileage and
     * date are adapter copies set only through setMaintenanceCharts, while the visibility rules
     * read the fragment's flags and currentVehicle directly.
     */
    private class RecommendedAdapter extends RecyclerView.Adapter<RecommendedAdapter.ViewHolder> {
        /**
         * Interval rows use super.getItemViewType, which returns 0 in RecyclerView.Adapter, so
         * these three type values must stay non-zero.
         */
        private static final int MILEAGE_REMINDER_ITEM = 1;
        private static final int VEHICLE_OPTIONS_ITEM = 2;
        private static final int CURRENT_MILEAGE_ITEM = 3;
        /**
         * Set both by calculateInitialCurrentMileageItemPosition and as a side effect of
         * getItemViewType; onBindViewHolder compares against it to tell whether an interval row
         * sits after the current-mileage row.
         */
        int currentMileageItemPosition; // relative to the entire chart contained in the adapter
        int mAdapterCurrentVehicleMileage;
        Date mAdapterCurrentVehicleMileageUpdateDate;
        ArrayList<MSXIMaintenanceResponse> mAdapterMaintenanceCharts;
        /**
         * Index of the chart picked in the selector dialog; it is reset to 0 on every
         * setMaintenanceCharts call.
         */
        int mCurrentlyDisplayedChartIndex = 0;

        void setMaintenanceCharts(ArrayList<MSXIMaintenanceResponse> maintenanceCharts,
                                  int currentVehicleMileage, Date currentVehicleMileageUpdateDate) {
            // A null argument clears the data and redraws an empty list; otherwise the charts are
            // copied into a new list, and every call sends the selector back to the first chart,
            // including a refresh after a mileage update.
            mAdapterMaintenanceCharts = new ArrayList<>();
            if(maintenanceCharts == null) {
                mAdapterMaintenanceCharts = null;
                notifyDataSetChanged();
                return;
            }
            mAdapterMaintenanceCharts.addAll(maintenanceCharts);
            mCurrentlyDisplayedChartIndex = 0;
            mAdapterCurrentVehicleMileage = currentVehicleMileage;
            mAdapterCurrentVehicleMileageUpdateDate = currentVehicleMileageUpdateDate;
            setChartIndexToDisplay();
        }

        //service specific recommendation from one interval
        private ArrayList<MSXIMaintenanceRecommendedChart> fetchMaintenanceRecommendedListItem(int position, int mPositionOffset) {
            // The position and offset come from the bind that attached the click handler, so
            // realPosition here matches the interval label shown on that row.
            int positionOfList = position - mPositionOffset;
            int totalServices = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().size();
            int totalServicesForCurrentInterval = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().get(positionOfList).getServices().size();

            ArrayList<MSXIMaintenanceRecommendedChart> maintenanceRecommendedChartArrayList = new ArrayList<>();
            int i = 0;
            // i is never reset between j steps, so the walk expects the interval's service indices
            // in ascending order. Example: services A (no intervals), B, C (no intervals), D and
            // interval indices [1, 3] give A as a header, B, then C as a header, D.
            for (int j = 0; j < totalServicesForCurrentInterval; j++) {

                // A matched index breaks without advancing i, so the next j starts from the same
                // service; once i reaches totalServices every later j adds nothing.
                while (i < totalServices) {
                    if (mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().get(positionOfList).getServices().get(j) == i) {
                        MSXIMaintenanceRecommendedChart mMaintenanceRecommendedChart = new MSXIMaintenanceRecommendedChart(
                                null, mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().get(i).getDescription());
                        maintenanceRecommendedChartArrayList.add(mMaintenanceRecommendedChart);
                        break;
                    } else {
                        // Services that are skipped while searching are added only if they have no
                        // intervals of their own; skipped services with intervals are left out.
                        if (mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().get(i).getIntervals().size() == 0) {
                            MSXIMaintenanceRecommendedChart mMaintenanceRecommendedChart = new MSXIMaintenanceRecommendedChart(
                                    mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().get(i).getDescription(), null);
                            maintenanceRecommendedChartArrayList.add(mMaintenanceRecommendedChart);
                        }
                        i++;
                    }

                }

            }
            return maintenanceRecommendedChartArrayList;
        }

        boolean hasData() {
            return mAdapterMaintenanceCharts != null && !mAdapterMaintenanceCharts.isEmpty();
        }

        /**
         * With charts present, the current-mileage position is recomputed when that row is shown
         * and the whole list redraws; with no charts it only logs.
         */
        void setChartIndexToDisplay() {
            if(mAdapterMaintenanceCharts != null && !mAdapterMaintenanceCharts.isEmpty()) {
                if(shouldShowCurrentMileageItem()) {
                    calculateInitialCurrentMileageItemPosition();
                }
                notifyDataSetChanged();
            } else {
                log("Maintenance charts have not yet been set for RecommendedAdapter, cannot set index.");
            }
        }

        /**
         * Mirrors the placement rule in getItemViewType. Example: no reminder gives offset 1;
         * distances "10,000", "20,000", "30,000" and mileage 15000 match at i = 1, so the row goes
         * to position 2, between the first two interval rows.
         */
        private void calculateInitialCurrentMileageItemPosition() {
            if (mCurrentlyDisplayedChartIndex >= 0 && mCurrentlyDisplayedChartIndex < mAdapterMaintenanceCharts.size()) {
                // The offset counts the rows before the first interval: the options row, plus the
                // reminder when shown.
                int positionOffset = 1; // For the title item
                if (shouldShowMileageReminder()) {
                    positionOffset++;
                }

                // Read the recommendations from the stored array list for a given service version
                ArrayList<Interval> recommendations = mAdapterMaintenanceCharts.get(
                        mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals();

                // See if the mileage occurs before the first interval
                if (mAdapterCurrentVehicleMileage
                        < Integer.parseInt(recommendations.get(0).getDistance().replaceAll(",", ""))) {
                    currentMileageItemPosition = positionOffset;
                } else if (mAdapterCurrentVehicleMileage
                        >= Integer.parseInt(recommendations.get(recommendations.size() - 1).getDistance().replaceAll(",", ""))) {
                    // See if the mileage occurs after the last interval
                    currentMileageItemPosition = recommendations.size() + positionOffset;
                } else {
                    // See if the mileage falls within two intervals
                    for (int i = 1; i < recommendations.size(); i++) {
                        if (mAdapterCurrentVehicleMileage < Integer.parseInt(recommendations.get(i).getDistance().replaceAll(",", ""))
                                && mAdapterCurrentVehicleMileage >= Integer.parseInt(recommendations.get(i - 1).getDistance().replaceAll(",", ""))) {
                            currentMileageItemPosition = i + positionOffset;
                        }
                    }
                }
                if (!initialAutoScrollComplete) {
                    initialAutoScrollComplete = true;
                }
            } else {
                log("Invalid chart index, cannot calculate initial current mileage item position.");
            }
        }

        /**
         * The current-mileage row appears for owned vehicles unless the mileage request failed; a
         * mileage of 0 still shows it, with the no-mileage text.
         */
        boolean shouldShowCurrentMileageItem() {
            return currentVehicle.isOwnedVehicle() && !mileageErrorReceived;
        }

        /**
         * The selector is shown only when the response held more than one chart to choose from.
         */
        boolean shouldShowVehicleOptionsItem() {
            return mMaintenanceChartList != null && mMaintenanceChartList.size() > 1;
        }

        /**
         * The reminder needs an owned vehicle, no mileage error, no earlier dismissal and a
         * mileage of exactly 0.
         */
        boolean shouldShowMileageReminder() {
            return canEditMileage() && !mileageErrorReceived && !mileageReminderDismissed && (mAdapterCurrentVehicleMileage == 0);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than the three constants gets the interval row layout.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View itemView;
            if(viewType == MILEAGE_REMINDER_ITEM) {
                itemView = inflater.inflate(R.layout.list_item_maintenance_schedule_mileagereminder, parent, false);
            } else if(viewType == VEHICLE_OPTIONS_ITEM) {
                itemView = inflater.inflate(R.layout.list_item_maintenance_type_schedule_options, parent, false);
            } else if(viewType == CURRENT_MILEAGE_ITEM) {
                itemView = inflater.inflate(R.layout.list_item_maintenance_list_type_current, parent, false);
            } else {
                itemView = inflater.inflate(R.layout.list_item_maintenance, parent, false);
            }
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Uses request code 5, the same code onActivityResult checks before refetching
            // mileage.
            if(getItemViewType(position) == MILEAGE_REMINDER_ITEM) {
                // Link-style mileage reminder action
                final boolean isSocialUser = pelvizoApp.getCurrentUser() != null &&
                        pelvizoApp.getCurrentUser().hasSocialState();
                holder.mileageReminderLink.setTextColor(
                        ContextCompat.getColor(getActivity(),
                                BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
                holder.mileageReminderLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UpdateMileageActivity.class);
                        intent.putExtra("updatemileage_arg_current_mileage", mAdapterCurrentVehicleMileage);
                        startActivityForResult(intent, 5);
                    }
                });

                // Mileage reminder close X action
                holder.mileageReminderClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mileageReminderDismissed = true;
                        FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), getActivity(),
                                getLoggingTag(), currentVehicle.getVIN(), currentUser.getUserId(),
                                currentVehicleMileage, currentUser.getVADBOauthCredentials(),
                                isSocialUser,
                                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                                null);
                        mAdapterCurrentVehicleMileageUpdateDate = new Date();
                        notifyDataSetChanged();
                    }
                });
            } else if(getItemViewType(position) == VEHICLE_OPTIONS_ITEM) {
                // Selector for different maintenance charts
                holder.vehicleOptionsSelector.setVisibility(
                        shouldShowVehicleOptionsItem() ? View.VISIBLE : View.GONE);
                holder.arrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                        BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));

                if(shouldShowVehicleOptionsItem()) {
                    // Titles come from the fragment's chart list, which has the same order as the
                    // adapter copy because showList copied it from that list.
                    holder.vehicleOptionsSelector.getEditText().setText(mMaintenanceChartList.get(mCurrentlyDisplayedChartIndex).getTitle());
                    holder.vehicleOptionsSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.Maintenance_VehicleOptions_Title);
                            String[] titles = new String[mMaintenanceChartList.size()];
                            for (int i = 0; i < mMaintenanceChartList.size(); i++) {
                                titles[i] = mMaintenanceChartList.get(i).getTitle();
                            }
                            AlertDialogUtil.showListDialog(getActivity(), R.string.Maintenance_VehicleOptions_Title, titles, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Set the current view chart to display and update the display
                                    mCurrentlyDisplayedChartIndex = which;
                                    holder.vehicleOptionsSelector.getEditText().setText(mMaintenanceChartList.get(which).getTitle());
                                    setChartIndexToDisplay();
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
            } else if(getItemViewType(position) == CURRENT_MILEAGE_ITEM) {
                // Populate the current mileage item
                if (mAdapterCurrentVehicleMileage == 0) {
                    holder.currentMileageTitle.setText(R.string.History_List_CurrentMileage_NoMileage_Title);
                    holder.currentMileageMileage.setText(R.string.History_List_CurrentMileage_NoMileage_Body);
                } else {
                    holder.currentMileageTitle.setText(R.string.History_List_CurrentMileage_Title);
                    holder.currentMileageMileage.setText(NumberFormat.getIntegerInstance(Locale.US).format(mAdapterCurrentVehicleMileage));
                }
                // The appointment button is shown on every current-mileage row and opens dealer
                // selection with no preselected dealer.
                holder.currentMileageAppointmentButton.setVisibility(View.VISIBLE);
                holder.currentMileageAppointmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                    }
                });

                // Edit mileage button(s)
                if (canEditMileage()) {
                    holder.currentMileageEditButton.setVisibility(View.VISIBLE);
                    holder.currentMileageEditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), UpdateMileageActivity.class);
                            intent.putExtra("updatemileage_arg_current_mileage", mAdapterCurrentVehicleMileage);
                            startActivityForResult(intent, 5);
                        }
                    });
                } else {
                    holder.currentMileageEditButton.setVisibility(View.GONE);
                }

                // Add item button
                if (pelvizoApp.getCurrentUser() == null || !pelvizoApp.getCurrentUser().isGuestUser()) {
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.VISIBLE);
                    holder.currentMileageAddHistoryItemButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.historyAddEditItem(null, mAdapterCurrentVehicleMileage);
                        }
                    });
                } else {
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.GONE);
                }
            } else {
                if (!mAdapterMaintenanceCharts.isEmpty()) {
                    if (mAdapterMaintenanceCharts.size() > 0) {
                        // Rows before the first interval are subtracted from position. Example: no
                        // reminder, mileage row at 2, position 3 gives offset 1, plus 1 because it
                        // lies past the mileage row, so realPosition 1, the second interval.
                        int mPositionOffset = 1; // For the title item
                        if (shouldShowMileageReminder()) {
                            mPositionOffset++;
                        }
                        // Account for Current Mileage item inserted at currentMileageItemPosition
                        if (position > currentMileageItemPosition) {
                            if (shouldShowCurrentMileageItem()) {
                                mPositionOffset++;
                            }
                        }
                        int realPosition = position - mPositionOffset;
                        try {
                            // The range check keeps realPosition inside the current chart's
                            // interval list before any interval is read.
                            if (realPosition < mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().size() && realPosition >= 0) {
                                // Get an array of available interval chart items
                                ArrayList<Interval> recommendations = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals();
                                // The label depends on which of distance, years and months are
                                // null. For example distance "10,000" with years "1" and no months
                                // gives "10,000 Miles or 1 Year", and a value of "1" takes the
                                // singular unit.
                                if (recommendations.get(realPosition).getYears() == null && recommendations.get(realPosition).getMonths() == null) {
                                    holder.listItemMileageOrYears.setText(String.format("%s Miles", recommendations.get(realPosition).getDistance()));
                                } else if (recommendations.get(realPosition).getDistance() == null && recommendations.get(realPosition).getMonths() == null) {
                                    holder.listItemMileageOrYears.setText(recommendations.get(realPosition).getYears().equalsIgnoreCase("1") ? String.format("%s Year", recommendations.get(realPosition).getYears()) : String.format("%s Years", recommendations.get(realPosition).getYears()));
                                } else if (recommendations.get(realPosition).getDistance() == null && recommendations.get(realPosition).getYears() == null) {
                                    holder.listItemMileageOrYears.setText(recommendations.get(realPosition).getMonths().equalsIgnoreCase("1") ? String.format("%s Month", recommendations.get(realPosition).getMonths()) : String.format("%s Months", recommendations.get(realPosition).getMonths()));
                                } else if (recommendations.get(realPosition).getMonths() == null) {
                                    holder.listItemMileageOrYears.setText(recommendations.get(realPosition).getYears().equalsIgnoreCase("1") ? String.format("%s Miles or %s Year", recommendations.get(realPosition).getDistance(), recommendations.get(realPosition).getYears()) : String.format("%s Miles or %s Years", recommendations.get(realPosition).getDistance(), recommendations.get(realPosition).getYears()));
                                } else if (recommendations.get(realPosition).getYears() == null) {
                                    holder.listItemMileageOrYears.setText(String.format(recommendations.get(realPosition).getMonths().equalsIgnoreCase("1") ? String.format("%s Miles or %s Month", recommendations.get(realPosition).getDistance(), recommendations.get(realPosition).getMonths()) : "%s Miles or %s Months", recommendations.get(realPosition).getDistance(), recommendations.get(realPosition).getMonths()));
                                }

                                // Set the item arrow for the brand
                                holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                        BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                                // The offset is copied into a final local so the click handler
                                // uses the value from this bind, together with this bind's
                                // position.
                                final int mPositionOffset2 = mPositionOffset;
                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Call analytics
                                        AnalyticsUtil.adobeTrackAction(DYNAMIC_RECOMMENDATION_SELECT, DYNAMIC_RECOMMENDATION_SELECT, "default", null);
                                        PropsAndEvars propsAndEvars = new PropsAndEvars();
                                        propsAndEvars.addBothEvarAndProp(DYNAMIC_RECOMMENDATION_SELECT,
                                                holder.listItemMileageOrYears.getText().toString());
                                        AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_RECOMMENDATION_SELECT, propsAndEvars);

                                        // The detail page receives the services built for this
                                        // interval and uses the row's label as its title.
                                        callback.maintenanceDetailPage(fetchMaintenanceRecommendedListItem(position, mPositionOffset2), holder.listItemMileageOrYears.getText().toString()); // Passing to get included services for the selected interval chart item
                                    }

                                });
                            }
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // With no charts the count is 0. Example: 3 intervals, reminder shown and mileage row
            // shown give 3 + 1 + 1 + 1 = 6 rows, the options row always counting as one.
            if (mAdapterMaintenanceCharts == null || mAdapterMaintenanceCharts.isEmpty()) {
                return 0;
            } else {
                int itemCount = 0;

                if(hasData() && mCurrentlyDisplayedChartIndex < mAdapterMaintenanceCharts.size()) {
                    itemCount = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().size();
                    // Account for mileage reminder
                    if(shouldShowMileageReminder()) {
                        itemCount++;
                    }
                    // Account for the vehicle options item
                    itemCount++;
                    // Account for the Current Mileage item
                    if(shouldShowCurrentMileageItem()) {
                        itemCount++;
                    }
                }

                return itemCount;
            }
        }

        // A slightly awkward hack to inject a Current Mileage item in between recommendation items
        @Override
        public int getItemViewType(int position) {
            int adjustedPosition = position;
            // Account for the mileage reminder if we are showing it
            if(shouldShowMileageReminder()) {
                adjustedPosition--;
                // adjustedPosition is decremented before the check, so with the reminder shown the
                // options row is found at position 1.
                if(position == 0) {
                    return MILEAGE_REMINDER_ITEM;
                }
            }
            // Account for the vehicle options item
            if(adjustedPosition == 0) {
                return VEHICLE_OPTIONS_ITEM;
            }
            // From here adjustedPosition 0 is the first slot after the options row; the mileage
            // row takes one of these slots, and the following intervals shift down by one.
            adjustedPosition--;
            if(shouldShowCurrentMileageItem()) {
                // Read the recommendations from the stored array list for a given service version
                ArrayList<Interval> recommendations = mAdapterMaintenanceCharts.get(
                        mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals();

                // See if the mileage occurs before the first interval
                if(adjustedPosition == 0 && mAdapterCurrentVehicleMileage <
                        Integer.parseInt(recommendations.get(0).getDistance().replaceAll(",", ""))) {
                    currentMileageItemPosition = position;
                    return CURRENT_MILEAGE_ITEM;
                }

                // See if the mileage occurs after the last interval
                if(adjustedPosition == recommendations.size() && mAdapterCurrentVehicleMileage >=
                        Integer.parseInt(recommendations.get(recommendations.size() - 1).getDistance().replaceAll(",", ""))) {
                    currentMileageItemPosition = position;
                    return CURRENT_MILEAGE_ITEM;
                }

                // See if the mileage falls within two intervals
                if (adjustedPosition >= 1 && adjustedPosition < recommendations.size()) {
                    if (mAdapterCurrentVehicleMileage < Integer.parseInt(recommendations.get(adjustedPosition).getDistance().replaceAll(",", "")) && mAdapterCurrentVehicleMileage >= Integer.parseInt(recommendations.get(adjustedPosition - 1).getDistance().replaceAll(",", ""))) {
                        currentMileageItemPosition = position;
                        return CURRENT_MILEAGE_ITEM;
                    }
                }

            }
            // No cases matched, must be a default item
            return super.getItemViewType(position);
        }

        /**
         * One holder class serves all four layouts; findViewById returns null for ids the inflated
         * layout lacks, so only fields from that layout are set, and binding touches only the
         * fields for the row's type.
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

            ViewHolder(View itemView) {
                super(itemView);

                mileageReminderLink = (CustomFontTextView) itemView.findViewById(R.id.list_item_schedule_mileage_action);
                mileageReminderClose = (ImageView) itemView.findViewById(R.id.list_item_schedule_mileage_close);
                vehicleOptionsSelector = (BrandedEditTextSelector) itemView.findViewById(R.id.list_item_schedule_options_selector);
                // The selector exists only in the options layout, so the grey tint is applied only
                // to holders that have it.
                if(vehicleOptionsSelector != null) {
                    vehicleOptionsSelector.getIconButton().setColorFilter(
                            ContextCompat.getColor(getActivity(), R.color.grey_4), PorterDuff.Mode.SRC_ATOP);
                }
                tipsContainer = (RelativeLayout) itemView.findViewById(R.id.maintenance_tips_container);
                arrowImageView = (ImageView) itemView.findViewById(R.id.maintenance_tips_arrow);
                if(arrowImageView != null) {
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                }
                separator = itemView.findViewById(R.id.separator);

                // The tips area is wired only when the chart list is non-empty and the inflated
                // layout contains the container.
                if(mMaintenanceChartList != null
                        && !mMaintenanceChartList.isEmpty() // Don't show tips if there are no maintenance charts
                        && tipsContainer != null) {
                    tipsContainer.setVisibility(View.VISIBLE);
                    tipsContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ancillary list is read from the displayed chart at click time,
                            // so it follows selector changes. A null list does nothing, and an
                            // empty one opens the detail page with no entries.
                            ArrayList<Ancillary> tipsAncillary = mAdapterMaintenanceCharts.get(
                                    mCurrentlyDisplayedChartIndex).getAncillary();
                            if (tipsAncillary != null) {
                                ArrayList<MSXIMaintenanceRecommendedChart> maintenanceRecommendedChartArrayList = new ArrayList<>();
                                if (tipsAncillary.size() > 0) {
                                    // Each ancillary adds its title entry followed by one entry
                                    // per service string, so an ancillary with two services adds
                                    // three entries.
                                    for (int k = 0; k < tipsAncillary.size(); k++) {
                                        // Ancillary title as a header with a null tip description
                                        MSXIMaintenanceRecommendedChart maintenanceRecommendedChartAddingHeader = new MSXIMaintenanceRecommendedChart(
                                                tipsAncillary.get(k).getTitle(), null);
                                        maintenanceRecommendedChartArrayList.add(maintenanceRecommendedChartAddingHeader);

                                        int totalDescriptionList = tipsAncillary.get(k).getServices().size();

                                        // Each ancillary tip description
                                        for (int p = 0; p < totalDescriptionList; p++) {
                                            MSXIMaintenanceRecommendedChart maintenanceRecommendedChartAddingTips = new MSXIMaintenanceRecommendedChart(
                                                    null, tipsAncillary.get(k).getServices().get(p));
                                            maintenanceRecommendedChartArrayList.add(maintenanceRecommendedChartAddingTips);
                                        }
                                    }
                                }
                                callback.maintenanceDetailPage(maintenanceRecommendedChartArrayList, getString(R.string.Maintenance_Tips_Title));
                            }
                        }
                    });
                }

                currentMileageTitle = (CustomFontTextView) itemView.findViewById(R.id.list_item_type_current_mileage_title);
                currentMileageMileage = (CustomFontTextView) itemView.findViewById(R.id.list_item_type_current_mileage);
                currentMileageEditButton = (ImageView) itemView.findViewById(R.id.list_item_type_current_edit_button);
                currentMileageAppointmentButton = (CallToActionButton) itemView.findViewById(R.id.list_item_type_current_schedule_button);
                currentMileageAddHistoryItemButton = (CallToActionButton) itemView.findViewById(R.id.list_item_type_current_add_item_button);

                listItemMileageOrYears = (CustomFontTextView) itemView.findViewById(R.id.list_item_maintenance_mileage_or_years);
                listItemItemType = (CustomFontTextView) itemView.findViewById(R.id.list_item_maintenance_history_item_type);
                listItemArrow = (ImageView) itemView.findViewById(R.id.list_item_maintenance_arrow);

                // The item type label is part of the shared interval layout but is hidden for
                // every row of this list.
                if(listItemItemType != null) {
                    listItemItemType.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Resetting both chart flags before the request makes showList wait for the new response.
     */
    private void acquireMaintenanceChart() {
        // Forces a reload of the maintenance schedule
        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        getMaintenanceChart();
    }

    private void getMaintenanceChart() {
        // The request uses the vehicle's year, a brand name derived from its brand code and its
        // model identifier; setPageState calls it only after checking the vehicle is non-null and
        // has a model identifier.
        TweddleClient.getInstance().getMSXIMaintenanceChart(getContext(), getLoggingTag(),
                currentVehicle.getYear(),
                BrandUtil.getBrandName(currentVehicle.getBrand()), currentVehicle.getModelTweddle(),
                new TweddleAsyncCallback<ArrayList<MSXIMaintenanceResponse>, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(ArrayList<MSXIMaintenanceResponse> mMsxOpResponse) {
                // An empty response still marks the chart as acquired but also sets the error
                // flag, so showList's gate stays shut and the error panel is shown instead.
                maintenanceChartsAcquired = true;
                if (mMsxOpResponse != null && !mMsxOpResponse.isEmpty()) {
                    mMaintenanceChartList = mMsxOpResponse;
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
            public void failure(Exception e) {
                // A failure leads to the same error panel as an empty response, with the old-car
                // wording for model years below 2011.
                log("Error acquiring maintenance chart: " + e.getMessage());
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
                // The spinner is hidden here; whether the list or the error panel appears is
                // decided in success, failure or showList.
                progress.setVisibility(View.GONE);
            }
        });
    }

    private boolean canEditMileage() {
        return currentVehicle.isOwnedVehicle();
    }

    /**
     * Mileage is reset to 0 and the date to now before the request, so after a failure the value
     * stays 0, and the error flag hides both the mileage row and the reminder.
     */
    private void acquireVehicleMileage() {
        // Get the mileage for the current vehicle
        mileageAcquired = false;
        mileageErrorReceived = false;
        currentVehicleMileage = 0;
        currentVehicleMileageUpdateDate = new Date();

        final boolean isSocialUser = pelvizoApp.getCurrentUser() != null &&
                pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(),
                getLoggingTag(), currentVehicle.getVIN(), currentUser.getUserId(),
                currentUser.getVADBOauthCredentials(), isSocialUser,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>(){
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(MaintenanceStatusData data) {
                        // The reading and its date are copied only when the reading differs from
                        // the reset value 0, so a reading of 0 keeps the date set when the request
                        // started.
                        int lastOdometerReading = data.getMileageSchedule().getLastOdometerReading();
                        if (lastOdometerReading != currentVehicleMileage) {
                            currentVehicleMileage = lastOdometerReading;
                            currentVehicleMileageUpdateDate = data.getMileageSchedule().getLastOdometerReadingDate();
                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        log("Unable to get mileage for current vehicle: " + e.getMessage());
                        mileageErrorReceived = true;
                    }

                    @Override
                    public void complete() {
                        // If the chart has already arrived without error, the list is filled here;
                        // otherwise the chart callback's later showList call fills it.
                        mileageAcquired = true;
                        showList();
                    }
                });
    }

    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }

    private void showError(boolean isOld) {
        // Guarded because the chart callbacks call this method and the fragment may no longer be
        // attached when they run.
        if (getActivity() != null) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.App_Error_Sorry_Title);
            if (isOld) {
                errorTextTitle.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_OldCar_Title);
                errorTextBody.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_OldCar_Body);
            } else {
                errorTextTitle.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_Title);
                errorTextBody.setText(R.string.Maintenance_Schedule_Error_UnableToAccessSchedule_Body);
            }
            // Hide the appointment CTA for Alfa, show it for other brands

            if (pelvizoApp.getCurrentBrand() == 2) {
                scheduleErrorButton.setVisibility(View.GONE);
            } else {
                scheduleErrorButton.setVisibility(View.VISIBLE);
                scheduleErrorButton.setBrand(pelvizoApp.getCurrentBrand());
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

    private void showList() {
        // Only show the list if the mileage has been acquired and we have the maintenance chart
        if(mileageAcquired && maintenanceChartsAcquired && !maintenanceChartsErrorReceived) {
            // Rebuilding the adapter copies the chart list, mileage and date and resets the
            // selected chart to the first one.
            adapter.setMaintenanceCharts(mMaintenanceChartList, currentVehicleMileage, currentVehicleMileageUpdateDate);
            progress.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 comes from both the reminder link and the edit button. Only the mileage
        // is refetched; the chart flags stay set, so when mileage completes showList rebuilds the
        // list with the new value.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Update the vehicle in case we have a changed vehicle object
            currentVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
            // Refresh the mileage when returning from the UpdateMileage
            acquireVehicleMileage();
        }
    }
}
