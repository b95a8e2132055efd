/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A transmission offered for one year, make and model.
 */
package com.obdaren.fcaclient.data.oss;

public class Transmission {
    public String id;
    public String name;

    public Transmission(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
