/*
 * Draws a social provider button for the customer care screen and sets its icon once, during init.
 * An XML provider number and an sso flag choose between two drawable tables. When sso is false,
 * the button also gets an oval grey background for its disabled and pressed states. Nothing
 * changes after construction, because there are no setters.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;

public class SocialButtonForCustomerCare extends RelativeLayout {

    public SocialButtonForCustomerCare(Context context) {
        super(context);
        init(null, 0);
    }

    public SocialButtonForCustomerCare(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SocialButtonForCustomerCare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        int provider;
        // sso stays false when the view is built from code, but inflation from XML without the
        // attribute at index 0 yields true, so the two ways of building the button differ by
        // default.
        boolean sso = false;
        inflate(getContext(), R.layout.social_btn_for_customer_care, this);

        ImageView socialImage = (ImageView) findViewById(R.id.social_button_center_image);

        provider = 1;
        if (attrs != null) {
            // Load attributes
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.social_button, defStyle, 0);
            // Without the attribute at index 1 the provider becomes 3; only a code-built button
            // keeps 1.
            provider = a.getInt(1, 3);
            sso = a.getBoolean(0, true);

            a.recycle();

        }
        if(!sso) {
            setBackground(createDrawable());

            socialImage.setImageDrawable(ContextCompat.getDrawable(getContext(), imageIdFromProvider(provider)));
        } else {
            socialImage.setImageDrawable(ContextCompat.getDrawable(getContext(), ssoImageIdFromProvider(provider)));
        }
    }

    /**
     * A StateListDrawable uses the first entry whose states match. A negated state id matches when
     * that state is absent, so stateDisabled means not enabled. An enabled, unpressed button
     * matches neither entry and draws no background. Both entries share one GradientDrawable
     * instance.
     */
    private StateListDrawable createDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        int[] stateDisabled = new int[]{
                -android.R.attr.state_enabled
        };

        int[] statePressed = new int[]{
                android.R.attr.state_pressed
        };

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(ContextCompat.getColor(getContext(), R.color.grey_4));

        drawable.addState(stateDisabled, gradientDrawable);
        drawable.addState(statePressed, gradientDrawable);

        return drawable;
    }

    /**
     * Used when sso is false, selecting the icon_sso drawables; provider 1 or any unlisted number
     * falls to the default.
     */
    private int imageIdFromProvider(int provider) {
        switch (provider) {
            case 2:
                return R.drawable.icon_sso_linkedin;
            case 3:
                return R.drawable.icon_sso_twitter;
            case 4:
                return R.drawable.icon_sso_google;
            case 5:
                return R.drawable.icon_sso_yahoo;
            default:
                return R.drawable.icon_sso_facebook;
        }
    }

    /**
     * Used when sso is true, selecting the ic_sso drawables for 3, 4 and the default case, while 2
     * and 5 return the same drawables as the other table.
     */
    private int ssoImageIdFromProvider(int provider) {
            switch (provider) {
                case 2:
                    return R.drawable.icon_sso_linkedin;
                case 3:
                    return R.drawable.ic_sso_twitter;
                case 4:
                    return R.drawable.ic_sso_google;
                case 5:
                    return R.drawable.icon_sso_yahoo;
                default:
                    return R.drawable.ic_sso_facebook;
            }

    }
}
