/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * The manuals service's content, worked out in-process from the stand-ins' data: the vehicle catalogue
 * (backend/vehicle-catalog.json), the publications of each vehicle, their tables of contents and pages
 * (backend/manuals.json), and a publication's PDF, written from its pages. The web catalogue
 * (com.obdaren.moparwebclient) reads the same catalogue and tables of contents.
 */
package com.obdaren.tweddleclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TweddleContent {

    /** Where a publication's PDF lives: PDF_BASE + publication id + ".pdf". */
    public static final String PDF_BASE = "https://manuals.tweddle.example/publications/";

    private TweddleContent() {
    }

    /** A name as the service compares it: lower case letters and digits only ("ALFA ROMEO" → "alfaromeo"). */
    public static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    public static FCAClientException notFound(String what) {
        return FCAClientException.APIError("404", what + " not found");
    }

    static int year(String year) throws FCAClientException {
        try {
            return Integer.parseInt(year.trim());
        } catch (RuntimeException e) {
            throw notFound("Model year " + year);
        }
    }

    /** True when the entry's from..to covers the year and its brands / models (if any) list the vehicle's. */
    static boolean covers(JsonObject entry, int year, String brand, String modelName) {
        if (entry.has("from") && year < entry.get("from").getAsInt()) {
            return false;
        }
        if (entry.has("to") && year > entry.get("to").getAsInt()) {
            return false;
        }
        return lists(entry, "brands", brand) && lists(entry, "models", modelName);
    }

    private static boolean lists(JsonObject entry, String field, String value) {
        if (!entry.has(field)) {
            return true;
        }
        for (JsonElement e : entry.getAsJsonArray(field)) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    // ---- vehicle catalogue ----

    public static JsonArray catalog() {
        return JsonStore.data("vehicle-catalog").getAsJsonArray("models");
    }

    /**
     * The catalogue model of that brand and model (either the name shown or the service's model
     * name, in any case or spacing) built in that year, or null.
     */
    public static JsonObject findModel(String brand, String model, int year) {
        for (JsonElement e : catalog()) {
            JsonObject entry = e.getAsJsonObject();
            boolean sameModel = key(model).equals(key(entry.get("model").getAsString()))
                    || key(model).equals(entry.get("modelName").getAsString());
            if (entry.get("brand").getAsString().equals(key(brand)) && sameModel
                    && year >= entry.get("from").getAsInt() && year <= entry.get("to").getAsInt()) {
                return entry;
            }
        }
        return null;
    }

    static JsonObject model(String brand, String model, String year) throws FCAClientException {
        JsonObject entry = findModel(brand, model, year(year));
        if (entry == null) {
            throw notFound("Vehicle " + year + " " + brand + " " + model);
        }
        return entry;
    }

    /** The brand's name as shown ("Alfa Romeo") for its simple name ("alfaromeo"). */
    public static String brandName(String simpleBrand) {
        return FCABrandTools.getBrandTweddleDisplayName(null, FCABrandTools.getFCABrandFromSimpleName(null, simpleBrand));
    }

    static String heroShotUrl(String brand, String model, String year) {
        try {
            JsonObject entry = model(brand, model, year);
            return JsonStore.data("vehicle-catalog").get("heroShots").getAsString() + year(year) + "/"
                    + entry.get("brand").getAsString() + "/" + entry.get("modelName").getAsString() + ".png";
        } catch (FCAClientException e) {
            return null;
        }
    }

    // ---- publications ----

    /** The publications of that item type ("OM", "WT") for the vehicle, in the data's order. */
    static ArrayList<TweddlePublicationItem> publications(String itemtype, String year, String brand, String model)
            throws FCAClientException {
        JsonObject vehicle = model(brand, model, year);
        int y = year(year);
        ArrayList<TweddlePublicationItem> items = new ArrayList<>();
        for (JsonElement e : JsonStore.data("manuals").getAsJsonArray("publications")) {
            JsonObject pub = e.getAsJsonObject();
            if (pub.get("itemtype").getAsString().equalsIgnoreCase(itemtype)
                    && covers(pub, y, vehicle.get("brand").getAsString(), vehicle.get("modelName").getAsString())) {
                String id = pub.get("itemtype").getAsString() + "-" + pub.get("toc").getAsString() + "-" + y + "-"
                        + vehicle.get("brand").getAsString() + "-" + vehicle.get("modelName").getAsString();
                items.add(new TweddlePublicationItem(id, pub.get("itemtype").getAsString(), pub.get("title").getAsString(),
                        PDF_BASE + id + ".pdf", String.valueOf(y), vehicle.get("brand").getAsString(),
                        vehicle.get("modelName").getAsString()));
            }
        }
        return items;
    }

    /** A publication id taken apart: item type, table of contents, year, brand, model name. */
    private static String[] parts(String publicationId) throws FCAClientException {
        String[] parts = publicationId == null ? new String[0] : publicationId.split("-", 5);
        if (parts.length != 5 || !JsonStore.data("manuals").getAsJsonObject("tocs").has(parts[1])) {
            throw notFound("Publication " + publicationId);
        }
        return parts;
    }

    private static JsonObject vehicleOf(String[] parts) throws FCAClientException {
        return model(parts[3], parts[4], parts[2]);
    }

    private static String title(String[] parts) {
        for (JsonElement e : JsonStore.data("manuals").getAsJsonArray("publications")) {
            JsonObject pub = e.getAsJsonObject();
            if (pub.get("itemtype").getAsString().equals(parts[0]) && pub.get("toc").getAsString().equals(parts[1])) {
                return pub.get("title").getAsString();
            }
        }
        return parts[1];
    }

    /** The publication's table of contents: chapters, each with its articles (ref = id + "/" + page key). */
    public static TocDocument[] toc(String publicationId) throws FCAClientException {
        String[] parts = parts(publicationId);
        vehicleOf(parts);
        JsonArray chapters = JsonStore.data("manuals").getAsJsonObject("tocs").getAsJsonArray(parts[1]);
        TocDocument[] toc = new TocDocument[chapters.size()];
        for (int i = 0; i < chapters.size(); i++) {
            JsonObject chapter = chapters.get(i).getAsJsonObject();
            JsonArray articles = chapter.getAsJsonArray("documents");
            TocDocument[] documents = new TocDocument[articles.size()];
            for (int j = 0; j < articles.size(); j++) {
                JsonArray article = articles.get(j).getAsJsonArray();
                documents[j] = new TocDocument(article.get(1).getAsString(),
                        publicationId + "/" + article.get(0).getAsString(), null);
            }
            toc[i] = new TocDocument(chapter.get("title").getAsString(), null, documents);
        }
        return toc;
    }

    /** The HTML of an article (ref = publication id + "/" + page key), filled in for its vehicle. */
    static String page(String ref) throws FCAClientException {
        int slash = ref == null ? -1 : ref.indexOf('/');
        if (slash < 0) {
            throw notFound("Page " + ref);
        }
        String[] parts = parts(ref.substring(0, slash));
        JsonObject pages = JsonStore.data("manuals").getAsJsonObject("pages");
        String key = ref.substring(slash + 1);
        if (!pages.has(key)) {
            throw notFound("Page " + ref);
        }
        return fill(pages.get(key).getAsString(), vehicleOf(parts), parts[2]);
    }

    private static String fill(String html, JsonObject vehicle, String year) {
        String brand = brandName(vehicle.get("brand").getAsString());
        String model = vehicle.get("model").getAsString();
        html = html.replace("{vehicle}", year + " " + brand + " " + model)
                .replace("{year}", year).replace("{brand}", brand).replace("{model}", model);
        for (String fact : new String[]{"oil", "tires", "fuel", "tow"}) {
            html = html.replace("{" + fact + "}", vehicle.get(fact).getAsString());
        }
        return html;
    }

    /** The plain text of a page's HTML. */
    private static String text(String html) {
        return html.replaceAll("<h2>.*?</h2>", "").replaceAll("<[^>]*>", " ").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
    }

    /** The articles of the publication whose title or text holds every search term, 10 a page (1-based). */
    static TocDocument search(int page, String publicationId, String terms) throws FCAClientException {
        List<TocDocument> hits = new ArrayList<>();
        String[] words = terms.toLowerCase(Locale.US).trim().split("\\s+");
        for (TocDocument chapter : toc(publicationId)) {
            for (TocDocument article : chapter.getDocuments()) {
                String haystack = (article.getTitle() + " " + text(page(article.getRef()))).toLowerCase(Locale.US);
                boolean all = true;
                for (String word : words) {
                    all &= haystack.contains(word);
                }
                if (all) {
                    hits.add(article);
                }
            }
        }
        int from = Math.min(Math.max(page - 1, 0) * 10, hits.size());
        List<TocDocument> shown = hits.subList(from, Math.min(from + 10, hits.size()));
        return new TocDocument(terms, null, shown.toArray(new TocDocument[0]));
    }

    // ---- PDF ----

    /** The publication whose PDF is at that address. */
    static String publicationOfPdf(String url) throws FCAClientException {
        if (url == null || !url.startsWith(PDF_BASE) || !url.endsWith(".pdf")) {
            throw notFound("Document " + url);
        }
        return url.substring(PDF_BASE.length(), url.length() - ".pdf".length());
    }

    /** The publication as a PDF: a title page, then one page per article (more when it runs long). */
    static byte[] pdf(String publicationId) throws FCAClientException {
        String[] parts = parts(publicationId);
        JsonObject vehicle = vehicleOf(parts);
        List<List<String>> pages = new ArrayList<>();
        List<String> cover = new ArrayList<>();
        cover.add("#" + title(parts));
        cover.add(parts[2] + " " + brandName(vehicle.get("brand").getAsString()) + " " + vehicle.get("model").getAsString());
        pages.add(cover);
        for (TocDocument chapter : toc(publicationId)) {
            for (TocDocument article : chapter.getDocuments()) {
                List<String> lines = new ArrayList<>();
                lines.add("#" + chapter.getTitle() + " - " + article.getTitle());
                lines.addAll(wrap(text(page(article.getRef())), 85));
                for (int i = 0; i < lines.size(); i += 45) {
                    pages.add(lines.subList(i, Math.min(i + 45, lines.size())));
                }
            }
        }
        return writePdf(pages);
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /** A minimal PDF 1.4: letter pages of Helvetica text; a line starting with "#" is a heading. */
    private static byte[] writePdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder content = new StringBuilder("BT\n72 720 Td\n");
            for (String line : pages.get(i)) {
                boolean heading = line.startsWith("#");
                content.append(heading ? "/F1 16 Tf 0 -20 Td\n(" : "/F1 11 Tf 0 -15 Td\n(")
                        .append(escape(heading ? line.substring(1) : line)).append(") Tj\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("\u2014", "-").replace("\u2019", "'").replaceAll("[^\\x20-\\x7E]", "?")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
