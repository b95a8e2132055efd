/*
 * A drawer row that inflates a layout holding an icon, a heading, a sub-heading and a divider, and
 * shows or hides each piece by whether it has content. Values can come from XML attributes at
 * creation or from the public setters later. Each setter hides its view when given nothing, so a
 * row with only a heading collapses the rest.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fiat.companion.R;

public class NavigationDrawerItemView extends RelativeLayout {

    private CustomFontTextView mTxvHeading;
    private CustomFontTextView mTxvSubHeading;
    private ImageView mImgIcon;
    private String heading;
    private String subHeading;
    private Drawable icon;

    private View mVwDivider;

    public NavigationDrawerItemView(Context context) {
        super(context);
        init(null, 0);
    }

    public NavigationDrawerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NavigationDrawerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The child views must be found before the setters below run. With no attributes, as from the
     * one-argument constructor, the three values stay null, so the heading, sub-heading and icon
     * all start hidden.
     */
    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.vw_nav_drawer_item, this);
        setClickable(true);

        mImgIcon = (ImageView) findViewById(R.id.img_vw_nav_drawer_item);
        mTxvHeading = (CustomFontTextView) findViewById(R.id.txv_vw_nav_drawer_heading);
        mTxvSubHeading = (CustomFontTextView) findViewById(R.id.txv_vw_nav_drawer_sub_heading);
        mVwDivider = findViewById(R.id.vw_nav_drawer_divider);

        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.NavigationDrawerItemView, defStyle, 0);

            // Attributes are read by their position in the NavigationDrawerItemView styleable
            // array: 0 is the heading, 1 the sub-heading and 2 the icon.
            heading = a.getString(0);
            subHeading = a.getString(1);
            icon = a.getDrawable(2);

            // Recycling returns the TypedArray for reuse, so it must not be read after this.
            a.recycle();
        }
        setHeading(heading);
        setSubHeading(subHeading);
        showImage(icon);
    }

    /**
     * Null and the empty string both hide the heading with GONE, so it takes no space; any text
     * shows it.
     */
    public void setHeading(String message) {
        if (!TextUtils.isEmpty(message)) {
            mTxvHeading.setText(message);
            mTxvHeading.setVisibility(VISIBLE);
        } else {
            mTxvHeading.setVisibility(GONE);
        }
    }

    public void setSubHeading(String message) {
        if (!TextUtils.isEmpty(message)) {
            mTxvSubHeading.setText(message);
            mTxvSubHeading.setVisibility(VISIBLE);
        } else {
            mTxvSubHeading.setVisibility(GONE);
        }
    }

    public void showImage(Drawable icon) {
        if (icon != null) {
            mImgIcon.setImageDrawable(icon);
            mImgIcon.setVisibility(VISIBLE);
        } else {
            mImgIcon.setVisibility(GONE);
        }
    }

    /**
     * True removes the divider with GONE; false shows it.
     */
    public void hideDivider(boolean value) {
        if (value) {
            mVwDivider.setVisibility(GONE);
        } else {
            mVwDivider.setVisibility(VISIBLE);
        }
    }
}
