/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * The videos of one vehicle, the vehicle's own first.
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class HowToVideoMSXIYoutubeResponse {

    private final ArrayList<Videos> videos;

    public HowToVideoMSXIYoutubeResponse(ArrayList<Videos> videos) {
        this.videos = videos;
    }

    public ArrayList<Videos> getVideos() {
        return videos;
    }
}
