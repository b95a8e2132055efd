/*
 * Shows an icon over a grey outline with a coloured selector strip, and restyles itself from its
 * selected state. The constructors inflate a fixed layout into this view, pick the icon and brand
 * from XML attributes or from the app, and then build state-list backgrounds. When the view is
 * selected, the outline turns grey_4, the selector is filled with the brand colour, and the icon
 * is shown at full opacity. When it is not selected, the outline is grey_5, the selector is
 * transparent, and the icon is half transparent.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;

public class BrandedSelectionIconButton extends RelativeLayout {

    ImageView imageView;
    View selector;

    Drawable icon;
    /**
     * Brand code whose main colour fills the selector when the view is selected.
     */
    int brand;

    public BrandedSelectionIconButton(Context context) {
        super(context);
        init(null, 0);
    }

    public BrandedSelectionIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BrandedSelectionIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Also rebuilds the backgrounds via style(), which sets the same drawable again.
     */
    public void setIcon(Drawable drawable) {
        this.icon = drawable;
        this.imageView.setImageDrawable(drawable);
        style();
    }

    /**
     * Unlike the Drawable overload, it skips style(); the icon's alpha is updated only by the next
     * setSelected call.
     */
    public void setIcon(int resourceID) {
        this.icon = ContextCompat.getDrawable(getContext(), resourceID);
        this.imageView.setImageDrawable(icon);
    }

    public void setBrand(int brand) {
        this.brand = brand;
        style();
    }

    /**
     * Inflating with this as root attaches the layout's children, which the lookups below rely on;
     * style() and setSelected then need both found views.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        inflate(getContext(), R.layout.view_button_selection_icon, this);
        imageView = (ImageView)findViewById(R.id.button_selection_icon_button_icon);
        selector = findViewById(R.id.button_selection_icon_button_selector);
        setClickable(true);

        if (attrs != null) {
            // The icon comes from index 1 of the icon_button styleable and may be null.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, com.pelvizo.companion.R.styleable.icon_button, defStyle, 0);
            icon = a.getDrawable(1);
            a.recycle();
            TypedArray ta = getContext().obtainStyledAttributes(attrs, com.pelvizo.companion.R.styleable.brand, defStyle, 0);
            brand = FCABrandTools.getDefBrandFromInt(ta.getInt(0, PelvizoApp.getInstance().getCurrentBrand()));
            ta.recycle();
        }
        else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        style();
        // Applies the unselected half opacity to the icon from the start.
        setSelected(false);


    }

    private void style() {
        setBackground(createBackgroundSelector());
        if (icon != null) {
            imageView.setImageDrawable(icon);
        }
        selector.setBackground(createSelectorSelector());
    }



    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setImageSelected();
    }

    /**
     * Opacity values are stored as dimension resources and read as floats through TypedValue, with
     * references resolved; nothing changes when there is no icon.
     */
    private void setImageSelected() {
        if (icon == null) {
            return;
        }
        TypedValue value = new TypedValue();
        if (isSelected()) {
            getResources().getValue(R.dimen.full_opacity, value, true);
        }
        else {
            getResources().getValue(R.dimen.half_opacity, value, true);
        }
        float alpha = value.getFloat();
        imageView.setAlpha(alpha);
    }



    /**
     * StateListDrawable uses the first state set that matches, so selected views get the grey_4
     * outline and all others get grey_5.
     */
    private StateListDrawable createBackgroundSelector() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{ android.R.attr.state_selected }, createBackgroundDrawable(R.color.grey_4));
        drawable.addState(new int[]{ -android.R.attr.state_selected }, createBackgroundDrawable(R.color.grey_5));
        return drawable;
    }

    /**
     * Outline only: the stroke is element_outline_width pixels wide, and no fill colour is set.
     */
    private GradientDrawable createBackgroundDrawable(int id) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(getContext().getResources().getDimensionPixelSize(R.dimen.element_outline_width), ContextCompat.getColor(getContext(), id));
        return drawable;
    }
    /**
     * The brand's main colour is a colour resource id, resolved in createSelectorDrawable.
     */
    private StateListDrawable createSelectorSelector() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{ android.R.attr.state_selected }, createSelectorDrawable(BrandUtil.getBrandColorMain(brand)));
        drawable.addState(new int[]{ -android.R.attr.state_selected }, createSelectorDrawable(R.color.transparent));
        return drawable;
    }

    private GradientDrawable createSelectorDrawable(int id) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(ContextCompat.getColor(getContext(), id));
        return drawable;
    }
}
