/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * One row of a maintenance detail page: a heading (title) or an item (description), the other null.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MSXIMaintenanceRecommendedChart implements Parcelable {

    private final String title;
    private final String description;

    public MSXIMaintenanceRecommendedChart(String title, String description) {
        this.title = title;
        this.description = description;
    }

    protected MSXIMaintenanceRecommendedChart(Parcel in) {
        title = in.readString();
        description = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Creator<MSXIMaintenanceRecommendedChart> CREATOR = new Creator<MSXIMaintenanceRecommendedChart>() {
        @Override
        public MSXIMaintenanceRecommendedChart createFromParcel(Parcel in) {
            return new MSXIMaintenanceRecommendedChart(in);
        }

        @Override
        public MSXIMaintenanceRecommendedChart[] newArray(int size) {
            return new MSXIMaintenanceRecommendedChart[size];
        }
    };
}
