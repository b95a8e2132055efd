/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A make of the online service scheduling's year/make/model catalogue.
 */
package com.obdaren.fcaclient.data.oss;

public class Manufacturer {
    public int id;
    public String name;

    public Manufacturer(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
