/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A dealer coupon as the maker's marketing service knows it.
 */
package com.obdaren.fcaclient.data.mxm;

public class Coupon {
    public String id;
    public String title;
    public String expires;
}
