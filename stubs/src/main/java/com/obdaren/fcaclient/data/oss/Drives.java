/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A drive train offered with one transmission and engine of a year, make and model.
 */
package com.obdaren.fcaclient.data.oss;

public class Drives {
    public String id;
    public String name;

    public Drives(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
