/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The answer of a recall lookup: one entry per VIN asked for.
 */
package com.obdaren.fcaclient.data.brand.recall;

import java.util.ArrayList;

public class RecallStatusDataNew {

    private final ArrayList<VinRecall> vinRecall;

    public RecallStatusDataNew(ArrayList<VinRecall> vinRecall) {
        this.vinRecall = vinRecall;
    }

    public ArrayList<VinRecall> getVinRecall() {
        return vinRecall;
    }
}
