/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. With the
 * stand-ins in place the services are always there, so every check answers success and nothing
 * needs the user to resolve it.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Only a failure code could be resolved by the user; the stand-ins never report one. */
    public boolean isUserResolvableError(int errorCode) {
        // Every non-zero code counts as resolvable in this stub, unlike Play services, where only
        // some failure codes, such as a missing or outdated services app, are.
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** No Play services app exists to fix an error, so the notification is only logged. */
    public void showErrorNotification(Context context, int errorCode) {
        Log.w("GoogleApiAvailability", "error notification for code " + errorCode);
    }
}
