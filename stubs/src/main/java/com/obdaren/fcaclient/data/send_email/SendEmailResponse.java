/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The answer of the e-mail service: "success" when the message was accepted.
 */
package com.obdaren.fcaclient.data.send_email;

public class SendEmailResponse {

    public String status;
    public String message;

    public SendEmailResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean hasSuccessStatus() {
        return "success".equalsIgnoreCase(status);
    }
}
