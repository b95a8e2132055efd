/*
 * Collects the named values of one event into two maps that always receive the same entries. A
 * repeated name overwrites the earlier value in both maps. The getters return the live maps, so
 * changes made through them show up in later events.
 */
package com.pelvizo.companion.analytics;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * The variables sent with one analytics event. Each value goes out both as a prop (traffic
 * variable) and as an eVar (conversion variable) under the same name.
 */
public class PropsAndEvars {

    private final ArrayMap<String, String> props = new ArrayMap<>();
    private final ArrayMap<String, String> evars = new ArrayMap<>();

    public void addBothEvarAndProp(String name, String value) {
        props.put(name, value);
        evars.put(name, value);
    }

    public Map<String, String> getProps() {
        return props;
    }

    public Map<String, String> getEvars() {
        return evars;
    }

    @Override
    public String toString() {
        return "props=" + props + " evars=" + evars;
    }
}
