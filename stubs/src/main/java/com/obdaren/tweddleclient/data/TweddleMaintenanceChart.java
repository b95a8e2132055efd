/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A maintenance chart of the manuals service ("Normal Operation"): its schedules,
 * a "maintenanceTable" (intervals and the tasks due at each) and an "ancillaryTable" (tips).
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class TweddleMaintenanceChart {

    private final String chartTitle;
    private final ArrayList<TweddleMaintSchedule> schedules;

    public TweddleMaintenanceChart(String chartTitle, ArrayList<TweddleMaintSchedule> schedules) {
        this.chartTitle = chartTitle;
        this.schedules = schedules;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public ArrayList<TweddleMaintSchedule> getSchedules() {
        return schedules;
    }

    /** The chart's schedule of that type, or null. */
    public TweddleMaintSchedule getScheduleByType(String type) {
        for (TweddleMaintSchedule schedule : schedules) {
            if (schedule.getType().equals(type)) {
                return schedule;
            }
        }
        return null;
    }
}
