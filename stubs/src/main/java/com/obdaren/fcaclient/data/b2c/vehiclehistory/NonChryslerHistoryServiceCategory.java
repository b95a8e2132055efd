/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A service category that the user's own records can name (code and label).
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

public class NonChryslerHistoryServiceCategory {

    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
