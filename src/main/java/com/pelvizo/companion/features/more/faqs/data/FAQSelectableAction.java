/*
 * Holds the type and value that decide what a tapped answer range does.
 */
package com.pelvizo.companion.features.more.faqs.data;

/**
 * What a tapped answer range does: type "web" (value is a URL), "phone" (value is a number) or
 * "intent" (value is an intent action).
 */
public class FAQSelectableAction {

    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
