/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * A quick pairing guide: a section name, the text shown when it has no guides, and its guides (one
 * for the head unit, type "system", and one for the phone, type "phone"), each a list of steps.
 */
package com.obdaren.nextgenclient.data;

import java.util.ArrayList;
import java.util.List;

public class NextGenQuickGuideSection {

    /** The steps on one side of the pairing: the head unit ("system") or the phone ("phone"). */
    public static class NextGenQuickGuide {
        private final String type;
        private final ArrayList<NextGenQuickGuideStep> steps;

        public NextGenQuickGuide(String type, ArrayList<NextGenQuickGuideStep> steps) {
            this.type = type;
            this.steps = steps;
        }

        public String getType() {
            return type;
        }

        public List<NextGenQuickGuideStep> getSteps() {
            return steps;
        }
    }

    public static class NextGenQuickGuideStep {
        private final String text;

        public NextGenQuickGuideStep(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private String name;
    private String error;
    private final ArrayList<NextGenQuickGuide> guides;

    public NextGenQuickGuideSection(String name, String error, ArrayList<NextGenQuickGuide> guides) {
        this.name = name;
        this.error = error;
        this.guides = guides;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<NextGenQuickGuide> getGuides() {
        return guides;
    }
}
