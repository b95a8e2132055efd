/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The free start times of a department or an advisor, in time order.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSTimeSegmentCollection {
    private ArrayList<OSSTimeSegment> segments = new ArrayList<>();

    public ArrayList<OSSTimeSegment> getAllAvailableSegments() {
        return segments;
    }

    public void setSegments(ArrayList<OSSTimeSegment> segments) {
        this.segments = segments;
    }
}
