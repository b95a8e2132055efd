/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The recalls of one VIN.
 */
package com.obdaren.fcaclient.data.brand.recall;

import java.util.ArrayList;

public class RecallDetails {

    private final ArrayList<Recall> recall;

    public RecallDetails(ArrayList<Recall> recall) {
        this.recall = recall;
    }

    public ArrayList<Recall> getRecall() {
        return recall;
    }
}
