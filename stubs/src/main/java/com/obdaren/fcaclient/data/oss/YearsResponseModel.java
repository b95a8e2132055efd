/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The model years of one make, newest first.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class YearsResponseModel {
    public List<Year> years;

    public YearsResponseModel(List<Year> years) {
        this.years = years;
    }
}
