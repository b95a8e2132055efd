/*
 * Holds one recommended-maintenance entry (boundary index, mileage, title, tasks) and builds the
 * list of such entries from a maintenance chart. buildCompleteScheduleItemsList reads the
 * "maintenanceTable" schedule and makes one item per miles boundary after the first. It titles
 * each item with a plural miles string plus a years or months suffix. It then gives each item the
 * tasks whose boundary indices contain its index, along with every task that has no indices. Only
 * items with three or more tasks are returned. writeToParcel and the Parcel constructor must keep
 * the same field order for items passed between Android components.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdaren.tweddleclient.data.TweddleMaintSchedule;
import com.obdaren.tweddleclient.data.TweddleMaintSchedule.ItemBoundary;
import com.obdaren.tweddleclient.data.TweddleMaintSchedule.MaintenanceTask;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChart;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A recommended maintenance item: the boundary index, the miles boundary, the title
 * and the tasks due at that boundary.
 */
public class PelvizoMaintRecommendedItem implements Parcelable{
    /**
     * Tag given to the app logger when a miles value fails to parse.
     */
    public static final String TAG = PelvizoMaintRecommendedItem.class.getName();

    /**
     * Position of this item's entry in the schedule's miles boundary list; the builder assigns
     * values from 1 upward and matches tasks against it.
     */
    int boundaryIndex;
    /**
     * Parsed integer mileage of the boundary; stays 0 when the parsed value is -1.
     */
    int milesBoundary;
    String itemTitle;
    ArrayList<MaintenanceTask> itemTasks;
    /**
     * Not filled by buildCompleteScheduleItemsList; only the setter or the Parcel constructor
     * gives it a value.
     */
    ArrayList<MaintenanceTask> itemAncillaryTasks;

    /**
     * Used by the builder, which fills the fields through the setters; every field starts as 0 or
     * null.
     */
    public PelvizoMaintRecommendedItem(){
    }

    public int getBoundaryIndex() {
        return boundaryIndex;
    }

    public void setBoundaryIndex(int boundaryIndex) {
        this.boundaryIndex = boundaryIndex;
    }

    public int getMilesBoundary() {
            return milesBoundary;
        }

    public void setMilesBoundary(int milesBoundary){
        this.milesBoundary = milesBoundary;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public ArrayList<MaintenanceTask> getItemTasks() {
        return itemTasks;
    }

    public void setItemTasks(ArrayList<MaintenanceTask> itemTasks) {
        this.itemTasks = itemTasks;
    }

    public ArrayList<MaintenanceTask> getItemAncillaryTasks() {
        return itemAncillaryTasks;
    }

    public void setItemAncillaryTasks(ArrayList<MaintenanceTask> itemAncillaryTasks) {
        this.itemAncillaryTasks = itemAncillaryTasks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here must match the reads in the Parcel constructor exactly, since a Parcel
        // carries no field names.
        parcel.writeInt(boundaryIndex);
        parcel.writeInt(milesBoundary);
        parcel.writeString(itemTitle);
        parcel.writeTypedList(itemTasks);
        parcel.writeTypedList(itemAncillaryTasks);
    }

    public static final Parcelable.Creator<PelvizoMaintRecommendedItem> CREATOR = new Parcelable.Creator<PelvizoMaintRecommendedItem>() {
        @Override
        public PelvizoMaintRecommendedItem createFromParcel(Parcel parcel) {
            return new PelvizoMaintRecommendedItem(parcel);
        }

        @Override
        public PelvizoMaintRecommendedItem[] newArray(int i) {
            return new PelvizoMaintRecommendedItem[i];
        }
    };

    /**
     * Reads in the order writeToParcel wrote; both task lists are created empty before
     * readTypedList fills them, so they are non-null after unparcelling.
     */
    public PelvizoMaintRecommendedItem(Parcel parcel){
        boundaryIndex = parcel.readInt();
        milesBoundary = parcel.readInt();
        itemTitle = parcel.readString();
        itemTasks = new ArrayList<>();
        parcel.readTypedList(itemTasks, MaintenanceTask.CREATOR);
        itemAncillaryTasks = new ArrayList<>();
        parcel.readTypedList(itemAncillaryTasks, MaintenanceTask.CREATOR);
    }

    /**
     * Returns null when the chart has no "maintenanceTable" schedule or that schedule has no miles
     * boundaries, and an empty list when context is null; otherwise it returns the filtered items.
     * maintChart must be non-null whenever context is.
     */
    public static ArrayList<PelvizoMaintRecommendedItem> buildCompleteScheduleItemsList(Context context,
                                                                       TweddleMaintenanceChart maintChart){
        ArrayList<PelvizoMaintRecommendedItem> result = new ArrayList<>();
        PelvizoMaintRecommendedItem currentItem;

        if (context != null) {
            TweddleMaintSchedule schedule = maintChart.getScheduleByType("maintenanceTable");

            if (schedule == null) {
                return null;
            }

            //Get the boundary data, indicating all times/miles
            ArrayList<ItemBoundary> mileBoundaries = schedule.getBoundaryListByType("miles");
            ArrayList<ItemBoundary> yearsBoundaries = schedule.getBoundaryListByType("years");
            ArrayList<ItemBoundary> monthsBoundaries = schedule.getBoundaryListByType("months");

            if (mileBoundaries == null) {
                //no milage data to sort
                return null;
            }

            NumberFormat decimalFormatter = NumberFormat.getIntegerInstance(Locale.US);
            ItemBoundary boundary;
            String boundaryString;
            // Starts at 1, so the first miles boundary never becomes an item; i is used as the
            // same index into the years and months lists.
            for(int i = 1; i < mileBoundaries.size(); i++){
                currentItem = new PelvizoMaintRecommendedItem();
                currentItem.setBoundaryIndex(i);

                boundary = null;
                int milesValue;
                try {
                    // The US integer formatter accepts grouping commas, so "7,500" parses to 7500;
                    // a value it cannot parse skips this boundary and leaves a gap in the item
                    // indices.
                    milesValue = decimalFormatter.parse(mileBoundaries.get(i).getValue()).intValue();
                }
                catch (ParseException e) {
                    if (PelvizoApp.getInstance() != null) {
                        PelvizoApp.getInstance().log(TAG, "Error parsing miles boundary!");
                    }
                    continue;
                }
                // A parsed -1 leaves milesBoundary at 0, but -1 is still passed below as the
                // quantity that picks the plural form.
                if (milesValue != -1) {
                    currentItem.setMilesBoundary(milesValue);
                }

                // The quantity picks the plural form, while the raw boundary text rather than the
                // parsed number is inserted, so "7,500" keeps its comma in the title.
                boundaryString =
                            context.getResources().getQuantityString(R.plurals.App_Unit_Miles_Formatted_Plural
                                                                    , milesValue
                                                                    , mileBoundaries.get(i).getValue());

                String timesString = "";

                // Years take priority over months: months are used only when the years list is
                // missing or too short for index i; with neither, the title is just the miles
                // text.
                if (yearsBoundaries != null && i < yearsBoundaries.size()) {
                    boundary = yearsBoundaries.get(i);
                    timesString = " or " + boundary.getValue() + " Years";
                }
                else if (monthsBoundaries != null && i < monthsBoundaries.size()) {
                    boundary = monthsBoundaries.get(i);
                    timesString = " or " + boundary.getValue() + " Months";
                }

                currentItem.setItemTitle(boundaryString + timesString);

                /*Tasks without boundaryIndices are added to every item; tasks with boundaryIndices
                * which do not match the current boundary index are ignored for the item*/
                result.add(currentItem);
            }

            //Once all items have been created, assign each one the tasks for its boundary index
            PelvizoMaintRecommendedItem item;
            // Example: a task with indices [2, 4] joins only the items with boundary index 2 and
            // 4, while a task with null or empty indices joins every item.
            for(int i = 0; i < result.size(); i++){
                item = result.get(i);
                ArrayList<MaintenanceTask> tmp = new ArrayList<>();
                List<MaintenanceTask> tasks = schedule.getRecommendedMaintenanceTasks();
                for(MaintenanceTask task : tasks) {
                    if (task.getBoundaryIndices() == null || task.getBoundaryIndices().isEmpty()) {
                        tmp.add(task);
                    } else {
                        for (Integer boundaryIndex : task.getBoundaryIndices()) {
                            if (boundaryIndex == item.getBoundaryIndex()) {
                                tmp.add(task);
                                break;
                            }
                        }
                    }
                }//for
                //add the items task list to the item
                item.setItemTasks(tmp);
            }//for
        }//if context != null

        //have a list setup correctly
        ArrayList<PelvizoMaintRecommendedItem> filteredItems = new ArrayList<>();
        // Also reached when context is null; result is then empty and an empty list is returned.
        // Only items with at least three tasks are kept, so three or more index-free tasks let
        // every item through.
        for (PelvizoMaintRecommendedItem item : result) {
            //only keep items with more than two tasks
            if (item.getItemTasks().size() > 2) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }
}
