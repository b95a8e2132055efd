/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * Answer to linking a social network account to a user.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class SocialLinkResponse {

    private String userid;

    public SocialLinkResponse(String userid) {
        this.userid = userid;
    }

    public String getUserid() { return userid; }
}
