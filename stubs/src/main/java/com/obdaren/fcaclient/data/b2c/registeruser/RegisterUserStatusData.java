/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * Answer to a registration: the account made and where its temporary password was mailed.
 */
package com.obdaren.fcaclient.data.b2c.registeruser;

public class RegisterUserStatusData {

    private String userId;
    private String email;

    public RegisterUserStatusData(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }
}
