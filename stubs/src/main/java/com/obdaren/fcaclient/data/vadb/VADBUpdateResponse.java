/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The vehicle account service's answer to an update. The preferred-dealer calls fill the dealer
 * code and location sequence; vehicle discovery lists the VINs it added.
 */
package com.obdaren.fcaclient.data.vadb;

import java.util.ArrayList;

public class VADBUpdateResponse {

    public String status;
    public String message;
    public String globalPrefDealer;
    public String globalPrefDealerLocation;
    public ArrayList<String> addedVins;

    public VADBUpdateResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }
}
