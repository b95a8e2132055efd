/*
 * Stand-in for Salesforce Marketing Cloud's push SDK (com.salesforce.marketingcloud), which isn't
 * served: an in-app message. The stand-in receives none.
 */
package com.salesforce.marketingcloud.messages.iam;

public final class InAppMessage {

    private InAppMessage() {
    }
}
