/*
 * Holds the offline model as a list of vehicles keyed by their year/make/model string. The add
 * methods look up a vehicle by exact string match and create it on first use, so files can be
 * added in any order. The list given to the constructor is the one that grows.
 */
package com.pelvizo.companion.features.offline.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Everything saved for offline use, by vehicle. OfflineActivity fills it from the files it finds;
 * a video and its thumbnail may be found in either order.
 */
public class OfflineData implements Serializable {

    private final ArrayList<OfflineVehicle> vehicles;

    public OfflineData(ArrayList<OfflineVehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public ArrayList<OfflineVehicle> getVehicles() {
        return vehicles;
    }

    public void addManualForVehicle(String ymm, String manualPath) {
        getOrAddVehicle(ymm).getManuals().add(new OfflineManual(manualPath));
    }

    public void addVideoForVehicle(String ymm, String videoPath) {
        getOrAddVehicle(ymm).getOrAddVideo(videoPath);
    }

    public void addThumbForVideo(String ymm, String thumbPath, String videoPath) {
        getOrAddVehicle(ymm).getOrAddVideo(videoPath).setThumbPath(thumbPath);
    }

    /**
     * A linear search with equals. "2019 Make Model" and "2019 make model" would become two
     * separate vehicles. A new vehicle is appended, so vehicles keep the order in which they were
     * first seen.
     */
    private OfflineVehicle getOrAddVehicle(String ymm) {
        for (OfflineVehicle vehicle : vehicles) {
            if (vehicle.getYmm().equals(ymm)) {
                return vehicle;
            }
        }
        OfflineVehicle vehicle = new OfflineVehicle(ymm);
        vehicles.add(vehicle);
        return vehicle;
    }
}
