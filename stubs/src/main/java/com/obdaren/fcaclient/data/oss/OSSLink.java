/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A link of the scheduling service: the href of a resource (an appointment, a customer's identity check, a vehicle, ...).
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSLink implements Serializable {
    private String href;

    public OSSLink(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
