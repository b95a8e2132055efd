/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A vehicle in the user's garage as the vehicle account service keeps it.
 */
package com.obdaren.fcaclient.data.vadb;

import java.util.ArrayList;

public class VADBVehicle {

    private String vin;
    private String year;
    /** The brand's simple name ("jeep", "alfaromeo"). */
    private String make;
    private String model;
    private String namePlateDesc;
    private String nickName;
    private boolean ownedVehicle;
    private boolean validVINVehicle;
    private boolean cvpEnabled;
    private boolean companyCar;
    /** yyyy-MM-dd, or null when unknown. */
    private String dateAquired;
    private ArrayList<Image> images;
    /** The last odometer reading known for the vehicle, 0 when none. */
    private int mileage;
    /** The factory warranty's coverages, or null when the service knows none. */
    private WarrantyResponse warranty;

    public String getVin() { return vin; }
    public void setVin(String vin) { this.vin = vin; }
    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }
    public String getMake() { return make; }
    public void setMake(String make) { this.make = make; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getNamePlateDesc() { return namePlateDesc; }
    public void setNamePlateDesc(String namePlateDesc) { this.namePlateDesc = namePlateDesc; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public boolean isOwnedVehicle() { return ownedVehicle; }
    public void setOwnedVehicle(boolean ownedVehicle) { this.ownedVehicle = ownedVehicle; }
    public boolean isValidVINVehicle() { return validVINVehicle; }
    public void setValidVINVehicle(boolean validVINVehicle) { this.validVINVehicle = validVINVehicle; }
    public boolean isCVPEnabled() { return cvpEnabled; }
    public void setCVPEnabled(boolean cvpEnabled) { this.cvpEnabled = cvpEnabled; }
    public boolean isCompanyCar() { return companyCar; }
    public String getDateAquired() { return dateAquired; }
    public void setDateAquired(String dateAquired) { this.dateAquired = dateAquired; }
    public ArrayList<Image> getImages() { return images; }
    public void setImages(ArrayList<Image> images) { this.images = images; }
    public int getMileage() { return mileage; }
    public void setMileage(int mileage) { this.mileage = mileage; }
    public WarrantyResponse getWarranty() { return warranty; }
    public void setWarranty(WarrantyResponse warranty) { this.warranty = warranty; }

    /** A photo the user attached to the vehicle. */
    public static class Image {
        private String imageId;
        private String imageToken;
        private String imageURL;

        public Image(String imageId, String imageToken, String imageURL) {
            this.imageId = imageId;
            this.imageToken = imageToken;
            this.imageURL = imageURL;
        }

        public String getImageId() { return imageId; }
        public String getImageToken() { return imageToken; }
        public String getImageURL() { return imageURL; }
    }
}
