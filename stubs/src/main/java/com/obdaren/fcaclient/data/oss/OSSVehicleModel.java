/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * What a dealer offers for one model: the links to its repairs, required and recommended services.
 */
package com.obdaren.fcaclient.data.oss;

public class OSSVehicleModel {
    private OSSLink repairsInfoLink;
    private OSSLink factoryRequiredServicesLink;
    private OSSLink dealerRecommendedServicesLink;

    public OSSVehicleModel(OSSLink repairsInfoLink, OSSLink factoryRequiredServicesLink, OSSLink dealerRecommendedServicesLink) {
        this.repairsInfoLink = repairsInfoLink;
        this.factoryRequiredServicesLink = factoryRequiredServicesLink;
        this.dealerRecommendedServicesLink = dealerRecommendedServicesLink;
    }

    public OSSLink getRepairsInfoLink() {
        return repairsInfoLink;
    }

    public OSSLink getFactoryRequiredServicesLink() {
        return factoryRequiredServicesLink;
    }

    public OSSLink getDealerRecommendedServicesLink() {
        return dealerRecommendedServicesLink;
    }
}
