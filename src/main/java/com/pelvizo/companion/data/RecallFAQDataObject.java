/*
 * Public-field holder with no logic; any field absent from the parsed entry stays null.
 */
package com.pelvizo.companion.data;

/**
 * An entry of the recall FAQ: a question (header) with its answer (body), shown as a "normal" item
 * or, for any other style, as a bullet.
 */
public class RecallFAQDataObject {
    public String header;
    public String body;
    public String style;
}
