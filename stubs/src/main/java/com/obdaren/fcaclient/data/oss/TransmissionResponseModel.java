/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The transmissions of one year, make and model.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class TransmissionResponseModel {
    public List<Transmission> transmissions;

    public TransmissionResponseModel(List<Transmission> transmissions) {
        this.transmissions = transmissions;
    }
}
