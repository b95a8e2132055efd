/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One service record that the user keeps for a vehicle (not done by a brand dealer). The field
 * names are the service's JSON names.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import java.util.ArrayList;
import java.util.Date;

public class NonChryslerHistoryItem {

    private String id;
    private Date service_date;
    private int odometer;
    private String service_provider;
    private String service_provider_location;
    private String service_description;
    private ArrayList<String> services_performed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getService_date() {
        return service_date;
    }

    public void setService_date(Date service_date) {
        this.service_date = service_date;
    }

    public int getOdometer() {
        return odometer;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public String getService_provider() {
        return service_provider;
    }

    public void setService_provider(String service_provider) {
        this.service_provider = service_provider;
    }

    public String getService_provider_location() {
        return service_provider_location;
    }

    public void setService_provider_location(String service_provider_location) {
        this.service_provider_location = service_provider_location;
    }

    public String getService_description() {
        return service_description;
    }

    public void setService_description(String service_description) {
        this.service_description = service_description;
    }

    public ArrayList<String> getServices_performed() {
        return services_performed;
    }

    public void setServices_performed(ArrayList<String> services_performed) {
        this.services_performed = services_performed;
    }
}
