/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * One interval of an MSXI maintenance chart: its distance ("10,000" miles) and time (years or months,
 * the other null), and the indexes of the services due, ascending.
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class Interval {

    private final String distance;
    private final String years;
    private final String months;
    private final ArrayList<Integer> services;

    public Interval(String distance, String years, String months, ArrayList<Integer> services) {
        this.distance = distance;
        this.years = years;
        this.months = months;
        this.services = services;
    }

    public String getDistance() {
        return distance;
    }

    public String getYears() {
        return years;
    }

    public String getMonths() {
        return months;
    }

    public ArrayList<Integer> getServices() {
        return services;
    }
}
