/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A Jeep vehicle's Jeep Wave contract: enrolment status code ("C" current, "R" renewed, "E" expired,
 * "N" not enrolled) and, when enrolled, the contract's number and end date.
 */
package com.obdaren.fcaclient.data.vadb;

public class JeepWaveResponseModel {

    private String vin;
    private String enrollmentStatusCode;
    private String contractNumber;
    private String expirationDate;

    public JeepWaveResponseModel(String vin, String enrollmentStatusCode, String contractNumber, String expirationDate) {
        this.vin = vin;
        this.enrollmentStatusCode = enrollmentStatusCode;
        this.contractNumber = contractNumber;
        this.expirationDate = expirationDate;
    }

    public String getVin() {
        return vin;
    }

    public String getEnrollmentStatusCode() {
        return enrollmentStatusCode;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }
}
