/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One day of a dealer department's hours: closed, or open from a time to a time ("9:00" "AM").
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.annotations.Expose;

public class DealerDepartmentDay {

    public static class Time {
        @Expose
        private String time;
        @Expose
        private String ampm;

        public Time(String time, String ampm) {
            this.time = time;
            this.ampm = ampm;
        }

        public String getTime() {
            return time;
        }

        public String getAmpm() {
            return ampm;
        }
    }

    @Expose
    private boolean closed;
    @Expose
    private Time open;
    @Expose
    private Time close;

    public DealerDepartmentDay(boolean closed, Time open, Time close) {
        this.closed = closed;
        this.open = open;
        this.close = close;
    }

    public boolean isClosed() {
        return closed;
    }

    public Time getOpen() {
        return open;
    }

    public Time getClose() {
        return close;
    }
}
