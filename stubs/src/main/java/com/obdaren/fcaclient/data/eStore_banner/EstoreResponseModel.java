/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The e-store banner answer: status "success" and whether to show it, with its texts.
 */
package com.obdaren.fcaclient.data.eStore_banner;

public class EstoreResponseModel {
    public String status;
    public boolean showBanner;
    public String heading;
    public String subHeading;
    public String content;
    public String offer;
}
