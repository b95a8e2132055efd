/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The mileage of the vehicle at an appointment.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSMileage implements Serializable {
    private int value;
    private String unit;

    public OSSMileage(int value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }
}
