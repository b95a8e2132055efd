/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The brand table as the app uses it. Brands are ints: 0 the maker's own brand (Pelvizo, the
 * default), 1 Chrysler, 2 Alfa Romeo, 3 FIAT, 4 Jeep, 5 Ram, 6 Dodge.
 */
package com.obdaren.fcaclient.util;

import android.content.Context;

public final class FCABrandTools {

    public static final int BRAND_PELVIZO = 0;
    public static final int BRAND_CHRYSLER = 1;
    public static final int BRAND_ALFA_ROMEO = 2;
    public static final int BRAND_FIAT = 3;
    public static final int BRAND_JEEP = 4;
    public static final int BRAND_RAM = 5;
    public static final int BRAND_DODGE = 6;

    // Indexed by brand int.
    private static final String[] DISPLAY = {"Pelvizo", "Chrysler", "Alfa Romeo", "FIAT", "Jeep", "Ram", "Dodge"};
    private static final String[] TWEDDLE = {"pelvizo", "chrysler", "alfaromeo", "fiat", "jeep", "ram", "dodge"};
    private static final String[] TWEDDLE_DISPLAY = {"Pelvizo", "Chrysler", "Alfa Romeo", "Fiat", "Jeep", "Ram", "Dodge"};
    private static final String[] APP_ID = {"PELVIZO_COMPANION_ANDROID", "CHRYSLER_COMPANION_ANDROID",
            "ALFAROMEO_COMPANION_ANDROID", "FIAT_COMPANION_ANDROID", "JEEP_COMPANION_ANDROID",
            "RAM_COMPANION_ANDROID", "DODGE_COMPANION_ANDROID"};

    private FCABrandTools() {
    }

    /** The brand itself when it is one of the table, else the default brand 0. */
    public static int getDefBrandFromInt(int brand) {
        return brand >= 0 && brand < DISPLAY.length ? brand : BRAND_PELVIZO;
    }

    /** The brand's name as shown to the user ("Alfa Romeo", "Jeep"). */
    public static String getBrandDisplayName(Context context, int brand) {
        return DISPLAY[getDefBrandFromInt(brand)];
    }

    /** The brand's name in the manuals service's URLs: lower case, no spaces ("alfaromeo"). */
    public static String getBrandTweddleName(Context context, int brand) {
        return TWEDDLE[getDefBrandFromInt(brand)];
    }

    /** The brand's name in the manuals service's queries: upper case ("ALFA ROMEO"). */
    public static String getBrandCappedTweddleName(Context context, int brand) {
        return TWEDDLE_DISPLAY[getDefBrandFromInt(brand)].toUpperCase(java.util.Locale.US);
    }

    /** The brand's name in the manuals service's vehicle catalogue ("Alfa Romeo", "Fiat"). */
    public static String getBrandTweddleDisplayName(Context context, int brand) {
        return TWEDDLE_DISPLAY[getDefBrandFromInt(brand)];
    }

    /** The consumer app id the account service knows the brand's app by. */
    public static String getBrandAppId(Context context, int brand) {
        return APP_ID[getDefBrandFromInt(brand)];
    }

    /**
     * The brand of a make name as the services write it ("JEEP", "Alfa Romeo", "alfaromeo"),
     * ignoring case and spaces; an unknown make is the default brand 0.
     */
    public static int getFCABrandFromSimpleName(Context context, String name) {
        if (name == null) {
            return BRAND_PELVIZO;
        }
        String simple = name.replace(" ", "").replace("-", "").toLowerCase(java.util.Locale.US);
        for (int i = 0; i < TWEDDLE.length; i++) {
            if (TWEDDLE[i].equals(simple)) {
                return i;
            }
        }
        return BRAND_PELVIZO;
    }
}
