/*
 * Adds no behaviour of its own and has only the three-argument constructor, which it passes to
 * BrandedProgressGif so layouts can name this class.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The circular spinner of the full page progress overlay: the brand-coloured arc of
 * BrandedProgressGif, recoloured by setBrand.
 */
public class BrandedCircularProgressSpinner extends BrandedProgressGif {

    public BrandedCircularProgressSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
