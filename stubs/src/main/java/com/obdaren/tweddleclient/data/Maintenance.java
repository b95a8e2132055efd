/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * The schedule of an MSXI maintenance chart: the intervals, each listing the services due (indexes
 * into the services), and the services, each listing its intervals (none for a heading).
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class Maintenance {

    private final ArrayList<Interval> intervals;
    private final ArrayList<Service> services;

    public Maintenance(ArrayList<Interval> intervals, ArrayList<Service> services) {
        this.intervals = intervals;
        this.services = services;
    }

    public ArrayList<Interval> getIntervals() {
        return intervals;
    }

    public ArrayList<Service> getServices() {
        return services;
    }
}
