/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * One service of an MSXI maintenance chart and the indexes of the intervals it is due at; a heading
 * has none.
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class Service {

    private final String description;
    private final ArrayList<Integer> intervals;

    public Service(String description, ArrayList<Integer> intervals) {
        this.description = description;
        this.intervals = intervals;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Integer> getIntervals() {
        return intervals;
    }
}
