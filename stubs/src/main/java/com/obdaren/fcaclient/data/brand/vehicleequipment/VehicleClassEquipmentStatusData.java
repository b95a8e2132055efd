/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The answer of an equipment lookup by VIN.
 */
package com.obdaren.fcaclient.data.brand.vehicleequipment;

public class VehicleClassEquipmentStatusData {

    private final VehicleClassEquipmentDetails vehicleDetails;

    public VehicleClassEquipmentStatusData(VehicleClassEquipmentDetails vehicleDetails) {
        this.vehicleDetails = vehicleDetails;
    }

    public VehicleClassEquipmentDetails getVehicleDetails() {
        return vehicleDetails;
    }
}
