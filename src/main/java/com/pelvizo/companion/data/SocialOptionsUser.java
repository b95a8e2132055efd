/*
 * Immutable snapshot of a social login answer. The constructor copies each value out of the
 * response's data object once, turning missing strings into empty ones, and the getters only read
 * them back. The provider does not come from the response; it is stored exactly as the caller
 * passed it.
 */
package com.pelvizo.companion.data;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;

/**
 * The user of a successful social login, read from the sign-in service's answer: the service's
 * user id (UID) and whether it is already tied to a site account (isSiteUID), the signature
 * timestamp, the id at the provider, and the profile's names and email ("" when missing).
 */
public class SocialOptionsUser {

    private final String provider;
    private final String userId;
    private final boolean siteUid;
    private final String timestamp;
    private final String providerUID;
    private final String firstName;
    private final String lastName;
    private final String email;

    public SocialOptionsUser(GSResponse response, String provider) {
        GSObject data = response.getData();
        this.provider = provider;
        // Missing keys become "", so callers should test for emptiness, not null.
        this.userId = data.getString("UID", "");
        // The flag is read as text and then parsed, so only "true" in any letter case gives true.
        // A missing key, "false" or any other text gives false.
        this.siteUid = Boolean.parseBoolean(data.getString("isSiteUID", "false"));
        this.timestamp = data.getString("signatureTimestamp", "");
        this.providerUID = data.getString("loginProviderUID", "");
        this.firstName = data.getString("firstName", "");
        this.lastName = data.getString("lastName", "");
        this.email = data.getString("email", "");
    }

    public String getProvider() {
        return provider;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isSiteUid() {
        return siteUid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getProviderUID() {
        return providerUID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
