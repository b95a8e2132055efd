/*
 * Shows one page of a PDF as a bitmap in an ImageView, as one page of a pager. The page index
 * travels in the fragment arguments set by getInstance. The PdfRenderer is borrowed from the
 * hosting activity through PdfPageActivity, so the activity owns it and closes it. onViewCreated
 * reads the index and renders it, onStop recycles the bitmap and clears the view reference, and
 * onStart renders again when that reference is gone. Before rendering, the code checks heap
 * headroom and shrinks the bitmap to fit.
 */
package com.pelvizo.companion.pdfviewer;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;

public class PdfPageFragment extends Fragment {

    /**
     * Stores the index under "page". onViewCreated throws when the arguments are missing, so
     * instances should be built here rather than with the bare constructor.
     */
    public static PdfPageFragment getInstance(int page) {
        Bundle b = new Bundle();
        b.putInt("page", page);
        PdfPageFragment p = new PdfPageFragment();
        p.setArguments(b);
        return p;
    }

    ImageView display;
    /**
     * Belongs to the host activity and is never closed here. It must be set before showPage runs,
     * and onCreateView takes care of that.
     */
    PdfRenderer renderer;
    int page;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any host that does not implement PdfPageActivity fails here, before a view is inflated.
        if (!(getActivity() instanceof PdfPageActivity)) {
            throw new IllegalStateException("Activity must implement PdfPageActivity");
        }
        PdfPageActivity a = (PdfPageActivity) getActivity();
        renderer = a.getRenderer();
        return inflater.inflate(R.layout.fragment_pdf_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() == null) {
            throw new IllegalStateException("Page value must be set, use helper method getInstance(int page)");
        } else {
            page = getArguments().getInt("page");
        }
        // Holds the target for the rendered bitmap. A null value later means onStop has released
        // it.
        display = (ImageView) view.findViewById(R.id.pdf_display);
        showPage(page);
    }

    @TargetApi(21)
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Render the page again if onStop released the bitmap and the view.
        if (display == null && getView() != null) {
            display = (ImageView) getView().findViewById(R.id.pdf_display);
            showPage(page);
        }
    }

    @Override
    public void onStop() {
        // Recycling happens only when the view holds a BitmapDrawable with a non-null bitmap. Only
        // in that case is display set to null, and onStart uses that null as its cue to render
        // again.
        if (display != null) {
            Drawable drawable = display.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null) {
                    // Recycling frees the pixel memory now. Clearing the ImageView straight after
                    // keeps it from drawing a recycled bitmap.
                    bitmap.recycle();
                    display.setImageBitmap(null);
                    display = null;
                }
            }
        }
        super.onStop();
    }

    @TargetApi(21)
    private void showPage(int index) {
        // An index at or past the page count leaves the view empty instead of letting openPage
        // throw. A page count of zero has the same effect.
        if (renderer.getPageCount() <= index) {
            return;
        }
        this.page = index;
        // Page bitmaps can be large, so check the available memory before rendering
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, and subtracting that from the maximum heap gives how far
        // the VM can still grow. For example, max 256 MB, total 100 MB and free 20 MB give 176 MB
        // of headroom.
        long freeSize = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        // We want at least 1MB of memory for everything else
        if (freeSize < 1000000) return;

        PdfRenderer.Page page = renderer.openPage(index);
        int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
        // Integer division converts PDF points (72 per inch) to screen pixels. For example, 480
        // dpi gives a scale of 6, 420 dpi gives 5, and any density below 72 gives 0.
        int scale = densityDpi / 72;
        int width = page.getWidth() * scale;
        int height = page.getHeight() * scale;
        // ARGB_8888 takes four bytes per pixel. A 612 by 792 point page at scale 6 is 3672 by 4752
        // pixels, which comes to 69,797,376 bytes.
        long size = width * height * 4;

        // Scale the bitmap down if it would not fit in free memory
        if (size > freeSize) {
            // Each side is divided by one more than the size-to-free ratio, so the area shrinks by
            // d squared. For example, 69,797,376 bytes against 20,000,000 free gives d = 4, and
            // 3672 by 4752 becomes 918 by 1188.
            int d = (int) size / ((int) freeSize) + 1;
            width /= d;
            height /= d;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888);
            // With a null clip and a null transform, the whole page is scaled to fill the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            display.setImageBitmap(bitmap);
        } catch (Exception e) {
            // Exceptions from creating or rendering the bitmap are only logged, and the page stays
            // blank.
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log("PdfPageFragment", e.getMessage());
            }
        } finally {
            // PdfRenderer allows only one open page at a time, so a page left open would make the
            // next openPage call fail. The finally block closes it on every path.
            page.close();
        }
    }

    /**
     * Lets the fragment reach the renderer without knowing the concrete activity. The implementer
     * keeps ownership and decides when the renderer is closed.
     */
    public interface PdfPageActivity {
        PdfRenderer getRenderer();
    }
}
