/*
 * Reads the font choice once at construction and hands the matching Typeface to
 * TextInputLayout.setTypeface. The attribute is read even without an AttributeSet, so a style or
 * theme default can still apply. A missing value falls back to Util.FONT_STANDARD, and nothing
 * changes the face afterwards.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.Util;

/**
 * A TextInputLayout whose floating hint and error text use the app's Titling Gothic face, chosen
 * by the pelvizoFont attribute (standard by default).
 */
public class CustomFontTextInputLayout extends TextInputLayout {

    public CustomFontTextInputLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public CustomFontTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CustomFontTextInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The one-argument constructor passes a null AttributeSet, and obtainStyledAttributes then
        // reads only the default style and the theme.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.pelvizoFont, defStyle, 0);
        int font = a.getInt(0, Util.FONT_STANDARD);
        a.recycle();
        setTypeface(Util.getTypefaceForDefFont(font));
    }
}
