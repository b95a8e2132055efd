/*
 * Stand-in for Salesforce Marketing Cloud's push SDK (com.salesforce.marketingcloud), which isn't
 * served and whose servers can't be reached: the device's registration (contact key and
 * attributes), kept in memory. Edits take effect on commit. With registration delayed until a
 * contact key is set, the device counts as registered only once it has one.
 */
package com.salesforce.marketingcloud.registration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RegistrationManager {

    public final class Editor {
        private String contactKey;
        private final Map<String, String> attributes = new HashMap<>();

        private Editor() {
        }

        public Editor setContactKey(String contactKey) {
            this.contactKey = contactKey;
            return this;
        }

        public Editor setAttribute(String key, String value) {
            attributes.put(key, value);
            return this;
        }

        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (contactKey != null) {
                    RegistrationManager.this.contactKey = contactKey;
                }
                RegistrationManager.this.attributes.putAll(attributes);
            }
            return true;
        }
    }

    private final boolean delayUntilContactKey;
    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public RegistrationManager(boolean delayUntilContactKey) {
        this.delayUntilContactKey = delayUntilContactKey;
    }

    public Editor edit() {
        return new Editor();
    }

    public synchronized String getContactKey() {
        return contactKey;
    }

    public synchronized Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(new HashMap<>(attributes));
    }

    public synchronized boolean isRegistered() {
        return !delayUntilContactKey || contactKey != null;
    }
}
