/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A group of tips of an MSXI maintenance chart: its title and its items.
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class Ancillary {

    private final String title;
    private final ArrayList<String> services;

    public Ancillary(String title, ArrayList<String> services) {
        this.title = title;
        this.services = services;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getServices() {
        return services;
    }
}
