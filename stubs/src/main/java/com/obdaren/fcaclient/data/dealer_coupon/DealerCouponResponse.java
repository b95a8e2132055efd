/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The coupons of one dealer.
 */
package com.obdaren.fcaclient.data.dealer_coupon;

import java.util.ArrayList;

public class DealerCouponResponse {

    public static class CouponResponses {
        public ArrayList<ListOfCouponResponse> listOfCouponResponse = new ArrayList<>();
    }

    public String dealerCode;
    public CouponResponses couponResponses = new CouponResponses();

    @Override
    public String toString() {
        return "DealerCouponResponse{dealerCode=" + dealerCode + ", coupons=" + couponResponses.listOfCouponResponse.size() + "}";
    }
}
