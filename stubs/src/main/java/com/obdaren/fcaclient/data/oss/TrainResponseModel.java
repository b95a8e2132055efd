/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The drive trains of one year, make, model, transmission and engine.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class TrainResponseModel {
    public List<Drives> drives;

    public TrainResponseModel(List<Drives> drives) {
        this.drives = drives;
    }
}
