/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A user's full profile: the account's contact data (with the preferred dealer) and the garage.
 */
package com.obdaren.fcaclient.data.vadb;

import java.util.ArrayList;

public class VADBProfile {

    private UserData userData;
    private ArrayList<VADBVehicle> vehicles;

    public VADBProfile(UserData userData, ArrayList<VADBVehicle> vehicles) {
        this.userData = userData;
        this.vehicles = vehicles;
    }

    public UserData getUserData() {
        return userData;
    }

    public ArrayList<VADBVehicle> getVehicles() {
        return vehicles;
    }

    public static class UserData {
        private String uid;
        private String firstName;
        private String lastName;
        private String email;
        private String addressLine1;
        private String city;
        private String state;
        private String zip;
        private String zip4;
        private String homePhoneAreaCode;
        private String homePhoneNumber;
        private String mobileAreaCode;
        private String mobilePhoneNumber;
        private String workAreaCode;
        private String workPhoneNumber;
        private String dealerCode;
        private String dealerLocationSequence;

        public String getUid() { return uid; }
        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getEmail() { return email; }
        public String getAddressLine1() { return addressLine1; }
        public String getCity() { return city; }
        public String getState() { return state; }
        public String getZip() { return zip; }
        public String getZip4() { return zip4; }
        public String getHomePhoneAreaCode() { return homePhoneAreaCode; }
        public String getHomePhoneNumber() { return homePhoneNumber; }
        public String getMobileAreaCode() { return mobileAreaCode; }
        public String getMobilePhoneNumber() { return mobilePhoneNumber; }
        public String getWorkAreaCode() { return workAreaCode; }
        public String getWorkPhoneNumber() { return workPhoneNumber; }
        public String getDealerCode() { return dealerCode; }
        public void setDealerCode(String dealerCode) { this.dealerCode = dealerCode; }
        public String getDealerLocationSequence() { return dealerLocationSequence; }
        public void setDealerLocationSequence(String dealerLocationSequence) { this.dealerLocationSequence = dealerLocationSequence; }

        /** Area code and number joined ("3135551234"), or null when there is no number. */
        public String getHomePhone() { return join(homePhoneAreaCode, homePhoneNumber); }
        public String getMobilePhone() { return join(mobileAreaCode, mobilePhoneNumber); }
        public String getWorkPhone() { return join(workAreaCode, workPhoneNumber); }

        private static String join(String areaCode, String number) {
            if (number == null || number.isEmpty()) {
                return null;
            }
            return (areaCode == null ? "" : areaCode) + number;
        }
    }
}
