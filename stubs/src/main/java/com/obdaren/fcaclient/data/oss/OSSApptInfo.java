/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A booked appointment: its link (ending in its id), time, advisor, transportation, customer,
 * mileage, services with their price summary, and the customer's concerns.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;
import java.util.Date;

public class OSSApptInfo implements Serializable {
    private OSSLink appointmentLink;
    private Date scheduledTime;
    private OSSAdvisor advisor;
    private OSSTransportation transportationOptions;
    private OSSCustomer customer;
    private OSSMileage mileage;
    private OSSSelectedServicesSorted services;
    private String customerConcernsInfo;

    public OSSApptInfo(OSSLink appointmentLink, Date scheduledTime, OSSAdvisor advisor, OSSTransportation transportationOptions,
                       OSSCustomer customer, OSSMileage mileage, OSSSelectedServicesSorted services, String customerConcernsInfo) {
        this.appointmentLink = appointmentLink;
        this.scheduledTime = scheduledTime;
        this.advisor = advisor;
        this.transportationOptions = transportationOptions;
        this.customer = customer;
        this.mileage = mileage;
        this.services = services;
        this.customerConcernsInfo = customerConcernsInfo;
    }

    public OSSLink getAppointmentLink() {
        return appointmentLink;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public OSSAdvisor getAdvisor() {
        return advisor;
    }

    public OSSTransportation getTransportationOptions() {
        return transportationOptions;
    }

    public OSSCustomer getCustomer() {
        return customer;
    }

    public OSSMileage getMileage() {
        return mileage;
    }

    public OSSSelectedServicesSorted getServices() {
        return services;
    }

    public String getCustomerConcernsInfo() {
        return customerConcernsInfo;
    }

    public static String serialize(OSSApptInfo apptInfo) {
        return OSSJson.GSON.toJson(apptInfo);
    }

    public static OSSApptInfo deserialize(String json) {
        return OSSJson.GSON.fromJson(json, OSSApptInfo.class);
    }
}
