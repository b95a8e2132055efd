/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The app update answer: status "success" and, for Android, the latest version and the prompt.
 */
package com.obdaren.fcaclient.data.app_update;

public class AppUpdateResponseModel {

    public static class Platform {
        public boolean showNotification;
        public String latestVersion;
        public String heading;
        public String content;
    }

    public String status;
    public Platform android;
}
