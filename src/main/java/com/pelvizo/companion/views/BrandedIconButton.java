/*
 * Picks a brand once in init, then recolours the icon on every drawable state change through
 * applyTint. applyTint chooses the pressed, main or disabled brand colour and applies it as a
 * SRC_ATOP colour filter. The brand field is read on each tint, so init sets it before its own
 * applyTint call. The icon is replaced only when the icon_button styleable supplies one.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

/**
 * An image button whose icon is drawn in the brand's main colour, and in its pressed colour while
 * pressed. The icon comes from the icon_button attributes (index 1) or setImageDrawable; the
 * brand attribute overrides the app's current brand.
 */
public class BrandedIconButton extends AppCompatImageButton {

    /**
     * Chosen in init from the brand attribute or the app's current brand; nothing in this class
     * changes it afterwards.
     */
    int brand;

    public BrandedIconButton(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrandedIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.icon_button, defStyle, 0);
            // A missing icon attribute leaves whatever image the superclass constructor set.
            Drawable icon = a.getDrawable(1);
            a.recycle();
            if (icon != null) {
                setImageDrawable(icon);
            }

            TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // Same fallback as the branded text view: the app's current brand, converted by
            // getDefBrandFromInt.
            brand = FCABrandTools.getDefBrandFromInt(b.getInt(0, PelvizoApp.getInstance().getCurrentBrand()));
            b.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        // No button frame: only the icon shows.
        setBackground(null);
        // Tints once for the initial state; later states arrive through drawableStateChanged.
        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after the superclass has updated the state, so isPressed and isEnabled already hold
        // the new values.
        applyTint();
    }

    private void applyTint() {
        // The view's colour filter stays set when the drawable is replaced later.
        int color = isPressed() ? BrandUtil.getBrandColorMainPressed(brand)
                : isEnabled() ? BrandUtil.getBrandColorMain(brand)
                : BrandUtil.getBrandColorMainDisabled(brand);
        // Pressed wins over disabled: a pressed view gets the pressed colour whatever isEnabled
        // says. SRC_ATOP keeps the icon's alpha, so only the icon's painted pixels take the
        // colour.
        setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC_ATOP);
    }
}
