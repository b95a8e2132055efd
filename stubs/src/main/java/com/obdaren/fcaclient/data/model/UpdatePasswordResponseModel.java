/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The account service's answer to a change-password request: status "true", or "false" with an
 * error code and its description (for example "107", the old password is wrong).
 */
package com.obdaren.fcaclient.data.model;

public class UpdatePasswordResponseModel {

    public ChangePasswordResponse changePasswordResponse = new ChangePasswordResponse();

    public UpdatePasswordResponseModel(String status, String errorCode, String errorDesc) {
        changePasswordResponse.status = status;
        if (errorCode != null) {
            changePasswordResponse.errors = new Errors();
            changePasswordResponse.errors.errorCode = errorCode;
            changePasswordResponse.errors.errorDesc = errorDesc;
        }
    }

    public static class ChangePasswordResponse {
        public String status;
        public Errors errors;
    }

    public static class Errors {
        public String errorCode;
        public String errorDesc;
    }
}
