package com.pelvizo.companion.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small settings the app keeps between launches: the e-store banner's close count and time, the
 * app update prompt's "remind me later", and the device's push notification id. Sign-out clears
 * them.
 */
public final class SharedPreferenceManager {

    private static final String PREFERENCES = "pelvizo_shared_preferences";
    private static final String KEY_ESTORE_BANNER_CLOSE_COUNT = "estore_banner_close_count";
    private static final String KEY_ESTORE_BANNER_CLOSE_TIME = "estore_banner_close_time";
    private static final String KEY_REMIND_ME_LATER = "remind_me_later";
    private static final String KEY_PUSH_NOTIFICATION_UNIQUE_ID = "push_notification_unique_id";

    private SharedPreferenceManager() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static int getEstoreBannerCloseCount(Context context) {
        return preferences(context).getInt(KEY_ESTORE_BANNER_CLOSE_COUNT, 0);
    }

    public static void setEstoreBannerCloseCount(Context context, int count) {
        preferences(context).edit().putInt(KEY_ESTORE_BANNER_CLOSE_COUNT, count).apply();
    }

    /** When the banner was last closed (epoch millis), 0 if never. */
    public static long getEstoreBannerCloseTime(Context context) {
        return preferences(context).getLong(KEY_ESTORE_BANNER_CLOSE_TIME, 0L);
    }

    public static void setEstoreBannerCloseTime(Context context, long time) {
        preferences(context).edit().putLong(KEY_ESTORE_BANNER_CLOSE_TIME, time).apply();
    }

    /** Whether the app still checks for an update: until the user ignores the prompt, it does. */
    public static boolean getRemindMeLaterPreference(Context context) {
        return preferences(context).getBoolean(KEY_REMIND_ME_LATER, true);
    }

    public static void setRemindMeLaterUserPreference(Context context, boolean remindMeLater) {
        preferences(context).edit().putBoolean(KEY_REMIND_ME_LATER, remindMeLater).apply();
    }

    /** This install's push notification id, made on first use. */
    public static String getPushNotificationUniqueId(Context context) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString(KEY_PUSH_NOTIFICATION_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_PUSH_NOTIFICATION_UNIQUE_ID, id).apply();
        }
        return id;
    }

    public static void clearSharePreference(Context context) {
        preferences(context).edit().clear().apply();
    }
}
