/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A social network account linked to a user: the provider's name and the user's id there.
 */
package com.obdaren.fcaclient.data.vadb.social;

import java.io.Serializable;

public class GigyaSocialProvider implements Serializable {

    private String provider;
    private String id;

    public GigyaSocialProvider(String provider, String id) {
        this.provider = provider;
        this.id = id;
    }

    public String getProvider() { return provider; }
    public String getId() { return id; }
}
