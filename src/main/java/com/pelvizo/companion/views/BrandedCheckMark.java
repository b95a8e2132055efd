/*
 * Shows a check-mark icon tinted with a brand's main colour. The brand comes from the brand
 * attribute, the app's current brand or setBrand, and style reapplies the tint after each change.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

public class BrandedCheckMark extends ImageView {
    /**
     * Brand number passed to the colour lookup in style.
     */
    int brand;

    public BrandedCheckMark(Context context) {
        this(context, null);
        init(null, 0);
    }

    public BrandedCheckMark(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(attrs, 0);
    }

    public BrandedCheckMark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Re-tints immediately, so the new colour shows without further calls.
     */
    public void setBrand(int brand) {
        this.brand = brand;
        style();
    }

    private void init(AttributeSet attrs, int defStyle) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_check));
        setScaleType(ScaleType.FIT_CENTER);

        if(attrs != null){
            final TypedArray a = getContext().obtainStyledAttributes( attrs, com.pelvizo.companion.R.styleable.brand, defStyle, 0);

            // Attribute index 0 is read with the app's current brand as its default, then passed
            // through getDefBrandFromInt.
            this.brand = FCABrandTools.getDefBrandFromInt(
                    a.getInt( 0,
                            PelvizoApp.getInstance().getCurrentBrand()));

            a.recycle();
        }
        else{
            this.brand = PelvizoApp.getInstance().getCurrentBrand();
        }

        style();
    }

    private void style() {
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, so the check keeps
        // its shape.
        getDrawable().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(this.brand)), PorterDuff.Mode.SRC_ATOP);
    }
}
