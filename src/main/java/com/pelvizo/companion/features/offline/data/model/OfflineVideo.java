/*
 * One saved video and its optional thumbnail. The video path is fixed at construction, while
 * OfflineData sets the thumbnail later, when the thumbnail file turns up.
 */
package com.pelvizo.companion.features.offline.data.model;

import java.io.Serializable;

/**
 * A how-to video saved for offline use, with its thumbnail picture when one was saved.
 */
public class OfflineVideo implements Serializable {

    private final String videoPath;
    private String thumbPath;

    public OfflineVideo(String videoPath) {
        this.videoPath = videoPath;
    }

    /** The absolute path of the video file. */
    public String getVideoPath() {
        return videoPath;
    }

    /** The absolute path of the thumbnail, or null. */
    public String getThumbPath() {
        return thumbPath;
    }

    /**
     * Called from OfflineData.addThumbForVideo. A later call replaces the earlier path.
     */
    void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
}
