/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The chosen services of every kind in one list, as the price summary and the department lookup take them.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;
import java.util.List;

public class OSSSelectedServicesMerged {
    private ArrayList<OSSService> services = new ArrayList<>();

    /** The services of a selection; none for no selection. */
    public OSSSelectedServicesMerged(OSSSelectedServicesSorted sorted) {
        if (sorted != null) {
            add(sorted.getSelectedRepairs());
            add(sorted.getSelectedFactoryRequiredServices());
            add(sorted.getSelectedDealerRecommendedServices());
        }
    }

    public OSSSelectedServicesMerged(List<OSSService.Repair> repairs, List<OSSService.FactoryRequired> factoryRequired,
                                     List<OSSService.DealerRecommended> dealerRecommended) {
        add(repairs);
        add(factoryRequired);
        add(dealerRecommended);
    }

    private void add(List<? extends OSSService> kind) {
        if (kind != null) {
            services.addAll(kind);
        }
    }

    public ArrayList<OSSService> getServices() {
        return services;
    }
}
