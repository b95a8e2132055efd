/*
 * Draws a round social sign-in button that shows one provider's icon. init inflates the layout and
 * reads the provider number, but no image is set until showSignUpButton is called. That method
 * picks a drawable from the provider number and the flag, so it should be called once the view is
 * created and again whenever the flag changes.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;

public class SocialButton extends RelativeLayout {

    private ImageView socialImage;
    private int provider;

    public SocialButton(Context context) {
        super(context);
        init(null, 0);
    }

    public SocialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SocialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.social_button, this);

        socialImage = (ImageView) findViewById(R.id.social_button_center_image);

        // The value 1 survives only when the view is built from code; inflated from XML without
        // the attribute at index 1, the provider becomes 3.
        provider = 1;

        if (attrs != null) {
            // Load attributes
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, com.pelvizo.companion.R.styleable.social_button, defStyle, 0);

            provider = a.getInt(1, 3);

            a.recycle();

        }
    }

    public void showSignUpButton(boolean showSignUp) {

        socialImage.setImageDrawable(ContextCompat.getDrawable(getContext(), imageIdFromProvider(provider, showSignUp)));

    }

    /**
     * Providers 2 and 5 map to the same drawable whatever the flag. For 3, 4 and any other number,
     * true picks the plain ic_sso drawables and false the _signup ones, so provider 1 falls to the
     * default case in both branches.
     */
    private int imageIdFromProvider(int provider, boolean showSignUp) {
        if(showSignUp) {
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
        } else {
            switch (provider) {
                case 2:
                    return R.drawable.icon_sso_linkedin;
                case 3:
                    return R.drawable.ic_sso_twitter_signup;
                case 4:
                    return R.drawable.ic_sso_google_signup;
                case 5:
                    return R.drawable.icon_sso_yahoo;
                default:
                    return R.drawable.ic_sso_facebook_signup;
            }
        }
    }
}
