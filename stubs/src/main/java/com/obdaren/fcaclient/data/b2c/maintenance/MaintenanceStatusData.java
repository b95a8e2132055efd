/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The vehicle account service's maintenance answer: the vehicle's last odometer reading and its date.
 */
package com.obdaren.fcaclient.data.b2c.maintenance;

import java.util.Date;

public class MaintenanceStatusData {

    private MileageSchedule mileageSchedule;

    public MaintenanceStatusData(int lastOdometerReading, Date lastOdometerReadingDate) {
        mileageSchedule = new MileageSchedule();
        mileageSchedule.lastOdometerReading = lastOdometerReading;
        mileageSchedule.lastOdometerReadingDate = lastOdometerReadingDate;
    }

    public MileageSchedule getMileageSchedule() {
        return mileageSchedule;
    }

    public static class MileageSchedule {
        private int lastOdometerReading;
        private Date lastOdometerReadingDate;

        public int getLastOdometerReading() {
            return lastOdometerReading;
        }

        public Date getLastOdometerReadingDate() {
            return lastOdometerReadingDate;
        }
    }
}
