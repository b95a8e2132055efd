/*
 * Draws a section title bar with an optional action button and an optional divider, laid out
 * horizontally in a LinearLayout whose context carries the Section_Header theme. init inflates the
 * layout and reads the title, button label, divider flag and brand from XML attributes, falling
 * back to the app's current brand. It then applies them in order: text, button colour, divider.
 * setText and setButtonText rerun showText, and setBrand reruns style, so each can be changed
 * after construction.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

public class SectionHeader extends LinearLayout {

    TextView textView;
    TextView button;
    private View divider;
    String text;
    int brand;
    String buttonText;
    private boolean showDividier;
    private int width;
    private int height;

    public SectionHeader(Context context) {
        // The theme wrapper is created before super runs, so every inflated child picks up the
        // Section_Header style.
        super(new ContextThemeWrapper(context, R.style.Section_Header));
        init(null, 0);
    }

    public SectionHeader(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Section_Header), attrs);
        init(attrs, 0);
    }

    public SectionHeader(Context context, AttributeSet attrs, int defStyle) {
        super(new ContextThemeWrapper(context, R.style.Section_Header), attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setBrand(int brand) {
        this.brand = brand;
        style();
    }

    public void setText(String text) {
        this.text = text;

        showText();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the first non-zero width and height the parent offers; later measure passes do not
        // overwrite them.
        if (width == 0)
            width = MeasureSpec.getSize(widthMeasureSpec);
        if (height == 0)
            height = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setButtonText(String text) {
        buttonText = text;

        showText();
    }

    public void setButtonClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setButtonIcon(ImageView view) {
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        inflate(getContext(), R.layout.view_section_header, this);

        textView = (TextView) findViewById(R.id.section_header_text);

        divider = findViewById(R.id.section_header_divider);

        button = (TextView) findViewById(R.id.section_header_button);

        if (attrs != null) {
            // Load attributes
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.section_header, defStyle, 0);

            // Indices into the section_header styleable: 2 is the title, 0 is the button label and
            // 1 is the divider flag, which defaults to true when the attribute is absent.
            text = a.getString(2);
            buttonText = a.getString(0);

            showDividier = a.getBoolean(1, true);

            // The first TypedArray is recycled before a second one is obtained for the brand
            // styleable.
            a.recycle();

            a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.brand, defStyle, 0);
            // Index 0 of the brand styleable falls back to the app's current brand, and the value
            // read is passed through FCABrandTools.getDefBrandFromInt.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(0,
                    PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
          // When the view is built from code, showDividier keeps its false default, so the divider
          // is hidden.
          brand = PelvizoApp.getInstance().getCurrentBrand();
        }


        showText();
        style();

        showDivider();
    }

    private void showText() {
        textView.setText(text);

        // A null or empty label hides the button with GONE, so it leaves no empty space in the
        // row.
        if (!TextUtils.isEmpty(buttonText)) {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonText);
        } else {
            button.setVisibility(View.GONE);
        }
        invalidate();
    }

    private void showDivider() {
        if (showDividier) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    private void style() {
        // BrandUtil supplies a colour resource id for the brand, which ContextCompat resolves
        // against this themed context.
        button.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)));
    }
}
