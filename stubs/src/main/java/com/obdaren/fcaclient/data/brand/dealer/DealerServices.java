/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The services a dealer offers for one of the brands it sells (brand code "C" Chrysler, "Y" Alfa
 * Romeo, "X" FIAT, "J" Jeep, "R" Ram, "D" Dodge).
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class DealerServices {

    public static final String PUDO = "PUDO";
    public static final String OLSS = "OLSS";
    public static final String BUSINESS_LINK = "BUSINESS_LINK";
    public static final String SHUTTLE = "SHUTTLE";
    public static final String CPOV = "CPOV";
    public static final String LUBE = "LUBE";
    public static final String PROTECTION = "PROTECTION";
    public static final String ACCESSORIES = "ACCESSORIES";
    public static final String SAT = "SAT";
    public static final String RENTAL = "RENTAL";
    public static final String SPANISH = "SPANISH";
    public static final String CUSTOMER_FIRST = "CUSTOMER_FIRST";

    @Expose
    private String brandCode;
    @Expose
    private ArrayList<String> services;

    public DealerServices(String brandCode, List<String> services) {
        this.brandCode = brandCode;
        this.services = new ArrayList<>(services);
    }

    public String getBrandCode() {
        return brandCode;
    }

    public boolean has(String service) {
        return services != null && services.contains(service);
    }
}
