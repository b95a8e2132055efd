/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One service coupon of a dealer: category, header, up to four price lines (header, price, text
 * after the price), what it includes (HTML), expiry date, image.
 */
package com.obdaren.fcaclient.data.dealer_coupon;

public class ListOfCouponResponse {
    public String id;
    public String category;
    public String header;
    public String priceHeader1;
    public String price1;
    public String postPrice1;
    public String priceHeader2;
    public String price2;
    public String postPrice2;
    public String priceHeader3;
    public String price3;
    public String postPrice3;
    public String priceHeader4;
    public String price4;
    public String postPrice4;
    public String includes;
    public String expires;
    public String couponImageUrl;
}
