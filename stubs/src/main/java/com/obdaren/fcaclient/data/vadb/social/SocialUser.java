/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A user as the social sign-on lookups give it: the user id and the linked social accounts. It is
 * also the JSON body of the "account exists" errors of a social registration.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class SocialUser {

    private String userId;
    private String email;
    private GigyaSocialProvider[] socialIds;

    public SocialUser(String userId, String email, GigyaSocialProvider[] socialIds) {
        this.userId = userId;
        this.email = email;
        this.socialIds = socialIds;
    }

    public String getUserId() { return userId; }
    public String getEmail() { return email; }
    public GigyaSocialProvider[] getSocialIds() { return socialIds; }
}
