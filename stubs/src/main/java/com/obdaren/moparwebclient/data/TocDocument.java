/*
 * Stand-in for the maker's backend client library (com.obdaren.moparwebclient), which no registry serves.
 * An entry of a manual's table of contents: a chapter (its entries in documents, no ref) or an
 * article (a ref, the address of its page). Every entry of the tables loaded so far can be found
 * again by its ref.
 */
package com.obdaren.moparwebclient.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TocDocument {

    private static final Map<String, TocDocument> BY_REF = new HashMap<>();

    private final String title;
    private final String ref;
    private final TocDocument[] documents;

    public TocDocument(String title, String ref, TocDocument[] documents) {
        this.title = title;
        this.ref = ref;
        this.documents = documents;
    }

    public String getTitle() {
        return title;
    }

    public String getRef() {
        return ref;
    }

    public TocDocument[] getDocuments() {
        return documents;
    }

    /** Remembers the entries (and theirs, all the way down) so getDocFromRef finds them. */
    public static synchronized void index(TocDocument[] documents) {
        if (documents == null) {
            return;
        }
        for (TocDocument document : documents) {
            if (document.ref != null) {
                BY_REF.put(document.ref, document);
            }
            index(document.documents);
        }
    }

    /** The entry of a table loaded before with that ref, or null. */
    public static synchronized TocDocument getDocFromRef(String ref) {
        return BY_REF.get(ref);
    }

    /** The entries that can be shown: a title, and a page or entries of their own. */
    public static TocDocument[] filterDocuments(List<TocDocument> documents) {
        ArrayList<TocDocument> shown = new ArrayList<>();
        for (TocDocument document : documents) {
            boolean hasContent = document.ref != null || (document.documents != null && document.documents.length > 0);
            if (document.title != null && !document.title.trim().isEmpty() && hasContent) {
                shown.add(document);
            }
        }
        return shown.toArray(new TocDocument[0]);
    }
}
