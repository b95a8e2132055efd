/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * A group of features ("Phone Calls") and whether each works ("yes" / "no") for one phone on one
 * head unit.
 */
package com.obdaren.nextgenclient.data;

import java.util.ArrayList;
import java.util.List;

public class NextGenFeatureSection {

    public static class NextGenFeature {
        private final String topFeature;
        private final String result;

        public NextGenFeature(String topFeature, String result) {
            this.topFeature = topFeature;
            this.result = result;
        }

        public String getTopFeature() {
            return topFeature;
        }

        public String getResult() {
            return result;
        }
    }

    private final String section;
    private final ArrayList<NextGenFeature> features = new ArrayList<>();

    public NextGenFeatureSection(String section) {
        this.section = section;
    }

    public String getSection() {
        return section;
    }

    public List<NextGenFeature> getFeatures() {
        return features;
    }
}
