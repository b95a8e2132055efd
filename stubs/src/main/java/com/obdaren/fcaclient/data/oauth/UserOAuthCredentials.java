/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A signed-in user's OAuth tokens. The exposed fields are kept with the app's saved user; the
 * password and the listener are not. A refresh updates this object in place and tells the listener.
 */
package com.obdaren.fcaclient.data.oauth;

import com.google.gson.annotations.Expose;

public class UserOAuthCredentials {

    @Expose
    private String userId;
    @Expose
    private String userName;
    @Expose
    private String accessToken;
    @Expose
    private String refreshToken;
    @Expose
    private String scope;
    /** Lifetime of the access token, in seconds. */
    @Expose
    private long tokenExpiry;
    /** When the access token was last issued (sign-in or refresh). */
    @Expose
    private long accessRefreshTokenAcquiredDateMillis;
    /** When the refresh token was issued (sign-in). */
    @Expose
    private long refreshTokenAcquiredDateMillis;

    private transient String password;
    private transient UserOAuthCredentialsListener listener;

    public UserOAuthCredentials(String userId, String userName, String password, String scope) {
        this.userId = userId;
        this.userName = userName;
        this.password = password;
        this.scope = scope;
    }

    /** Sets newly issued tokens; a null refresh token keeps the current one. */
    public void setTokens(String accessToken, String refreshToken, long tokenExpiry, long issuedMillis) {
        this.accessToken = accessToken;
        this.tokenExpiry = tokenExpiry;
        this.accessRefreshTokenAcquiredDateMillis = issuedMillis;
        if (refreshToken != null) {
            this.refreshToken = refreshToken;
            this.refreshTokenAcquiredDateMillis = issuedMillis;
        }
    }

    /** The account id (uid) the tokens were issued to. */
    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public long getTokenExpiry() {
        return tokenExpiry;
    }

    public long getAccessRefreshTokenAcquiredDateMillis() {
        return accessRefreshTokenAcquiredDateMillis;
    }

    public long getRefreshTokenAcquiredDateMillis() {
        return refreshTokenAcquiredDateMillis;
    }

    public UserOAuthCredentialsListener getListener() {
        return listener;
    }

    public void setListener(UserOAuthCredentialsListener listener) {
        this.listener = listener;
    }
}
