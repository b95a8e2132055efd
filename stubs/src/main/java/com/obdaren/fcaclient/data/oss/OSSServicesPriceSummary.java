/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The price of the chosen services: the total, and the two taxes it includes.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSServicesPriceSummary implements Serializable {
    private float total;
    private float taxes;
    private float taxesGt;

    public OSSServicesPriceSummary(float total, float taxes, float taxesGt) {
        this.total = total;
        this.taxes = taxes;
        this.taxesGt = taxesGt;
    }

    public float getTotal() {
        return total;
    }

    public float getTaxes() {
        return taxes;
    }

    public float getTaxesGt() {
        return taxesGt;
    }
}
