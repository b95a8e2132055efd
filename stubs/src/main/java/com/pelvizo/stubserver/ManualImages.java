/*
 * Stand-in for the image host of the maker's manuals service, part of StandInServer: the pictures
 * that the manual pages of backend/manuals.json show (<img src=".../manuals/images/NAME.png">).
 * No art is served: each picture named by a page is a plain placeholder PNG, one colour taken from
 * its name, with a darker frame; a name that no page shows is not found.
 *
 *   GET /manuals/images/NAME.png
 */
package com.pelvizo.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class ManualImages {

    /** The path under which the server answers. */
    static final String PATH = "/manuals/images/";

    static final int WIDTH = 480;
    static final int HEIGHT = 320;
    static final int FRAME = 12;

    private static final Pattern IMAGE = Pattern.compile("<img[^>]*\\ssrc=\"[^\"]*" + Pattern.quote(PATH) + "([^\"/]+)\"");

    private static Set<String> names;

    private ManualImages() {
    }

    /** The picture names that the manual pages show. */
    private static synchronized Set<String> names() {
        if (names == null) {
            names = new HashSet<>();
            InputStream in = ManualImages.class.getClassLoader().getResourceAsStream("backend/manuals.json");
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject pages = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pages");
                    for (Map.Entry<String, JsonElement> page : pages.entrySet()) {
                        Matcher image = IMAGE.matcher(page.getValue().getAsString());
                        while (image.find()) {
                            names.add(image.group(1));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return names;
    }

    /** The PNG of the named picture, or null when no page shows it. */
    static byte[] png(String name) {
        if (!names().contains(name)) {
            return null;
        }
        int hue = name.hashCode();
        Color fill = new Color(96 + (hue & 0x7f), 96 + ((hue >> 8) & 0x7f), 96 + ((hue >> 16) & 0x7f));
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(new Color(fill.getRed() / 2, fill.getGreen() / 2, fill.getBlue() / 2));
        canvas.fillRect(0, 0, WIDTH, HEIGHT);
        canvas.setColor(fill);
        canvas.fillRect(FRAME, FRAME, WIDTH - 2 * FRAME, HEIGHT - 2 * FRAME);
        canvas.dispose();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
