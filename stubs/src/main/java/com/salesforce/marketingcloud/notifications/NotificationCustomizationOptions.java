/*
 * Stand-in for Salesforce Marketing Cloud's push SDK (com.salesforce.marketingcloud), which isn't
 * served: how push notifications would look.
 */
package com.salesforce.marketingcloud.notifications;

public final class NotificationCustomizationOptions {

    private NotificationCustomizationOptions() {
    }

    /** The stand-in shows no notifications, so the icon goes unused. */
    public static NotificationCustomizationOptions create(int smallIconResId) {
        return new NotificationCustomizationOptions();
    }
}
