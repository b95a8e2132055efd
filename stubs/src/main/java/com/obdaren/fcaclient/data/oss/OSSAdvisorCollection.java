/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The service advisors of a dealer department.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class OSSAdvisorCollection {
    private List<OSSAdvisor> serviceAdvisors;

    public OSSAdvisorCollection(List<OSSAdvisor> serviceAdvisors) {
        this.serviceAdvisors = serviceAdvisors;
    }

    public List<OSSAdvisor> getServiceAdvisors() {
        return serviceAdvisors;
    }
}
