/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * One table of a maintenance chart. Its boundaries are columns, one list per type ("miles", "years",
 * "months", or "text" for a tips table), each starting with its heading at position 0; a task lists
 * the positions it is due at, or none (null) when it is a heading of the table.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TweddleMaintSchedule {

    /** One cell of a boundary column. */
    public static class ItemBoundary {
        private final String type;
        private final String value;

        public ItemBoundary(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /** A task of the table: what to do, a footnote, and the boundary positions it is due at. */
    public static class MaintenanceTask implements Parcelable {
        private String description;
        private String footnote;
        private ArrayList<Integer> boundaryIndices;

        public MaintenanceTask() {
        }

        public MaintenanceTask(String description, String footnote, ArrayList<Integer> boundaryIndices) {
            this.description = description;
            this.footnote = footnote;
            this.boundaryIndices = boundaryIndices;
        }

        protected MaintenanceTask(Parcel in) {
            description = in.readString();
            footnote = in.readString();
            if (in.readInt() == 1) {
                boundaryIndices = new ArrayList<>();
                in.readList(boundaryIndices, Integer.class.getClassLoader());
            }
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getFootnote() {
            return footnote;
        }

        public List<Integer> getBoundaryIndices() {
            return boundaryIndices;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeString(footnote);
            // A null list (a heading) stays null after the trip.
            dest.writeInt(boundaryIndices != null ? 1 : 0);
            if (boundaryIndices != null) {
                dest.writeList(boundaryIndices);
            }
        }

        public static final Creator<MaintenanceTask> CREATOR = new Creator<MaintenanceTask>() {
            @Override
            public MaintenanceTask createFromParcel(Parcel in) {
                return new MaintenanceTask(in);
            }

            @Override
            public MaintenanceTask[] newArray(int size) {
                return new MaintenanceTask[size];
            }
        };
    }

    private final String type;
    private final ArrayList<ArrayList<ItemBoundary>> scheduleItemBoundaries;
    private final ArrayList<MaintenanceTask> recommendedMaintenanceTasks;

    public TweddleMaintSchedule(String type, ArrayList<ArrayList<ItemBoundary>> scheduleItemBoundaries,
                                ArrayList<MaintenanceTask> recommendedMaintenanceTasks) {
        this.type = type;
        this.scheduleItemBoundaries = scheduleItemBoundaries;
        this.recommendedMaintenanceTasks = recommendedMaintenanceTasks;
    }

    public String getType() {
        return type;
    }

    public ArrayList<ArrayList<ItemBoundary>> getScheduleItemBoundaries() {
        return scheduleItemBoundaries;
    }

    public ArrayList<MaintenanceTask> getRecommendedMaintenanceTasks() {
        return recommendedMaintenanceTasks;
    }

    /** The boundary column of that type ("miles", "years", "months"), or null. */
    public ArrayList<ItemBoundary> getBoundaryListByType(String type) {
        for (ArrayList<ItemBoundary> column : scheduleItemBoundaries) {
            if (!column.isEmpty() && column.get(0).getType().equals(type)) {
                return column;
            }
        }
        return null;
    }
}
