/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One dealer in a dealer answer: its code and location sequence, and its location details.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import java.util.ArrayList;

public class DealerData {

    private final String dealerCode;
    private final String locationSeq;
    private final ArrayList<DealerObject> dealerObjects;

    public DealerData(String dealerCode, String locationSeq, ArrayList<DealerObject> dealerObjects) {
        this.dealerCode = dealerCode;
        this.locationSeq = locationSeq;
        this.dealerObjects = dealerObjects;
    }

    public String getDealerCode() {
        return dealerCode;
    }

    public String getLocationSeq() {
        return locationSeq;
    }

    public ArrayList<DealerObject> getDealerObjects() {
        return dealerObjects;
    }
}
