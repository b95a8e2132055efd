/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A dealer search answer: the centre of the search (null when the place wasn't found) and the
 * dealers, nearest first.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import java.util.ArrayList;

public class GetDealersData {

    private final String geoCenterLatitude;
    private final String geoCenterLongitude;
    private final ArrayList<DealerData> dealer;

    public GetDealersData(String geoCenterLatitude, String geoCenterLongitude, ArrayList<DealerData> dealer) {
        this.geoCenterLatitude = geoCenterLatitude;
        this.geoCenterLongitude = geoCenterLongitude;
        this.dealer = dealer;
    }

    public String getGeoCenterLatitude() {
        return geoCenterLatitude;
    }

    public String getGeoCenterLongitude() {
        return geoCenterLongitude;
    }

    public ArrayList<DealerData> getDealer() {
        return dealer;
    }

    @Override
    public String toString() {
        return "GetDealersData{centre=" + geoCenterLatitude + "," + geoCenterLongitude + ", dealers=" + dealer.size() + "}";
    }
}
