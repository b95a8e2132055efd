/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The service contracts found for a VIN and owner's last name (empty when none).
 */
package com.obdaren.fcaclient.data.brand.servicecontract;

import java.util.ArrayList;

public class ServiceContractStatusData {

    private final ArrayList<ServiceContractItem> contracts;

    public ServiceContractStatusData(ArrayList<ServiceContractItem> contracts) {
        this.contracts = contracts;
    }

    public ArrayList<ServiceContractItem> getContracts() {
        return contracts;
    }
}
