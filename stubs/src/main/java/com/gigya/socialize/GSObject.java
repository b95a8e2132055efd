/*
 * Stand-in for Gigya's com.gigya.socialize.GSObject (a social sign-in service the app has switched
 * off; its library isn't served): the parameters of a call, as key/value pairs.
 */
package com.gigya.socialize;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
