/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A change-password request as the account service takes it.
 */
package com.obdaren.fcaclient.data.model;

public class UpdatePasswordRequestModel {

    public ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest();

    public static class ChangePasswordRequest {
        public RequestData requestData = new RequestData();
    }

    public static class RequestData {
        public String language;
        public String country;
        public String consumerAppID;
        public String uid;
        public String newPassword;
        public String oldPassword;
        /** FCAVADBHelpers.getDataSizeKey of app id + uid + old password + new password. */
        public String dataSizeKey;
    }
}
