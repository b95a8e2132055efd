/*
 * Compound view with Facebook, Twitter and Google buttons, each of which starts a Gigya social
 * login for its provider. Each tap tracks an analytics action, then providerSelected wraps the
 * provider name in a GSObject and login runs Gigya's login in a web-view dialog. Results and
 * thrown exceptions reach the host only through the optional SocialLoginCallback, whose
 * loginWillBegin fires before the request. showProviders and convertToSocialProvider share one
 * numbering of providers: 0 Facebook, 1 Twitter, 2 Google.
 */
package com.pelvizo.companion.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.fiat.companion.R;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.SocialOptionsUser;
import com.pelvizo.companion.views.SocialButton;

import java.util.ArrayList;

public class SocialOptionsBar extends LinearLayout {
    private SocialLoginCallback callback;
    private SocialButton facebook;
    private SocialButton twitter;
    private SocialButton google;
    /**
     * Read from index 0 of the social_button_type styleable, defaulting to true; a bar built in
     * code without attributes keeps the field default, false.
     */
    private boolean isSignIn;

    public void setCallback(SocialLoginCallback callback) {
        this.callback = callback;
    }

    public SocialOptionsBar(Context context) {
        super(context);
        this.init(null, 0);
    }

    public SocialOptionsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(attrs, 0);
    }

    public SocialOptionsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(this.getContext(), R.layout.social_options_bar, this);
        // The callback starts unset, so the host must call setCallback to hear about logins.
        this.callback = null;
        this.facebook = (SocialButton)this.findViewById(R.id.social_options_bar_facebook);
        this.facebook.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The action is tracked at tap time, before any login result exists.
                PropsAndEvars pe = new PropsAndEvars();
                pe.addBothEvarAndProp("onSuccessfulSocialSignOn", "facebook");
                AnalyticsUtil.adobeTrackAction("onSuccessfulSocialSignOn", pe);
                SocialOptionsBar.this.providerSelected("facebook");
            }
        });
        this.twitter = (SocialButton)this.findViewById(R.id.social_options_bar_twitter);
        this.twitter.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                PropsAndEvars pe = new PropsAndEvars();
                pe.addBothEvarAndProp("onSuccessfulSocialSignOn", "twitter");
                AnalyticsUtil.adobeTrackAction("onSuccessfulSocialSignOn", pe);
                SocialOptionsBar.this.providerSelected("twitter");
            }
        });
        this.google = (SocialButton)this.findViewById(R.id.social_options_bar_google);
        this.google.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                PropsAndEvars pe = new PropsAndEvars();
                pe.addBothEvarAndProp("onSuccessfulSocialSignOn", "googleplus");
                AnalyticsUtil.adobeTrackAction("onSuccessfulSocialSignOn", pe);
                SocialOptionsBar.this.providerSelected("googleplus");
            }
        });
        if (attrs != null) {
            // recycle returns the TypedArray for reuse once the flag has been read.
            TypedArray a = this.getContext().obtainStyledAttributes(attrs, com.pelvizo.companion.R.styleable.social_button_type, defStyle, 0);
            this.isSignIn = a.getBoolean(0, true);
            a.recycle();
        }

        // All three buttons share the one sign-in/sign-up mode.
        this.facebook.showSignUpButton(this.isSignIn);
        this.google.showSignUpButton(this.isSignIn);
        this.twitter.showSignUpButton(this.isSignIn);
    }

    /**
     * Starts a Gigya login for the provider named in extraParams. The view's context must be an
     * Activity. A failed cast, or any other exception thrown while the login starts, is logged and
     * reported through loginFailed with code -1.
     */
    private void login(GSObject extraParams, final String provider) {
        try {
            if (this.callback != null) {
                this.callback.loginWillBegin();
            }

            Activity activity = (Activity)this.getContext();
            GSAPI.getInstance().setLoginBehavior(GSAPI.LoginBehavior.WEBVIEW_DIALOG);
            GSAPI.getInstance().login(activity, extraParams, new GSResponseListener() {
                public void onGSResponse(String method, GSResponse response, Object context) {
                    // Error code 0 means success, and the response is wrapped with the provider
                    // name into a SocialOptionsUser; any other code passes Gigya's message and
                    // code to loginFailed. Either result is dropped while no callback is set.
                    if (response.getErrorCode() == 0) {
                        if (SocialOptionsBar.this.callback != null) {
                            AnalyticsUtil.adobeTrackAction("onClickSocialSignOn", "onClickSocialSignOn", "default", null);
                            SocialOptionsBar.this.callback.loginWasSuccessful(new SocialOptionsUser(response, provider));
                        }
                    } else if (SocialOptionsBar.this.callback != null) {
                        SocialOptionsBar.this.callback.loginFailed(response.getErrorMessage(), response.getErrorCode());
                    }

                }
            }, null);
        } catch (Exception e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
            }

            if (this.callback != null) {
                this.callback.loginFailed(e.getMessage(), -1);
            }
        }

    }

    private void providerSelected(String provider) {
        GSObject extraParams = new GSObject();
        extraParams.put("provider", provider);
        this.login(extraParams, provider);
    }

    /**
     * Each button is shown only when its provider number is in the list: for example, [0, 2] shows
     * Facebook and Google and hides Twitter. A null list throws.
     */
    public void showProviders(ArrayList<Integer> providers) {
        this.google.setVisibility(providers.contains(Integer.valueOf(2)) ? VISIBLE : GONE);
        this.facebook.setVisibility(providers.contains(Integer.valueOf(0)) ? VISIBLE : GONE);
        this.twitter.setVisibility(providers.contains(Integer.valueOf(1)) ? VISIBLE : GONE);
    }

    /**
     * Maps a provider name to the numbering used by showProviders: "twitter" gives 1, "googleplus"
     * gives 2, and any other name, "facebook" included, gives 0. The name is matched by hash code
     * first and then confirmed with equals; a null name throws on hashCode.
     */
    public static int convertToSocialProvider(String socialProvider) {
        byte index = -1;
        switch(socialProvider.hashCode()) {
            case -1534318765:
                if (socialProvider.equals("googleplus")) {
                    index = 1;
                }
                break;
            case -916346253:
                if (socialProvider.equals("twitter")) {
                    index = 0;
                }
        }

        int result;
        switch(index) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 2;
                break;
            default:
                result = 0;
        }

        return result;
    }

    /**
     * loginWillBegin runs before each request, and loginFailed or loginWasSuccessful carries its
     * outcome.
     */
    public interface SocialLoginCallback {
        void loginWillBegin();

        void loginFailed(String message, int errorCode);

        void loginWasSuccessful(SocialOptionsUser user);
    }
}
