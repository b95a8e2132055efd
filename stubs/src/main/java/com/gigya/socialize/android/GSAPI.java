/*
 * Stand-in for Gigya's com.gigya.socialize.android.GSAPI (a social sign-in service the app has
 * switched off, socialSignonEnabled=false; its library isn't served and its servers can't be
 * reached). It never signs anyone in: login answers, on the main looper, that the sign-in with the
 * chosen provider was cancelled because the service is unavailable, and there is never a session.
 */
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.GSSession;

public class GSAPI {

    public enum LoginBehavior {
        BROWSER, WEBVIEW_DIALOG
    }

    /** Gigya's public code for a cancelled operation. */
    public static final int OPERATION_CANCELED = 200001;

    private static final GSAPI INSTANCE = new GSAPI();

    private String apiKey;

    public static GSAPI getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
    }

    /** There is neither a browser nor a dialog to open: the stand-in answers every login itself. */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    public void login(Activity activity, GSObject params, final GSResponseListener listener, final Object context) {
        String provider = params == null ? null : params.getString("provider", null);
        final GSResponse response = new GSResponse(OPERATION_CANCELED,
                "Operation canceled: sign-in with " + (provider == null ? "a social network" : provider)
                        + " is unavailable" + (apiKey == null ? " (not initialised)" : ""));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGSResponse("login", response, context);
            }
        });
    }

    /** Nobody is ever signed in here. */
    public GSSession getSession() {
        return null;
    }
}
