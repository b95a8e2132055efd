/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A profile update as the vehicle account service takes it. Unset fields stay as they are; a
 * password change sets pwd and confPwd.
 */
package com.obdaren.fcaclient.data.vadb;

public class UpdateProfileRequest {

    public Request request = new Request();

    public static class Request {

        public UpdateProfileVADBUser user;

        public static class UpdateProfileVADBUser {
            private String uid;
            private String pwd;
            private String confPwd;
            private String firstName;
            private String lastName;
            private String eMail;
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

            public String getUid() { return uid; }
            public void setUid(String uid) { this.uid = uid; }
            public String getPwd() { return pwd; }
            public void setPwd(String pwd) { this.pwd = pwd; }
            public String getConfPwd() { return confPwd; }
            public void setConfPwd(String confPwd) { this.confPwd = confPwd; }
            public String getFirstName() { return firstName; }
            public void setFirstName(String firstName) { this.firstName = firstName; }
            public String getLastName() { return lastName; }
            public void setLastName(String lastName) { this.lastName = lastName; }
            public String getEMail() { return eMail; }
            public void setEMail(String eMail) { this.eMail = eMail; }
            public String getAddressLine1() { return addressLine1; }
            public void setAddressLine1(String addressLine1) { this.addressLine1 = addressLine1; }
            public String getCity() { return city; }
            public void setCity(String city) { this.city = city; }
            public String getState() { return state; }
            public void setState(String state) { this.state = state; }
            public String getZip() { return zip; }
            public void setZip(String zip) { this.zip = zip; }
            public String getZip4() { return zip4; }
            public void setZip4(String zip4) { this.zip4 = zip4; }
            public String getHomePhoneAreaCode() { return homePhoneAreaCode; }
            public void setHomePhoneAreaCode(String homePhoneAreaCode) { this.homePhoneAreaCode = homePhoneAreaCode; }
            public String getHomePhoneNumber() { return homePhoneNumber; }
            public void setHomePhoneNumber(String homePhoneNumber) { this.homePhoneNumber = homePhoneNumber; }
            public String getMobileAreaCode() { return mobileAreaCode; }
            public void setMobileAreaCode(String mobileAreaCode) { this.mobileAreaCode = mobileAreaCode; }
            public String getMobilePhoneNumber() { return mobilePhoneNumber; }
            public void setMobilePhoneNumber(String mobilePhoneNumber) { this.mobilePhoneNumber = mobilePhoneNumber; }
            public String getWorkAreaCode() { return workAreaCode; }
            public void setWorkAreaCode(String workAreaCode) { this.workAreaCode = workAreaCode; }
            public String getWorkPhoneNumber() { return workPhoneNumber; }
            public void setWorkPhoneNumber(String workPhoneNumber) { this.workPhoneNumber = workPhoneNumber; }
        }
    }
}
