/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A dealer customer found by a query, shown only by hints (masked e-mail or phone), with the link
 * that checks the customer's identity and, for a VIN query, the customer's vehicle.
 */
package com.obdaren.fcaclient.data.oss;

import android.content.Context;

import com.obdaren.fcaclient.FCAOSSClient;

import java.io.Serializable;

public class OSSCustomerPreview implements Serializable {
    private String emailHint;
    private String phoneHint;
    private OSSLink customerVerificationLink;
    private Vehicle vehicle;

    public OSSCustomerPreview(String emailHint, String phoneHint, OSSLink customerVerificationLink, Vehicle vehicle) {
        this.emailHint = emailHint;
        this.phoneHint = phoneHint;
        this.customerVerificationLink = customerVerificationLink;
        this.vehicle = vehicle;
    }

    public String getEmailHint() {
        return emailHint;
    }

    public String getPhoneHint() {
        return phoneHint;
    }

    public OSSLink getCustomerVerificationLink() {
        return customerVerificationLink;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /** The vehicle of an appointment request, by its link (see FCAOSSClient.createVehicleRel). */
    public static class Vehicle implements Serializable {
        private OSSLink link;

        public Vehicle(OSSLink link) {
            this.link = link;
        }

        /** Links the vehicle by its VIN or, without one, by the year, make, model, transmission, engine and drive given. */
        public Vehicle(OSSVehicle vehicle, Context context, int environment, String ossDealerId, String ossPilotFlag,
                       int manufacturerId, String year, String model, String transmission, String engine, String driveTrain) {
            this.link = FCAOSSClient.getInstance().createVehicleRel(vehicle.getVin(), context, environment, ossDealerId,
                    ossPilotFlag, vehicle.VehicleType, manufacturerId, year, model, transmission, engine, driveTrain);
        }

        public OSSLink getLink() {
            return link;
        }
    }
}
