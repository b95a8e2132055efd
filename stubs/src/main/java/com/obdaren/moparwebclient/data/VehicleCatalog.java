/*
 * Stand-in for the maker's backend client library (com.obdaren.moparwebclient), which no registry serves.
 * The vehicle catalogue: model years (ascending) to brands (as the catalogue names them, "Alfa Romeo",
 * "Fiat") to models (the name shown, to the name the manuals service takes).
 */
package com.obdaren.moparwebclient.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class VehicleCatalog {

    /** The brands of one year. */
    public static class Brands {
        private final Map<String, Models> map = new LinkedHashMap<>();

        public Map<String, Models> getMap() {
            return map;
        }
    }

    /** The models of one brand in one year: display name to the manuals service's model name. */
    public static class Models {
        private final Map<String, String> map = new LinkedHashMap<>();

        public Map<String, String> getMap() {
            return map;
        }
    }

    private final TreeMap<String, Brands> yearsMap = new TreeMap<>();

    public Map<String, Brands> getYearsMap() {
        return yearsMap;
    }

    /** Adds a model to the catalogue. */
    public void add(String year, String brand, String model, String modelName) {
        Brands brands = yearsMap.get(year);
        if (brands == null) {
            brands = new Brands();
            yearsMap.put(year, brands);
        }
        Models models = brands.getMap().get(brand);
        if (models == null) {
            models = new Models();
            brands.getMap().put(brand, models);
        }
        models.getMap().put(model, modelName);
    }
}
