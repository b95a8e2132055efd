/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The services chosen for an appointment, by kind, with their price summary.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;
import java.util.ArrayList;

public class OSSSelectedServicesSorted implements Serializable {
    private ArrayList<OSSService.FactoryRequired> factoryRequired;
    private ArrayList<OSSService.DealerRecommended> dealerRecommended;
    private ArrayList<OSSService.Repair> repairs;
    private OSSServicesPriceSummary summary;

    public OSSSelectedServicesSorted() {
        this(new ArrayList<OSSService.FactoryRequired>(), new ArrayList<OSSService.DealerRecommended>(),
                new ArrayList<OSSService.Repair>(), null);
    }

    public OSSSelectedServicesSorted(ArrayList<OSSService.FactoryRequired> factoryRequired,
                                     ArrayList<OSSService.DealerRecommended> dealerRecommended,
                                     ArrayList<OSSService.Repair> repairs, OSSServicesPriceSummary summary) {
        this.factoryRequired = factoryRequired;
        this.dealerRecommended = dealerRecommended;
        this.repairs = repairs;
        this.summary = summary;
    }

    public ArrayList<OSSService.Repair> getSelectedRepairs() {
        return repairs;
    }

    public ArrayList<OSSService.FactoryRequired> getSelectedFactoryRequiredServices() {
        return factoryRequired;
    }

    public ArrayList<OSSService.DealerRecommended> getSelectedDealerRecommendedServices() {
        return dealerRecommended;
    }

    public OSSServicesPriceSummary getSummary() {
        return summary;
    }

    public void setSummary(OSSServicesPriceSummary summary) {
        this.summary = summary;
    }

    /** Takes the service out of whichever kind holds it. */
    public void removeServiceById(String id) {
        for (ArrayList<? extends OSSService> services : new ArrayList[]{repairs, factoryRequired, dealerRecommended}) {
            for (int i = services.size() - 1; i >= 0; i--) {
                if (services.get(i).getId().equals(id)) {
                    services.remove(i);
                }
            }
        }
    }

    public static String serialize(OSSSelectedServicesSorted services) {
        return OSSJson.GSON.toJson(services);
    }

    public static OSSSelectedServicesSorted deserialize(String json) {
        return OSSJson.GSON.fromJson(json, OSSSelectedServicesSorted.class);
    }
}
