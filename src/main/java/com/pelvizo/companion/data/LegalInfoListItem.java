/*
 * Public-field holder; a field absent from the source stays null.
 */
package com.pelvizo.companion.data;

/**
 * An item of a "list" entry of the legal pages: an optional short header and its text.
 */
public class LegalInfoListItem {
    public String header;
    public String body;
}
