/*
 * Stand-in for Salesforce Marketing Cloud's push SDK (com.salesforce.marketingcloud), which isn't
 * served and whose servers can't be reached: the outcome of MarketingCloudSdk.init.
 */
package com.salesforce.marketingcloud;

import com.google.android.gms.common.ConnectionResult;

public final class InitializationStatus {

    public enum Status {
        SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED
    }

    private final Status status;

    InitializationStatus(Status status) {
        this.status = status;
    }

    public Status status() {
        return status;
    }

    /** The stand-in has no location messaging, so it never fails. */
    public boolean locationsError() {
        return false;
    }

    /** Play services (its stand-in) is always available: ConnectionResult.SUCCESS. */
    public int playServicesStatus() {
        return ConnectionResult.SUCCESS;
    }
}
