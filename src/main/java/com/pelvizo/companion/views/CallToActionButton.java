/*
 * A horizontal call-to-action button built from an inflated label with optional left and right
 * icons, styled by an action level (1 to 4) and a brand. Every constructor runs init, which reads
 * XML attributes (or falls back to the app's current brand) and then calls styleLevel. setBrand,
 * setActionLevel and every onMeasure pass call styleLevel again, so the background selector and
 * colours are rebuilt from the current level, brand and icons. Height is pinned to a dimension
 * resource, and click listeners are wrapped so each click first sends an analytics action with the
 * label text and page name.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.BrandUtil;

public class CallToActionButton extends LinearLayout {

    /**
     * Style level; styleLevel handles 1 to 4 and rewrites any other value, including the 0 left by
     * the code-only constructor, to 1.
     */
    int level;
    int brand;
    String text;
    Drawable icon;
    Drawable rightIcon;
    /**
     * Pixel height forced onto every measure pass, loaded once in init.
     */
    int buttonHeight;
    /**
     * Corner radius shared by every shape the create methods build.
     */
    float cornerRadius;
    ImageView imageView;
    ImageView imageViewRightIcon;
    CustomFontTextView textView;
    /**
     * Page name sent with click analytics; stays null until setPageName is called.
     */
    private String mPageName;

    public CallToActionButton(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * Restyles at once because both the text colour and the background selector depend on the
     * brand.
     */
    public void setBrand(int brand) {
        this.brand = brand;
        styleLevel();
    }

    /**
     * Also updates the text field, so later click analytics report the new label.
     */
    public void setButtonText(String text) {
        this.text = text;
        textView.setText(text);
    }

    public void setPageName(String pageName){
        mPageName = pageName;
    }

    /**
     * A null drawable hides the icon with GONE so it takes no space. A new icon is not tinted
     * here; it picks up the level-1 tint on the next styleLevel call, such as the next measure
     * pass.
     */
    public void setButtonIcon(Drawable drawable) {
        this.icon = drawable;
        if (icon == null) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            imageView.setImageDrawable(icon);
        }
    }

    public void setButtonRightIcon(Drawable drawable) {
        this.rightIcon = drawable;
        if (rightIcon == null) {
            imageViewRightIcon.setVisibility(GONE);
        } else {
            imageViewRightIcon.setVisibility(VISIBLE);
            imageViewRightIcon.setImageDrawable(rightIcon);
        }
    }

    public CallToActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CallToActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The width comes from the normal LinearLayout measure. The height always becomes
     * buttonHeight, whatever the parent's height spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), buttonHeight);
        // Each measure pass rebuilds the background drawables and reapplies the colours.
        styleLevel();
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflation must come before the findViewById calls below, which look up views from this
        // layout.
        inflate(getContext(), R.layout.view_button_call_to_action, this);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        TypedArray a;

        textView = (CustomFontTextView) findViewById(R.id.call_to_action_button_text);
        imageView = (ImageView) findViewById(R.id.call_to_action_button_icon);
        imageViewRightIcon = (ImageView) findViewById(R.id.call_to_action_button_right_icon);

        // Views created in code pass null attrs. Their level stays 0 (shown as level 1), the text
        // stays null and the brand is the app's current one.
        if (attrs != null) {

            a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.call_to_action_button, defStyle, 0);
            // Attributes are read by index within the styleable: 0 left icon, 1 level (default 1),
            // 2 right icon, 3 text.
            level = a.getInt(1, 1);
            text = a.getString(3);
            icon = a.getDrawable(0);
            rightIcon = a.getDrawable(2);
            // The first array is recycled before the second brand styleable is obtained.
            a.recycle();

            a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.brand, defStyle, 0);
            // When the brand attribute is absent, the app's current brand is passed through
            // FCABrandTools.getDefBrandFromInt as the default.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(0, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        } else {
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }
        // getDimensionPixelSize rounds to whole pixels, so the height and radius are integer pixel
        // values.
        buttonHeight = getContext().getResources().getDimensionPixelSize(R.dimen.element_height_m);
        cornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.cta_button_corner_radius);

        // Null or empty text leaves whatever text the inflated layout already holds.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }

        if (icon != null) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageDrawable(icon);
        } else {
            imageView.setVisibility(GONE);
        }
        if (rightIcon != null) {
            imageViewRightIcon.setVisibility(VISIBLE);
            imageViewRightIcon.setImageDrawable(rightIcon);
        } else {
            imageViewRightIcon.setVisibility(GONE);
        }

        styleLevel();
    }

    public void setActionLevel(int level) {
        this.level = level;
        styleLevel();
        // invalidate requests a redraw after the background and colours change.
        invalidate();
    }

    private void styleLevel() {
        // The default case sets level to 1 and falls through into case 1, so a level of 0 or 7
        // gets the level-1 style.
        switch (level) {
            //Default to Level 1
            default:
                level = 1;
            case 1:
                setBackground(createSolidBackgroundSelector());
                textView.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(brand)));
                // mutate gives this icon its own drawable state before tinting, so other users of
                // the same resource are not recoloured. MULTIPLY scales each icon pixel by the
                // foreground colour, so white pixels take that colour exactly.
                if (icon != null) {
                    icon.mutate().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(brand)), PorterDuff.Mode.MULTIPLY);
                }
                if (rightIcon != null) {
                    rightIcon.mutate().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandForegroundTextColor(brand)), PorterDuff.Mode.MULTIPLY);
                }
                // Levels 2 to 4 leave the icon colour filters as they were.
                break;
            // Level 2 uses the grey solid selector with white text.
            case 2:
                setBackground(createSolidBackgroundSelector());
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                break;
            // Level 3 is an outlined grey shape whose text colour follows the enabled state
            // through createTertiaryColors.
            case 3:
                setBackground(createStrokeBackgroundSelector());
                textView.setTextColor(createTertiaryColors());
                break;
            // Level 4 draws a heavy outline in the brand's main colour for every state, with text
            // in the same colour.
            case 4:
                setBackground(createStrokeWhiteBackgroundSelector());
                textView.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)));
                break;
        }
    }

    /**
     * StateListDrawable uses the first entry whose states match, so disabled comes before pressed:
     * a pressed disabled button shows the disabled colour. Pressed comes before enabled so an
     * enabled button shows the pressed colour while held. Only levels 1 and 2 add entries, and
     * styleLevel calls this method only for those levels.
     */
    private StateListDrawable createSolidBackgroundSelector() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        switch (level) {
            case 1:
                stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                        createSolidBackgroundDrawable(BrandUtil.getBrandColorMainDisabled(brand)));

                stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                        createSolidBackgroundDrawable(BrandUtil.getBrandColorMainPressed(brand)));

                stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                        createSolidBackgroundDrawableWithShadow(BrandUtil.getBrandColorMain(brand)));
                break;
            case 2:
                stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                        createSolidBackgroundDrawable(R.color.grey_5));

                stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                        createSolidBackgroundDrawable(R.color.grey_2));

                stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                        createSolidBackgroundDrawableWithShadow(R.color.grey_4));
                break;
        }

        return stateListDrawable;
    }

    /**
     * color is a colour resource id, resolved through ContextCompat against this view's context.
     */
    private GradientDrawable createSolidBackgroundDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setColor(ContextCompat.getColor(getContext(), color));

        return gradientDrawable;
    }

    /**
     * Two stacked layers: a greyshadow rectangle filling the bounds, and the coloured fill inset 4
     * pixels from the bottom. This leaves a 4-pixel shadow strip visible under the button.
     */
    private LayerDrawable createSolidBackgroundDrawableWithShadow(int color) {

        GradientDrawable backgroundShadowGradientDrawable = new GradientDrawable();
        backgroundShadowGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundShadowGradientDrawable.setCornerRadius(cornerRadius);
        backgroundShadowGradientDrawable.setColor(ContextCompat.getColor(getContext(), R.color.greyshadow));

        GradientDrawable backgroundGradientDrawable = new GradientDrawable();
        backgroundGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundGradientDrawable.setCornerRadius(cornerRadius);
        backgroundGradientDrawable.setColor(ContextCompat.getColor(getContext(), color));

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundShadowGradientDrawable;
        layers[1] = backgroundGradientDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, 0, 0, 0, 4);
        return layerDrawable;
    }

    private StateListDrawable createStrokeBackgroundSelector() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                createStrokeBackgroundDrawable(R.color.grey_5));

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                createStrokeBackgroundDrawable(R.color.grey_2));

        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                createStrokeBackgroundDrawableWithShadow(R.color.grey_4));

        return stateListDrawable;
    }

    private StateListDrawable createStrokeWhiteBackgroundSelector() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                createStrokeHeavyBackgroundDrawable(BrandUtil.getBrandColorMain(brand)));

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                createStrokeHeavyBackgroundDrawable(BrandUtil.getBrandColorMain(brand)));

        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                createStrokeHeavyBackgroundDrawable(BrandUtil.getBrandColorMain(brand)));

        return stateListDrawable;
    }

    /**
     * The shape gets only a stroke and no fill colour, so just the outline is drawn.
     */
    private GradientDrawable createStrokeBackgroundDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.getBounds().top = 2;
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(
                getResources().getDimensionPixelSize(R.dimen.element_outline_width),
                ContextCompat.getColor(getContext(), color));
        return gradientDrawable;
    }

    /**
     * Same outline shape as createStrokeBackgroundDrawable, using the heavier outline width
     * dimension.
     */
    private GradientDrawable createStrokeHeavyBackgroundDrawable(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.getBounds().top = 2;
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(
                getResources().getDimensionPixelSize(R.dimen.element_outline_width_heavy),
                ContextCompat.getColor(getContext(), color));
        return gradientDrawable;
    }

    /**
     * The outline counterpart of createSolidBackgroundDrawableWithShadow, with the same 4-pixel
     * bottom inset on the top layer.
     */
    private LayerDrawable createStrokeBackgroundDrawableWithShadow(int color) {
        GradientDrawable backgroundShadowGradientDrawable = new GradientDrawable();
        backgroundShadowGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundShadowGradientDrawable.setCornerRadius(cornerRadius);
        backgroundShadowGradientDrawable.setColor(ContextCompat.getColor(getContext(), R.color.greyshadow));

        GradientDrawable backgroundGradientDrawable = new GradientDrawable();
        backgroundGradientDrawable.getBounds().top = 2;
        backgroundGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundGradientDrawable.setCornerRadius(cornerRadius);
        backgroundGradientDrawable.setStroke(
                getResources().getDimensionPixelSize(R.dimen.element_outline_width),
                ContextCompat.getColor(getContext(), color));

        Drawable[] layers = new Drawable[2];
        layers[0] = backgroundShadowGradientDrawable;
        layers[1] = backgroundGradientDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, 0, 0, 0, 4);
        return layerDrawable;
    }

    /**
     * For every level, the text is coloured from the brand foreground colours (enabled or
     * disabled), replacing the colour styleLevel chose. Icons are retinted only at level 1.
     */
    @Override
    public void setEnabled(boolean enabled) {
        int textColor = ContextCompat.getColor(getContext(),
                enabled ? BrandUtil.getBrandForegroundTextColor(brand) : BrandUtil.getBrandForegroundDisabledTextColor(brand));
        textView.setTextColor(textColor);
        if (icon != null && level == 1) {
            icon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        }
        if (rightIcon != null && level == 1) {
            rightIcon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        }
        // super.setEnabled updates the drawable state, so the background selector switches to its
        // enabled or disabled entry.
        super.setEnabled(enabled);
    }

    private ColorStateList createTertiaryColors() {
        Context context = getContext();

        // Each state array is paired by index with the colour at the same index: disabled gives
        // grey_5 and enabled gives grey_3.
        int [][] states = new int[][] {
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {android.R.attr.state_enabled} // enabled
        };

        int[] colors = new int[] {
                ContextCompat.getColor(context, R.color.grey_5),
                ContextCompat.getColor(context, R.color.grey_3)
        };

        return new ColorStateList(states, colors);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // The listener is wrapped, so the analytics call runs on every click, even when listener
        // is null. It reports the text field as it is at click time.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", text, mPageName);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
