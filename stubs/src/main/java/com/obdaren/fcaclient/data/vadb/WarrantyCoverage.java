/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One warranty coverage of a vehicle ("BAS" basic, "POW" powertrain): its terms, end and what is left.
 */
package com.obdaren.fcaclient.data.vadb;

import java.io.Serializable;

public class WarrantyCoverage implements Serializable {

    private String coverageCode;
    private String typeOfCoverage;
    private String originalCoverage;
    private String expiration;
    private String remaining;

    public WarrantyCoverage(String coverageCode, String typeOfCoverage, String originalCoverage,
                            String expiration, String remaining) {
        this.coverageCode = coverageCode;
        this.typeOfCoverage = typeOfCoverage;
        this.originalCoverage = originalCoverage;
        this.expiration = expiration;
        this.remaining = remaining;
    }

    public String getCoverageCode() { return coverageCode; }
    public String getTypeOfCoverage() { return typeOfCoverage; }
    public String getOriginalCoverage() { return originalCoverage; }
    public String getExpiration() { return expiration; }
    public String getRemaining() { return remaining; }
}
