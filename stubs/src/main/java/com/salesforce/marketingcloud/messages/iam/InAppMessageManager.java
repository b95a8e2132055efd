/*
 * Stand-in for Salesforce Marketing Cloud's push SDK (com.salesforce.marketingcloud), which isn't
 * served: keeps the app's in-app message listener. No message ever arrives, so it is never called.
 */
package com.salesforce.marketingcloud.messages.iam;

public final class InAppMessageManager {

    public interface EventListener {
        boolean shouldShowMessage(InAppMessage message);

        void didShowMessage(InAppMessage message);

        void didCloseMessage(InAppMessage message);
    }

    private EventListener listener;

    public void setInAppMessageListener(EventListener listener) {
        this.listener = listener;
    }
}
