/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A start time for an appointment, with the room left in it.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;
import java.util.Date;

public class OSSTimeSegment {
    private Date time;
    private boolean available;
    private ArrayList<OSSTimeSlot> slots = new ArrayList<>();

    public OSSTimeSegment() {
    }

    public OSSTimeSegment(Date time, boolean available, ArrayList<OSSTimeSlot> slots) {
        this.time = time;
        this.available = available;
        this.slots = slots;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public ArrayList<OSSTimeSlot> getSlots() {
        return slots;
    }
}
