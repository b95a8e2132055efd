/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The department of a dealer that does the chosen services, with the links to its advisors,
 * free times, transportation options and appointments.
 */
package com.obdaren.fcaclient.data.oss;

public class OSSDealerDepartment {
    private int id;
    private OSSLink advisorsLink;
    private OSSLink timeSegmentsLink;
    private OSSLink transportationOptionsLink;
    private OSSLink editAppointmentsLink;

    public OSSDealerDepartment(int id, OSSLink advisorsLink, OSSLink timeSegmentsLink, OSSLink transportationOptionsLink,
                               OSSLink editAppointmentsLink) {
        this.id = id;
        this.advisorsLink = advisorsLink;
        this.timeSegmentsLink = timeSegmentsLink;
        this.transportationOptionsLink = transportationOptionsLink;
        this.editAppointmentsLink = editAppointmentsLink;
    }

    public int getId() {
        return id;
    }

    public OSSLink getAdvisorsLink() {
        return advisorsLink;
    }

    public OSSLink getTimeSegmentsLink() {
        return timeSegmentsLink;
    }

    public OSSLink getTransportationOptionsLink() {
        return transportationOptionsLink;
    }

    public OSSLink getEditAppointmentsLink() {
        return editAppointmentsLink;
    }
}
