/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The recall answer for one VIN: the vehicle it decodes to, and its recalls (null when none).
 */
package com.obdaren.fcaclient.data.brand.recall;

public class VinRecall {

    private final String vin;
    private final String modelYear;
    private final String make;
    private final String model;
    private final RecallDetails recallDetails;

    public VinRecall(String vin, String modelYear, String make, String model, RecallDetails recallDetails) {
        this.vin = vin;
        this.modelYear = modelYear;
        this.make = make;
        this.model = model;
        this.recallDetails = recallDetails;
    }

    public String getVin() { return vin; }

    public String getModelYear() { return modelYear; }

    public String getMake() { return make; }

    public String getModel() { return model; }

    public RecallDetails getRecallDetails() { return recallDetails; }
}
