/*
 * After CustomFontTextView has set the face, init picks a brand and sets the text colour to that
 * brand's text colour resource. The brand comes from index 0 of the brand styleable, converted by
 * getDefBrandFromInt, with the app's current brand as the default. Without an AttributeSet, the
 * current brand is used as it is.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

/**
 * A CustomFontTextView whose text is in the brand's text colour. The brand attribute overrides
 * the app's current brand.
 */
public class BrandedCustomFontTextView extends CustomFontTextView {

    public BrandedCustomFontTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedCustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrandedCustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        int brand;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // The current brand is the fallback when the attribute is absent, and in that case it
            // also passes through getDefBrandFromInt.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(0, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        // Set once at construction; a later change of the app's brand does not recolour this view.
        setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));
    }
}
