/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A how-to video of the older video catalogue: title, description, the video's address and its
 * thumbnail's.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

public class HowToVideo implements Parcelable {

    private final String title;
    private final String description;
    private final String url;
    private final String thumbnail;

    public HowToVideo(String title, String description, String url, String thumbnail) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.thumbnail = thumbnail;
    }

    protected HowToVideo(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        thumbnail = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(thumbnail);
    }

    public static final Creator<HowToVideo> CREATOR = new Creator<HowToVideo>() {
        @Override
        public HowToVideo createFromParcel(Parcel in) {
            return new HowToVideo(in);
        }

        @Override
        public HowToVideo[] newArray(int size) {
            return new HowToVideo[size];
        }
    };
}
