/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The dealer customers found by a query (a VIN, an e-mail address or a phone number).
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class OSSCustomerPreviewList {
    private List<OSSCustomerPreview> customerPreviews;

    public OSSCustomerPreviewList(List<OSSCustomerPreview> customerPreviews) {
        this.customerPreviews = customerPreviews;
    }

    public List<OSSCustomerPreview> getCustomerPreviews() {
        return customerPreviews;
    }
}
