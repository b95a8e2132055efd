/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The answer of an identity check: whether it passed, and the customer when it did.
 */
package com.obdaren.fcaclient.data.oss;

public class OSSVerifyUserResponse {
    private boolean valid;
    private OSSCustomer customer;

    public OSSVerifyUserResponse(boolean valid, OSSCustomer customer) {
        this.valid = valid;
        this.customer = customer;
    }

    public boolean isValid() {
        return valid;
    }

    public OSSCustomer getCustomer() {
        return customer;
    }
}
