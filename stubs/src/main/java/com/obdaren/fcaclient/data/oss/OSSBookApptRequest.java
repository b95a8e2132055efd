/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A request to book an appointment or change one. When changing, the original advisor,
 * transportation and time are kept beside the new ones.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;
import java.util.Date;

public class OSSBookApptRequest implements Serializable {
    private OSSCustomerPreview.Vehicle vehicle;
    private OSSCustomer customer;
    private OSSMileage mileage;
    private OSSSelectedServicesSorted services;
    private String customerConcernsInfo;
    private OSSAdvisor advisor;
    private OSSTransportation transportation;
    private Date scheduledTime;
    private OSSAdvisor originalAdvisor;
    private OSSTransportation originalTransportationOption;
    private Date originalTime;

    public OSSCustomerPreview.Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(OSSCustomerPreview.Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public OSSCustomer getCustomer() {
        return customer;
    }

    public void setCustomer(OSSCustomer customer) {
        this.customer = customer;
    }

    public OSSMileage getMileage() {
        return mileage;
    }

    public void setMileage(OSSMileage mileage) {
        this.mileage = mileage;
    }

    public OSSSelectedServicesSorted getServices() {
        return services;
    }

    public void setServices(OSSSelectedServicesSorted services) {
        this.services = services;
    }

    public String getCustomerConcernsInfo() {
        return customerConcernsInfo;
    }

    public void setCustomerConcernsInfo(String customerConcernsInfo) {
        this.customerConcernsInfo = customerConcernsInfo;
    }

    public OSSAdvisor getAdvisor() {
        return advisor;
    }

    public void setAdvisor(OSSAdvisor advisor) {
        this.advisor = advisor;
    }

    public OSSTransportation getTransportationOption() {
        return transportation;
    }

    public void setTransportation(OSSTransportation transportation) {
        this.transportation = transportation;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public OSSAdvisor getOriginalAdvisor() {
        return originalAdvisor;
    }

    public void setOriginalAdvisor(OSSAdvisor originalAdvisor) {
        this.originalAdvisor = originalAdvisor;
    }

    public OSSTransportation getOriginalTransportationOption() {
        return originalTransportationOption;
    }

    public void setOriginalTransportationOption(OSSTransportation originalTransportationOption) {
        this.originalTransportationOption = originalTransportationOption;
    }

    public Date getOriginalTime() {
        return originalTime;
    }

    public void setOriginalTime(Date originalTime) {
        this.originalTime = originalTime;
    }
}
