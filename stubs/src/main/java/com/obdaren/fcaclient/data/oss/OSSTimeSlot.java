/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The room left in a time segment, by name: "transportation-options:CODE" counts the
 * appointments with that transportation option that the segment can still take.
 */
package com.obdaren.fcaclient.data.oss;

public class OSSTimeSlot {
    private String name;
    private int count;

    public OSSTimeSlot(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
