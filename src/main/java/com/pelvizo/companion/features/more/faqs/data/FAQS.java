/*
 * Root of the parsed FAQ data, holding the list of sections.
 */
package com.pelvizo.companion.features.more.faqs.data;

import java.util.List;

/**
 * The whole FAQ (assets/json/faq.json): {"sections": [FAQSection, ...]}.
 */
public class FAQS {

    private List<FAQSection> sections;

    public List<FAQSection> getSections() {
        return sections;
    }
}
