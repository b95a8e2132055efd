/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The engines of one year, make, model and transmission.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class EngineResponseModel {
    public List<Cylinder> cylinders;

    public EngineResponseModel(List<Cylinder> cylinders) {
        this.cylinders = cylinders;
    }
}
