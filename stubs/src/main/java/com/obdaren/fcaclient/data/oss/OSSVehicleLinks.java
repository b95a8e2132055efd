/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The vehicle links sent with a customer match.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;
import java.util.List;

public class OSSVehicleLinks implements Serializable {
    private List<OSSLink> links;

    public OSSVehicleLinks(List<OSSLink> links) {
        this.links = links;
    }

    public List<OSSLink> getLinks() {
        return links;
    }
}
