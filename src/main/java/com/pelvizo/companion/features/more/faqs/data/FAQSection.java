/*
 * One FAQ section with its name and questions.
 */
package com.pelvizo.companion.features.more.faqs.data;

import java.util.ArrayList;

/**
 * A titled group of questions: {"name": "...", "faqs": [FAQ, ...]}.
 */
public class FAQSection {

    private String name;
    private ArrayList<FAQ> faqs;

    public String getName() {
        return name;
    }

    public ArrayList<FAQ> getFaqs() {
        // A missing list reads as empty, so callers can loop without a null check.
        return faqs == null ? new ArrayList<FAQ>() : faqs;
    }
}
