/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The makes of the year/make/model catalogue.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class ManufacturerResponseModel {
    public List<Manufacturer> manufacturers;

    public ManufacturerResponseModel(List<Manufacturer> manufacturers) {
        this.manufacturers = manufacturers;
    }
}
