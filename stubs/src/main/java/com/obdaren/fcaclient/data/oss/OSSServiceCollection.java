/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The services of one kind that a dealer offers for a vehicle at its mileage.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public abstract class OSSServiceCollection {

    public static class Repairs extends OSSServiceCollection {
        private ArrayList<OSSService.Repair> services;

        public Repairs(ArrayList<OSSService.Repair> services) {
            this.services = services;
        }

        public ArrayList<OSSService.Repair> getServices() {
            return services;
        }
    }

    public static class FactoryRequired extends OSSServiceCollection {
        private ArrayList<OSSService.FactoryRequired> services;

        public FactoryRequired(ArrayList<OSSService.FactoryRequired> services) {
            this.services = services;
        }

        public ArrayList<OSSService.FactoryRequired> getServices() {
            return services;
        }
    }

    public static class DealerRecommended extends OSSServiceCollection {
        private ArrayList<OSSService.DealerRecommended> services;

        public DealerRecommended(ArrayList<OSSService.DealerRecommended> services) {
            this.services = services;
        }

        public ArrayList<OSSService.DealerRecommended> getServices() {
            return services;
        }
    }
}
