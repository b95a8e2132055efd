/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A vehicle's warranty coverages.
 */
package com.obdaren.fcaclient.data.vadb;

import java.io.Serializable;
import java.util.ArrayList;

public class WarrantyResponse implements Serializable {

    private String vin;
    private ArrayList<WarrantyCoverage> coverages;

    public WarrantyResponse(String vin, ArrayList<WarrantyCoverage> coverages) {
        this.vin = vin;
        this.coverages = coverages;
    }

    public String getVin() { return vin; }
    public ArrayList<WarrantyCoverage> getCoverages() { return coverages; }
}
