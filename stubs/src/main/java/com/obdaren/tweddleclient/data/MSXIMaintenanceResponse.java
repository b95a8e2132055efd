/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A maintenance chart of the vehicle maintenance service (MSXI): its title, its schedule (intervals
 * and services) and its tips (ancillary items).
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class MSXIMaintenanceResponse {

    private final String title;
    private final Maintenance maintenance;
    private final ArrayList<Ancillary> ancillary;

    public MSXIMaintenanceResponse(String title, Maintenance maintenance, ArrayList<Ancillary> ancillary) {
        this.title = title;
        this.maintenance = maintenance;
        this.ancillary = ancillary;
    }

    public String getTitle() {
        return title;
    }

    public Maintenance getMaintenance() {
        return maintenance;
    }

    public ArrayList<Ancillary> getAncillary() {
        return ancillary;
    }
}
