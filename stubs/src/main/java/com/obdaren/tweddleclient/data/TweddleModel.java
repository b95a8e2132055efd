/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A model as the manuals service names it: the year, the brand and the model name its other calls
 * take (e.g. "grandcherokee"), with the name shown to the user.
 */
package com.obdaren.tweddleclient.data;

public class TweddleModel {

    private final String year;
    private final String brand;
    private final String modelName;
    private final String displayName;

    public TweddleModel(String year, String brand, String modelName, String displayName) {
        this.year = year;
        this.brand = brand;
        this.modelName = modelName;
        this.displayName = displayName;
    }

    public String getYear() {
        return year;
    }

    public String getBrand() {
        return brand;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
