/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A vehicle as the scheduling service knows it (by VIN, or by year, make, model, transmission,
 * engine and drive), with the link to its model's services. The app marks it as a company car
 * and records how it was found (VehicleType 1 VIN lookup, 2 typed or scanned VIN, 3 year/make/model).
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSVehicle implements Serializable {
    public boolean isCompanyCar;
    public int VehicleType;
    public int manufacturerId;

    private String vin;
    private Attribute make;
    private Attribute year;
    private Attribute model;
    private Attribute transmission;
    private Attribute engine;
    private Attribute train;
    private OSSLink modelInfoLink;

    public OSSVehicle(String vin, int manufacturerId, String make, String year, String model, String transmission,
                      String engine, String train, OSSLink modelInfoLink) {
        this.vin = vin;
        this.manufacturerId = manufacturerId;
        this.make = new Attribute(make);
        this.year = new Attribute(year);
        this.model = new Attribute(model);
        this.transmission = new Attribute(transmission);
        this.engine = new Attribute(engine);
        this.train = new Attribute(train);
        this.modelInfoLink = modelInfoLink;
    }

    public String getVin() {
        return vin;
    }

    public Attribute getMake() {
        return make;
    }

    public Attribute getYear() {
        return year;
    }

    public Attribute getModel() {
        return model;
    }

    public Attribute getTransmission() {
        return transmission;
    }

    public Attribute getEngine() {
        return engine;
    }

    public Attribute getTrain() {
        return train;
    }

    public OSSLink getModelInfoLink() {
        return modelInfoLink;
    }

    /** Year, make and model, e.g. "2019 Jeep Wrangler". */
    public String getVehicleName() {
        return join(" ", year, make, model);
    }

    /** Transmission, engine and drive, e.g. "8-Speed Automatic, 3.6L V6, 4X4". */
    public String getSpecification() {
        return join(", ", transmission, engine, train);
    }

    private static String join(String separator, Attribute... parts) {
        StringBuilder text = new StringBuilder();
        for (Attribute part : parts) {
            if (part != null && part.getName() != null && !part.getName().isEmpty()) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(part.getName());
            }
        }
        return text.toString();
    }

    public static String serialize(OSSVehicle vehicle) {
        return OSSJson.GSON.toJson(vehicle);
    }

    public static OSSVehicle deserialize(String json) {
        return OSSJson.GSON.fromJson(json, OSSVehicle.class);
    }

    /** One named part of the description (year, make, model, transmission, engine, drive). */
    public static class Attribute implements Serializable {
        private String name;

        public Attribute(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
