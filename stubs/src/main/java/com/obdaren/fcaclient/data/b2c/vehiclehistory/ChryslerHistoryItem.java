/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One dealer service record of a vehicle.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import java.util.Date;

public class ChryslerHistoryItem {

    private Date serviceDate;
    private int odometer;
    private String dealerName;
    private String dealerCity;
    private String dealerState;
    private String description;

    public ChryslerHistoryItem(Date serviceDate, int odometer, String dealerName, String dealerCity,
                               String dealerState, String description) {
        this.serviceDate = serviceDate;
        this.odometer = odometer;
        this.dealerName = dealerName;
        this.dealerCity = dealerCity;
        this.dealerState = dealerState;
        this.description = description;
    }

    public Date getServiceDate() {
        return serviceDate;
    }

    public int getOdometer() {
        return odometer;
    }

    public String getDealerName() {
        return dealerName;
    }

    public String getDealerCity() {
        return dealerCity;
    }

    public String getDealerState() {
        return dealerState;
    }

    public String getDescription() {
        return description;
    }
}
