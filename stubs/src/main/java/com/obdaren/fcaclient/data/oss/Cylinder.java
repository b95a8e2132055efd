/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * An engine offered with one transmission of a year, make and model.
 */
package com.obdaren.fcaclient.data.oss;

public class Cylinder {
    public String id;
    public String name;

    public Cylinder(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
