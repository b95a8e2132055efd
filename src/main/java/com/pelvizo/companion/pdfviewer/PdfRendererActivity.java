/*
 * Hosts a pager of PdfPageFragment pages for a PDF named in the launch intent, either by file path
 * or by app asset name. parseBundle opens a PdfRenderer on the chosen descriptor and refreshes the
 * adapter, which moves the page count from zero to the renderer's count. Each fragment then pulls
 * that same renderer through getRenderer. A page-change listener tracks the selected index,
 * onSaveInstanceState writes it out, and onDestroy closes the renderer.
 */
package com.pelvizo.companion.pdfviewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fiat.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.PeekViewPager;

import java.io.File;
import java.io.IOException;

public class PdfRendererActivity extends ToolbarFragmentActivity implements PdfPageFragment.PdfPageActivity {

    private PdfRenderer renderer;
    PeekViewPager pager;
    PagerAdapter adapter;
    /**
     * Updated by onPageSelected and saved under "current_page_index". It is read back in onCreate
     * when there is saved state.
     */
    int index;

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_renderer);
        ((CustomFontTextView)findViewById(R.id.pelvizo_toolbar_title)).setText(getString(R.string.pdf_title_header));

        ImageView b = (ImageView) findViewById(R.id.pelvizo_toolbar_right_button_icon);
        b.setVisibility(View.VISIBLE);
        b.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });


        pager = (PeekViewPager) findViewById(R.id.pdf_pager);
        // Saved state is present only after a recreation, so a first launch keeps the default
        // index of 0.
        if (null != savedInstanceState) {
            index = savedInstanceState.getInt("current_page_index", 0);
        }

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Each position gets a fresh fragment carrying its index. FragmentPagerAdapter
                // first looks for an existing fragment by tag and calls getItem only when none is
                // found.
                return PdfPageFragment.getInstance(position);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public int getCount() {
                // The pager reports zero pages until a renderer exists, so no fragment is built
                // that would call showPage on a null renderer.
                return renderer == null ? 0 : renderer.getPageCount();
            }
        };

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                index = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter must be attached before parseBundle runs, because openRenderer calls
        // notifyDataSetChanged on it to fill the pages.
        pager.setAdapter(adapter);

        parseBundle(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the renderer and its file descriptor when the activity is destroyed.
        closeRenderer();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_page_index", index);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an intent is delivered to this existing instance, the activity switches to the PDF
        // that intent names.
        parseBundle(intent);
    }


    private void parseBundle(Intent intent) {
        // Storing the intent keeps getIntent in step with the PDF being shown.
        setIntent(intent);
        if (intent.getExtras() == null) {
            throw new IllegalArgumentException("Use helper methods for this activity, bundle cannot be null");
        }

        Bundle b = intent.getExtras();
        // file_path takes priority over asset_name, and having neither throws. If opening fails,
        // the IOException only reaches stacktrace, and the renderer is not replaced.
        if (!TextUtils.isEmpty(b.getString("file_path"))) {
            try {
                openRenderer(ParcelFileDescriptor.open(new File(b.getString("file_path")), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                stacktrace(e);
            }
        } else if (!TextUtils.isEmpty(b.getString("asset_name"))) {
            try {
                // openFd can return a descriptor only for assets stored uncompressed in the
                // package; for a compressed asset it throws, and that ends in the catch below.
                openRenderer(getAssets().openFd(b.getString("asset_name")).getParcelFileDescriptor());
            } catch (IOException e) {
                stacktrace(e);
            }
        } else {
            throw new IllegalArgumentException("No applicable PDF found");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer(ParcelFileDescriptor fd) throws IOException {
        // PdfRenderer takes ownership of the descriptor and closes it when the renderer itself is
        // closed. After the refresh, the pager asks getCount again.
        renderer =  new PdfRenderer(fd);
        adapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeRenderer() {
        // The renderer is null when no PDF was ever opened, for example after an IOException in
        // parseBundle.
        if (renderer != null) {
            renderer.close();
        }
    }

    @Override
    public PdfRenderer getRenderer() {
        return renderer;
    }
}
