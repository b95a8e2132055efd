/*
 * Draws a section title bar with an optional, brand-coloured action button in a horizontal
 * LinearLayout themed with Section_Header. init inflates the shared section header layout, reads
 * the title, button label and brand from XML attributes or uses the app's current brand, and then
 * applies the text and colour. setText and setButtonText refresh through showText, and setBrand
 * refreshes through style, so these values can change after construction.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

public class SectionHeaderV2 extends LinearLayout {

    /**
     * Public so callers can reach the title view directly, for example to restyle it.
     */
    public TextView textView;
    TextView button;
    String text;
    int brand;
    String buttonText;

    public SectionHeaderV2(Context context) {
        // The context is wrapped in the Section_Header theme before super, so the inflated
        // children take that style.
        super(new ContextThemeWrapper(context, R.style.Section_Header));
        init(null, 0);
    }

    public SectionHeaderV2(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Section_Header), attrs);
        init(attrs, 0);
    }

    public SectionHeaderV2(Context context, AttributeSet attrs, int defStyle) {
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

    public void setButtonText(String text) {
        buttonText = text;

        showText();
    }

    public void setButtonClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        inflate(getContext(), R.layout.view_section_header, this);

        textView = (TextView) findViewById(R.id.section_header_text);

        button = (TextView) findViewById(R.id.section_header_button);

        if (attrs != null) {
            // Load attributes
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.section_header, defStyle, 0);

            // Index 2 of the section_header styleable is the title and index 0 is the button
            // label; either is null when its attribute is missing.
            text = a.getString(2);


            final int meausredWidth = getResources().getDisplayMetrics().widthPixels;
            measure(MeasureSpec.makeMeasureSpec(meausredWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            buttonText = a.getString(0);

            a.recycle();

            a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.brand, defStyle, 0);

            // Without a brand attribute, the value falls back to the app's current brand before
            // passing through FCABrandTools.getDefBrandFromInt.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(0,
                    PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }

        showText();
        style();
    }

    private void showText() {
        textView.setText(text);

        // A null or empty label sets the button to GONE; any other label makes it visible and
        // shows the text.
        if (!TextUtils.isEmpty(buttonText)) {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonText);
        } else {
            button.setVisibility(View.GONE);
        }
        invalidate();
    }

    private void style() {
        // Colours the button with the brand's text colour from BrandUtil, resolved as a colour
        // resource.
        button.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));
    }
}
