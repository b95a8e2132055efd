/*
 * Stand-in for Gigya's com.gigya.socialize.GSResponseListener (a social sign-in service the app has
 * switched off; its library isn't served).
 */
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}
