/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A way to come to the appointment or get around meanwhile (wait, drop off, shuttle, loaner).
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSTransportation implements Serializable {
    private String code;
    private String description;

    public OSSTransportation(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
