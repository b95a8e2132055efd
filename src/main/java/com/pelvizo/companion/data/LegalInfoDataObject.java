/*
 * Field bag with public fields and no logic, filled by a parser and read directly by the renderer.
 * A field absent from the source stays null, or false for bullets.
 */
package com.pelvizo.companion.data;

import java.util.List;

/**
 * One entry of the legal pages (assets/json/about.json, terms_of_use.json, privacy.json). The
 * style is "normal" (header and body), "subsection" (body led by its header) or "list" (header,
 * body, then the items, with bullets when set, then the footer). Texts may hold simple HTML.
 */
public class LegalInfoDataObject {
    public String style;
    public String header;
    public String body;
    public boolean bullets;
    public List<LegalInfoListItem> items;
    public String footer;
}
