/*
 * Groups one vehicle's saved files. Both lists start empty and are handed out directly.
 * OfflineData adds manuals through getManuals, while videos go through getOrAddVideo so that each
 * path appears only once.
 */
package com.pelvizo.companion.features.offline.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The manuals and videos saved for one vehicle, known by its year, make and model ("2019 Jeep
 * Cherokee") as taken from the file names.
 */
public class OfflineVehicle implements Serializable {

    private final String ymm;
    private final ArrayList<OfflineManual> manuals = new ArrayList<>();
    private final ArrayList<OfflineVideo> videos = new ArrayList<>();

    public OfflineVehicle(String ymm) {
        this.ymm = ymm;
    }

    public String getYmm() {
        return ymm;
    }

    public ArrayList<OfflineManual> getManuals() {
        return manuals;
    }

    public ArrayList<OfflineVideo> getVideos() {
        return videos;
    }

    /**
     * The video saved at this path, added first if it isn't known yet.
     */
    OfflineVideo getOrAddVideo(String videoPath) {
        for (OfflineVideo video : videos) {
            if (video.getVideoPath().equals(videoPath)) {
                return video;
            }
        }
        OfflineVideo video = new OfflineVideo(videoPath);
        videos.add(video);
        return video;
    }
}
