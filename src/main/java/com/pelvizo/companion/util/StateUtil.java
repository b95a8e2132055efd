package com.pelvizo.companion.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The US states (with DC and Puerto Rico) that the address forms offer: the list shows the names,
 * the form field gets the postal code.
 */
public final class StateUtil {

    private static final String[][] STATES = {
            {"Alabama", "AL"}, {"Alaska", "AK"}, {"Arizona", "AZ"}, {"Arkansas", "AR"},
            {"California", "CA"}, {"Colorado", "CO"}, {"Connecticut", "CT"}, {"Delaware", "DE"},
            {"District of Columbia", "DC"}, {"Florida", "FL"}, {"Georgia", "GA"}, {"Hawaii", "HI"},
            {"Idaho", "ID"}, {"Illinois", "IL"}, {"Indiana", "IN"}, {"Iowa", "IA"},
            {"Kansas", "KS"}, {"Kentucky", "KY"}, {"Louisiana", "LA"}, {"Maine", "ME"},
            {"Maryland", "MD"}, {"Massachusetts", "MA"}, {"Michigan", "MI"}, {"Minnesota", "MN"},
            {"Mississippi", "MS"}, {"Missouri", "MO"}, {"Montana", "MT"}, {"Nebraska", "NE"},
            {"Nevada", "NV"}, {"New Hampshire", "NH"}, {"New Jersey", "NJ"}, {"New Mexico", "NM"},
            {"New York", "NY"}, {"North Carolina", "NC"}, {"North Dakota", "ND"}, {"Ohio", "OH"},
            {"Oklahoma", "OK"}, {"Oregon", "OR"}, {"Pennsylvania", "PA"}, {"Puerto Rico", "PR"},
            {"Rhode Island", "RI"}, {"South Carolina", "SC"}, {"South Dakota", "SD"}, {"Tennessee", "TN"},
            {"Texas", "TX"}, {"Utah", "UT"}, {"Vermont", "VT"}, {"Virginia", "VA"},
            {"Washington", "WA"}, {"West Virginia", "WV"}, {"Wisconsin", "WI"}, {"Wyoming", "WY"}
    };

    private static final Map<String, String> STATES_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] state : STATES) {
            map.put(state[0], state[1]);
        }
        STATES_MAP = Collections.unmodifiableMap(map);
    }

    private StateUtil() {
    }

    /** State names, in the order the lists show them. */
    public static String[] getStatesArray() {
        return STATES_MAP.keySet().toArray(new String[0]);
    }

    /** State name to postal code. */
    public static Map<String, String> getStatesMap() {
        return STATES_MAP;
    }
}
