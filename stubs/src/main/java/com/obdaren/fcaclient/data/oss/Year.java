/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A model year of one make in the year/make/model catalogue.
 */
package com.obdaren.fcaclient.data.oss;

public class Year {
    public String name;

    public Year(String name) {
        this.name = name;
    }
}
