/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The contact data of the signed-in user, sent to find the matching dealer customer.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSMiniCustomer implements Serializable {
    public String firstName;
    public String lastName;
    public String email;
    public String phone;

    public OSSMiniCustomer(String firstName, String lastName, String email, String phone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
    }
}
