/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A how-to video of the vehicle video catalogue (MSXI), hosted on YouTube: its title and YouTube id.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Videos implements Parcelable {

    private final String title;
    private final String youtubeId;

    public Videos(String title, String youtubeId) {
        this.title = title;
        this.youtubeId = youtubeId;
    }

    protected Videos(Parcel in) {
        title = in.readString();
        youtubeId = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(youtubeId);
    }

    public static final Creator<Videos> CREATOR = new Creator<Videos>() {
        @Override
        public Videos createFromParcel(Parcel in) {
            return new Videos(in);
        }

        @Override
        public Videos[] newArray(int size) {
            return new Videos[size];
        }
    };
}
