/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * A phone network ("Verizon", or "All" for every phone) and the phones tested on it with a head unit:
 * network → phone brand → phone → test instance (one phone software version on that head unit).
 */
package com.obdaren.nextgenclient.data;

import java.util.ArrayList;
import java.util.List;

public class NextGenNetwork {

    /** A phone maker on a network, with its phones. */
    public static class NextGenNetworkBrand {
        private final String name;
        private final ArrayList<NextGenBrandDevice> devices = new ArrayList<>();

        public NextGenNetworkBrand(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<NextGenBrandDevice> getDevices() {
            return devices;
        }
    }

    /** A phone, with its tested software versions. */
    public static class NextGenBrandDevice {
        private final int id;
        private final String name;
        private final ArrayList<NextGenDeviceTestInstance> testInstances = new ArrayList<>();

        public NextGenBrandDevice(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<NextGenDeviceTestInstance> getTestInstances() {
            return testInstances;
        }
    }

    /** One test: a software version of a phone on a head unit (systemId). */
    public static class NextGenDeviceTestInstance {
        private final int id;
        private final String software;
        private final int systemId;

        public NextGenDeviceTestInstance(int id, String software, int systemId) {
            this.id = id;
            this.software = software;
            this.systemId = systemId;
        }

        public int getId() {
            return id;
        }

        public String getSoftware() {
            return software;
        }

        public int getSystemId() {
            return systemId;
        }
    }

    private final String name;
    private final ArrayList<NextGenNetworkBrand> brands = new ArrayList<>();

    public NextGenNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<NextGenNetworkBrand> getBrands() {
        return brands;
    }
}
