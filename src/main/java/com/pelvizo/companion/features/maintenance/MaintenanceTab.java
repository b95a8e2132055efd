/*
 * Navigation manager for the maintenance tab. The section tabs and the pushed pages call back
 * here, and each callback pushes a page with its inputs in a Bundle, pops one or more pages, or
 * hands off to dealer selection for scheduling. goToPage first returns to home and then switches
 * the home's section. The add/edit back path is the most involved: it pops the editor, then pops
 * or refreshes the record page beneath, and a vehicle change clears everything back to home.
 */
package com.pelvizo.companion.features.maintenance;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentFAQ;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentRecallDetails;
import com.pelvizo.companion.features.maintenance.recommended.MaintenanceRecommendedFragmentViewItem;
import com.pelvizo.companion.features.maintenance.recommended.MaintenanceRecommendedFragmentViewItemNew;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecords;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecordsFragmentAddEditItem;
import com.pelvizo.companion.util.NavigationUtil;

import java.util.ArrayList;

/**
 * Tab 2, maintenance. Its home holds the schedule, history and recalls section tabs; this manager
 * pushes the pages they open (interval detail, history record, add/edit record, recall details,
 * recall FAQ) and brings them back.
 */
public class MaintenanceTab extends TabManager implements MaintenanceFragmentSectionTabs.MaintenanceHomeCallback,
        MaintenanceRecommendedFragmentViewItemNew.Callback, MaintenanceRecommendedFragmentViewItem.Callback,
        MaintenanceRecords.Callback, MaintenanceRecordsFragmentAddEditItem.Callback,
        MaintenanceRecallsFragmentRecallDetails.Callback, MaintenanceRecallsFragmentFAQ.Callback {

    public static final String TAG_FRAGMENT_HOME = "tag_fragment_maintenance_home";
    /**
     * The interval page and the single schedule item page share this tag.
     */
    public static final String TAG_FRAGMENT_SCHEDULE_ITEM = "tag_fragment_maintenance_schedule_item";
    public static final String TAG_FRAGMENT_HISTORY_ITEM = "tag_fragment_maintenance_history_item";
    public static final String TAG_FRAGMENT_HISTORY_ADD_EDIT = "tag_fragment_maintenance_history_add_edit";
    public static final String TAG_FRAGMENT_RECALL_DETAILS = "tag_fragment_maintenance_recall_details";
    public static final String TAG_FRAGMENT_RECALL_FAQ = "tag_fragment_maintenance_recall_faq";
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_maintenance";

    public MaintenanceTab(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        return new MaintenanceFragmentSectionTabs();
    }

    /**
     * The tab number, boxed to Integer because getTab returns Object.
     */
    @Override
    public Object getTab() {
        return 2;
    }

    /**
     * The section tags of MaintenanceFragmentSectionTabs open that section on the tab's home.
     */
    @Override
    public void goToPage(String page) {
        // Home comes first, so even an unknown page or the home tag leaves the tab at its home.
        goBackToHome(false);
        // Runs the pop now, so the home is already on top when it is looked up below.
        fragmentManager.executePendingTransactions();

        int section;
        // A null page throws here, after the tab has already returned home.
        switch (page) {
            case MaintenanceFragmentSectionTabs.TAG_SCHEDULE:
                section = MaintenanceFragmentSectionTabs.Tab.RECOMMENDED;
                break;
            case MaintenanceFragmentSectionTabs.TAG_RECORDS:
                section = MaintenanceFragmentSectionTabs.Tab.RECORDS;
                break;
            case MaintenanceFragmentSectionTabs.TAG_RECALLS:
                section = MaintenanceFragmentSectionTabs.Tab.RECALLS;
                break;
            // The home tag needs nothing beyond the pop already done.
            case TAG_FRAGMENT_HOME:
                return;
            default:
                log("no support for going to page " + page);
                return;
        }

        // The section can only be switched once the home's views exist.
        PelvizoFragment home = fragments.peekLast();
        // If the home's view does not exist yet, the section is not switched.
        if (home instanceof MaintenanceFragmentSectionTabs && home.getView() != null) {
            ((MaintenanceFragmentSectionTabs) home).switchToTab(section, false);
        }
    }

    /**
     * The arguments are dropped; only the page name selects the section.
     */
    @Override
    public void goToPage(String page, Bundle arguments) {
        goToPage(page);
    }

    /**
     * Both branches pass false to goBack; only the 0, 0 overload differs, which gives the
     * callbacks below their pop without animation.
     */
    private void goBackFromPage(boolean animated) {
        if (animated) {
            goBack(false);
        } else {
            goBack(false, 0, 0);
        }
    }

    /* Home: the section tabs */

    @Override
    public void onClickScheduleServiceFromRecordSectionTab() {
        // Scheduling leaves this tab for dealer selection, with null as the second argument.
        NavigationUtil.goToOpenSelectDealerScreen(activity, null);
    }

    @Override
    public void onClickScheduleServiceFromRecommendedSectionTab() {
        NavigationUtil.goToOpenSelectDealerScreen(activity, null);
    }

    /**
     * The second argument is the page title the section tab passes (an interval such as "6,000
     * Miles or 1 Year", or the tips title).
     */
    @Override
    public void maintenanceDetailPage(ArrayList<MSXIMaintenanceRecommendedChart> recommendedSchedules, @NonNull String vin) {
        PelvizoFragment fragment = new MaintenanceRecommendedFragmentViewItemNew();
        Bundle args = new Bundle();
        // The charts travel as Parcelables, so MSXIMaintenanceRecommendedChart must stay
        // Parcelable.
        args.putParcelableArrayList(MaintenanceRecommendedFragmentViewItemNew.ARG_MAINTENANCE_RECOMMENDED_CHART_LIST, recommendedSchedules);
        args.putString(MaintenanceRecommendedFragmentViewItemNew.ARG_TITLE, vin);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_SCHEDULE_ITEM, false);
    }

    /**
     * isOwner is true for the ancillary chart of an owned vehicle, which the item page shows as a
     * chart only, without its schedule button.
     */
    @Override
    public void scheduleShowItem(PelvizoMaintRecommendedItem scheduleItem, boolean isOwner) {
        PelvizoFragment fragment = new MaintenanceRecommendedFragmentViewItem();
        Bundle args = new Bundle();
        args.putParcelable(MaintenanceRecommendedFragmentViewItem.ARG_SCHEDULE_ITEM, scheduleItem);
        args.putBoolean(MaintenanceRecommendedFragmentViewItem.ARG_CHART_ONLY, isOwner);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_SCHEDULE_ITEM, false);
    }

    @Override
    public void recallShowItem(Recall recall) {
        PelvizoFragment fragment = new MaintenanceRecallsFragmentRecallDetails();
        Bundle args = new Bundle();
        // The recall is flattened into separate arguments, and the details page must read them by
        // these literal keys, mixed-case ones included.
        args.putString("recall_desc", recall.getRecallDescription());
        args.putBoolean("recall_status", recall.isRecallComplete());
        args.putString("defect_report_date", recall.getDefectReportDate());
        args.putString("recall_issue_date", recall.getRecallIssueDate());
        args.putString("Chrysler_recall_number", recall.getFcaCampaignNumber());
        args.putString("NHTSA_recall_number", recall.getAgencyCampaignNumber());
        args.putString("safety_defect_desc", recall.getSafetyDefectDescription());
        args.putString("safety_repair_desc", recall.getSafetyRepairDescription());
        args.putString("vin_recall_status", recall.getVinRecallStatus());
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_RECALL_DETAILS, false);
    }

    /**
     * Opens the recall FAQ. The number is handed on as its scroll position: 0 opens it at the top
     * (safety recalls), more than 0 at the service campaigns.
     */
    @Override
    public void recallShowInformation(int recallCount) {
        PelvizoFragment fragment = new MaintenanceRecallsFragmentFAQ();
        Bundle args = new Bundle();
        args.putInt("scroll_position", recallCount);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_RECALL_FAQ, false);
    }

    @Override
    public void historyShowItem(CombinedHistoryItem historyItem) {
        PelvizoFragment fragment = new MaintenanceRecords();
        Bundle args = new Bundle();
        // The record travels as a Parcelable, so CombinedHistoryItem must stay Parcelable.
        args.putParcelable(MaintenanceRecords.ARG_HISTORY_ITEM, historyItem);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_HISTORY_ITEM, false);
    }

    /**
     * A null item adds a record. The callers pass the vehicle's current mileage as the int, which
     * the add page starts the odometer with.
     */
    @Override
    public void historyAddEditItem(CombinedHistoryItem historyItem, int requestCode) {
        // The int is boxed into a non-null Integer, so this path always sets the mileage argument,
        // while historyViewItemOnEdit passes null and sets none.
        goToAddEditItem(historyItem, requestCode);
    }

    private void goToAddEditItem(CombinedHistoryItem historyItem, Integer currentMileage) {
        PelvizoFragment fragment = new MaintenanceRecordsFragmentAddEditItem();
        Bundle args = new Bundle();
        // For a null item the key is left out entirely, not stored as null.
        if (historyItem != null) {
            args.putParcelable(MaintenanceRecordsFragmentAddEditItem.ARG_HISTORY_ITEM, historyItem);
        }
        // A null value, which comes from historyViewItemOnEdit, leaves the mileage key out.
        if (currentMileage != null) {
            args.putInt(MaintenanceRecordsFragmentAddEditItem.ARG_CURRENT_VEHICLE_MILEAGE, currentMileage);
        }
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_HISTORY_ADD_EDIT, false);
    }

    /* Interval and schedule item pages */

    @Override
    public void scheduleViewItemOnBack(boolean automatic) {
        // automatic means the page closed itself, so the flag is inverted: a user back animates,
        // an automatic close does not.
        goBackFromPage(!automatic);
    }

    @Override
    public void onClickScheduleServiceFromRecommendedViewItem() {
        NavigationUtil.goToOpenSelectDealerScreen(activity, null);
    }

    /* History record page */

    @Override
    public void historyViewItemOnEdit(CombinedHistoryItem item) {
        // Editing from the record page pushes the editor on top of it, so historyAddEditItemOnBack
        // later finds that record page beneath.
        goToAddEditItem(item, null);
    }

    @Override
    public void historyViewItemOnBack(boolean vehicleChangeDefer) {
        // The flag is inverted: a deferred close after a vehicle change pops without animation.
        goBackFromPage(!vehicleChangeDefer);
    }

    /* Add or edit record page */

    @Override
    public void historyAddEditItemOnBack(CombinedHistoryItem item, boolean saved, boolean vehicleChanged, boolean addCancelled) {
        if (vehicleChanged) {
            // The pages below belong to the previous vehicle too.
            goBackToHome(false, 0, 0);
            return;
        }
        // Pops the editor first; the checks below look at whatever page is now on top.
        goBack(false);
        // When the editor was opened from the section tabs to add a record, the page beneath is
        // the home, so nothing more happens.
        if (getCurrentFragment() instanceof MaintenanceRecords) {
            if (saved) {
                // The page reports saved once the record was removed, so its record page goes too.
                goBack(false);
            } else if (item != null) {
                // An edited record goes back to its record page, which shows the values saved.
                ((MaintenanceRecords) getCurrentFragment()).updateHistoryItem(item);
            }
        }
    }

    @Override
    public void historyAddEditItemOnHome() {
        // Pops the whole stack back to home with the default animation.
        goBackToHome(false);
    }

    /* Recall pages */

    @Override
    public void onRecallDetailsGoBack(boolean refreshList) {
        // refreshList is set when the vehicle changed; the list reloads when it shows again.
        goBackFromPage(!refreshList);
    }

    @Override
    public void onRecallFAQGoBack(boolean onCurrentVehicleChanged) {
        // Inverted like the other back callbacks: a vehicle change closes the page without
        // animation.
        goBackFromPage(!onCurrentVehicleChanged);
    }
}
