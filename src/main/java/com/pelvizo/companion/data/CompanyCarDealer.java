/*
 * Data bean with private fields and no setters or constructor logic, so its values can only be
 * filled by reflection-based deserialization. Any key absent from the source leaves the matching
 * getter returning null.
 */
package com.pelvizo.companion.data;

/**
 * A company car tire repair dealer from assets/json/tire_dealers.json. The dealer code and location
 * sequence fetch its full details from the dealer service; the address is the fallback.
 */
public class CompanyCarDealer {

    private String name;
    private String address;
    private String city;
    private String state;
    private String dealerCode;
    private String locationSeq;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getDealerCode() {
        return dealerCode;
    }

    public String getLocationSeq() {
        return locationSeq;
    }
}
