/*
 * An immutable value for one saved manual. It is carried between fragments inside the Serializable
 * OfflineData.
 */
package com.pelvizo.companion.features.offline.data.model;

import java.io.Serializable;

/**
 * An owner's manual PDF saved for offline use.
 */
public class OfflineManual implements Serializable {

    private final String manualPath;

    public OfflineManual(String manualPath) {
        this.manualPath = manualPath;
    }

    /** The absolute path of the PDF. */
    public String getManualPath() {
        return manualPath;
    }
}
