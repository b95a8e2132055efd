/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A customer match request: the user's contact data and the links of the user's vehicles.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSMatchedCustomer implements Serializable {
    private OSSMiniCustomer customer;
    private OSSVehicleLinks vehicles;

    public OSSMatchedCustomer(OSSMiniCustomer customer, OSSVehicleLinks vehicles) {
        this.customer = customer;
        this.vehicles = vehicles;
    }

    public OSSMiniCustomer getCustomer() {
        return customer;
    }

    public OSSVehicleLinks getVehicles() {
        return vehicles;
    }
}
