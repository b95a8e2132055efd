/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The equipment of a vehicle's class (model and year): standard, special, dealer-installed and
 * optional equipment. Optional equipment comes in lists by id; list "P2" holds the paint, its
 * first item's code being the paint code.
 */
package com.obdaren.fcaclient.data.brand.vehicleequipment;

import com.google.gson.Gson;

import java.util.ArrayList;

public class VehicleClassEquipmentDetails {

    private static final Gson GSON = new Gson();

    public static class Equipment {
        private String code;
        private String desc;

        public Equipment(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() { return code; }

        public String getDesc() { return desc; }
    }

    public static class EquipmentListItem {
        private String id;
        private String desc;
        private ArrayList<Equipment> equipment;

        public EquipmentListItem(String id, String desc, ArrayList<Equipment> equipment) {
            this.id = id;
            this.desc = desc;
            this.equipment = equipment;
        }

        public String getId() { return id; }

        public String getDesc() { return desc; }

        public ArrayList<Equipment> getEquipment() { return equipment; }
    }

    private String modelYear;
    private String model;
    private ArrayList<Equipment> standardEquipment;
    private ArrayList<Equipment> specialEquipment;
    private ArrayList<Equipment> dealerInstalledEquipment;
    private ArrayList<EquipmentListItem> optionalEquipment;

    public VehicleClassEquipmentDetails(String modelYear, String model, ArrayList<Equipment> standardEquipment,
                                        ArrayList<Equipment> specialEquipment, ArrayList<Equipment> dealerInstalledEquipment,
                                        ArrayList<EquipmentListItem> optionalEquipment) {
        this.modelYear = modelYear;
        this.model = model;
        this.standardEquipment = standardEquipment;
        this.specialEquipment = specialEquipment;
        this.dealerInstalledEquipment = dealerInstalledEquipment;
        this.optionalEquipment = optionalEquipment;
    }

    public String getModelYear() { return modelYear; }

    public String getModel() { return model; }

    public ArrayList<EquipmentListItem> getOptionalEquipment() { return optionalEquipment; }

    public ArrayList<Equipment> getStandardEquipmentConsolidatedChildList() { return standardEquipment; }

    public ArrayList<Equipment> getSpecialEquipmentConsolidatedChildList() { return specialEquipment; }

    public ArrayList<Equipment> getDealerInstalledEquipmentConsolidatedChildList() { return dealerInstalledEquipment; }

    /** The items of every optional equipment list, one after another. */
    public ArrayList<Equipment> getOptionEquipmentConsolidatedChildList() {
        ArrayList<Equipment> all = new ArrayList<>();
        if (optionalEquipment != null) {
            for (EquipmentListItem item : optionalEquipment) {
                if (item.getEquipment() != null) {
                    all.addAll(item.getEquipment());
                }
            }
        }
        return all;
    }

    /** The details as text, for a fragment argument; read back with deserialize. */
    public String serialize() {
        return GSON.toJson(this);
    }

    /** Throws JsonParseException when the text isn't equipment details. */
    public static VehicleClassEquipmentDetails deserialize(String json) {
        return GSON.fromJson(json, VehicleClassEquipmentDetails.class);
    }
}
