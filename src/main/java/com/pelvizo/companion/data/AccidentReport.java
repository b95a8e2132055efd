/*
 * Holds the data of one accident report in plain fields with getters and setters, and orders
 * reports by date. The getters return the stored lists and Date themselves, so changes made
 * through them change the report.
 */
package com.pelvizo.companion.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * One accident report the user documented: notes and photos (file paths) about the driver, the
 * damage and the location, and the map point with its address. The user id and the date identify
 * it; it is stored as JSON by UserManagerInterface.AccidentReportWriteTask. The natural order puts
 * the newest report first.
 */
public class AccidentReport implements Comparable<AccidentReport> {

    private String userId;
    private Date date;
    private String driverInfo;
    private ArrayList<String> driverImages;
    private String damageInfo;
    private ArrayList<String> damageImages;
    private String locationInfo;
    private String address;
    /**
     * Both coordinates are 0.0 until set.
     */
    private double latitude;
    private double longitude;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }

    public ArrayList<String> getDriverImages() {
        return driverImages;
    }

    public void setDriverImages(ArrayList<String> driverImages) {
        this.driverImages = driverImages;
    }

    public String getDamageInfo() {
        return damageInfo;
    }

    public void setDamageInfo(String damageInfo) {
        this.damageInfo = damageInfo;
    }

    public ArrayList<String> getDamageImages() {
        return damageImages;
    }

    public void setDamageImages(ArrayList<String> damageImages) {
        this.damageImages = damageImages;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Newest first; reports without a date go last.
     */
    @Override
    public int compareTo(AccidentReport other) {
        if (date == null || other.date == null) {
            // Example: if this report has no date and the other has one, the result is 1, so this
            // report sorts after it; if neither has a date, the result is 0.
            return date == null ? (other.date == null ? 0 : 1) : -1;
        }
        // The arguments are reversed, so a later date on this report gives a negative result and
        // sorts first.
        return other.date.compareTo(date);
    }
}
