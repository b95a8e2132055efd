/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * Hears what becomes of a user's OAuth credentials.
 */
package com.obdaren.fcaclient.data.oauth;

public interface UserOAuthCredentialsListener {

    void onOAuthCredentialsUpdated(UserOAuthCredentials credentials);

    void onOAuthCredentialsRefreshFailed(UserOAuthCredentials credentials, Exception e);

    void onOAuthCredentialsRequestFailed(Exception e);
}
