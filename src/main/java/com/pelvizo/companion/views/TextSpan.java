/*
 * Gives the draw pass and the measure pass the same Typeface, so text is measured in the face it
 * is drawn in. The family passed to the superclass plays no part in drawing here.
 */
package com.pelvizo.companion.views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that sets a given Typeface object (such as one of the app's Titling Gothic
 * faces) rather than a family name.
 */
public class TextSpan extends TypefaceSpan {

    private final Typeface typeface;

    public TextSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the paint's whole typeface rather than deriving a style from the one already
        // set.
        ds.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
