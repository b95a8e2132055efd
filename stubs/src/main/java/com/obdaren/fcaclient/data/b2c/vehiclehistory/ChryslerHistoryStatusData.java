/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The dealer service records of one VIN.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import java.util.ArrayList;

public class ChryslerHistoryStatusData {

    private HistoryObject historyObject;

    public ChryslerHistoryStatusData(String vin, ArrayList<ChryslerHistoryItem> historyItems) {
        historyObject = new HistoryObject();
        historyObject.vin = vin;
        historyObject.historyItems = historyItems;
    }

    public HistoryObject getHistoryObject() {
        return historyObject;
    }

    public static class HistoryObject {
        private String vin;
        private ArrayList<ChryslerHistoryItem> historyItems;

        public String getVin() {
            return vin;
        }

        public ArrayList<ChryslerHistoryItem> getHistoryItems() {
            return historyItems;
        }
    }
}
