/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The transportation options of a dealer department.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class OSSTransportationCollection {
    private List<OSSTransportation> options;

    public OSSTransportationCollection(List<OSSTransportation> options) {
        this.options = options;
    }

    public List<OSSTransportation> getOptions() {
        return options;
    }
}
