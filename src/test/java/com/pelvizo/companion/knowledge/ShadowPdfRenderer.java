/*
 * Gives PdfRenderer a working body under Robolectric. The constructor reads the whole file, checks
 * the PDF header and collects each page's media box size by pattern matching. getPageCount and
 * openPage answer from that size table. openPage builds a real Page object whose shadow carries
 * the index and size. Rendering only fills the bitmap white, so tests can check page counts, sizes
 * and that rendering runs, but not what a page shows.
 */
package com.pelvizo.companion.knowledge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's part of android.graphics.pdf.PdfRenderer, which Robolectric lacks (no shadow, no
 * native pdfium): reads the document's page objects and their media boxes; a page renders as a
 * white sheet of its size. Registered by the tests that open a PDF, never by the app.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * Matches a page dictionary: /Type /Page not followed by a letter, so /Pages tree nodes are
     * skipped, then, before any '>', a /MediaBox whose first two numbers are 0 0. Groups 1 and 2
     * take the width and height, so "/Type /Page /MediaBox [0 0 612 792]" gives 612 by 792. A page
     * whose box is missing from its own dictionary or does not start at 0 0 is not counted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])[^>]*?/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)");

    /**
     * The real renderer this shadow belongs to, handed to every Page that openPage creates.
     */
    @RealObject
    private PdfRenderer renderer;

    /**
     * Width and height of each counted page in document order, filled once by the constructor; its
     * length is the page count.
     */
    private int[][] sizes;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            in.transferTo(bytes);
        }
        // ISO-8859-1 maps every byte to exactly one char, so binary stream data decodes without
        // error and the ASCII markers stay intact for the pattern.
        String pdf = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        // Only the header is checked: a file that starts with %PDF but has no matching page gives
        // zero pages rather than an error.
        if (!pdf.startsWith("%PDF")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher page = PAGE.matcher(pdf);
        java.util.List<int[]> found = new java.util.ArrayList<>();
        while (page.find()) {
            found.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
        }
        sizes = found.toArray(new int[0][]);
    }

    @Implementation
    protected int getPageCount() {
        return sizes.length;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Shadow.newInstance runs the Page constructor with (renderer, index), which
        // ShadowPage.__constructor__ intercepts to keep the index. The size is set on the shadow
        // afterwards. An index outside 0 to count minus 1 throws ArrayIndexOutOfBoundsException at
        // the sizes lookup.
        PdfRenderer.Page page = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{renderer, index});
        ShadowPage shadow = Shadow.extract(page);
        shadow.width = sizes[index][0];
        shadow.height = sizes[index][1];
        return page;
    }

    /**
     * No file or native handle is kept after the constructor, so closing and finalizing have
     * nothing to release.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }

    /** One page: its size in points; render paints it white. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /**
         * Width and height in points, set by openPage right after construction; both stay 0 on a
         * Page made any other way.
         */
        int width;
        int height;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Fills the whole bitmap white whatever clip, matrix or mode is passed.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
