/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * Answer to setting a vehicle's nickname.
 */
package com.obdaren.fcaclient.data.b2c.nickname;

public class NicknameStatusData {

    private String vin;
    private String nickname;

    public NicknameStatusData(String vin, String nickname) {
        this.vin = vin;
        this.nickname = nickname;
    }

    public String getVin() {
        return vin;
    }

    public String getNickname() {
        return nickname;
    }
}
