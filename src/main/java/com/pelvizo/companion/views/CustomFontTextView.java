/*
 * Every constructor ends in init, which stores the chosen font code in the font field and applies
 * its Typeface. setCustomFont later replaces both together. A subclass's own init runs after this
 * one, so the face is already set when it starts.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.util.Util;

/**
 * A text view in one of the app's Titling Gothic faces (Util.FONT_*). The face comes from the
 * pelvizoFont attribute, which a layout, a style or the theme of a ContextThemeWrapper can set, and
 * defaults to the standard face.
 */
public class CustomFontTextView extends AppCompatTextView {

    /**
     * The Util.FONT_* code last applied; init and setCustomFont keep it in step with the typeface,
     * and it is protected so subclasses can read it.
     */
    protected int font;

    public CustomFontTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Read even without an AttributeSet, so a font set by the wrapping theme still applies.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.pelvizoFont, defStyle, 0);
        // Index 0 of the pelvizoFont styleable.
        font = a.getInt(0, Util.FONT_STANDARD);
        a.recycle();

        setTypeface(Util.getTypefaceForDefFont(font));
    }

    /**
     * Changes the face after construction; the code is stored too, so font always names the face
     * shown.
     */
    public void setCustomFont(int font) {
        this.font = font;
        setTypeface(Util.getTypefaceForDefFont(font));
    }
}
