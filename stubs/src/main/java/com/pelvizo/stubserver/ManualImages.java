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
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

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
        int[] fill = {96 + (hue & 0x7f), 96 + ((hue >> 8) & 0x7f), 96 + ((hue >> 16) & 0x7f)};
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < HEIGHT; y++) {
            pixels.write(0);
            for (int x = 0; x < WIDTH; x++) {
                boolean frame = x < FRAME || y < FRAME || x >= WIDTH - FRAME || y >= HEIGHT - FRAME;
                for (int c : fill) {
                    pixels.write(frame ? c / 2 : c);
                }
            }
        }
        try {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                pixels.writeTo(out);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, WIDTH);
            writeInt(header, HEIGHT);
            header.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", deflated.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        writeInt(png, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
