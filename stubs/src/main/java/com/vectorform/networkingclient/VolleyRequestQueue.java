/*
 * Stand-in for com.vectorform.networkingclient.VolleyRequestQueue (a small networking library over
 * Volley that no registry serves): the app's one Volley request queue. The app builds its URLs with
 * android.net.Uri.Builder.authority(), which percent-encodes a port's colon ("127.0.0.1%3A18473");
 * the queue gives the authority its colon back, so a service setting may name a port.
 */
package com.vectorform.networkingclient;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VolleyRequestQueue {

    private static final Pattern AUTHORITY = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://)([^/?#]*)");

    private static VolleyRequestQueue instance;

    private final RequestQueue requestQueue;

    private VolleyRequestQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                Matcher m = AUTHORITY.matcher(url);
                return m.find() ? m.group(1) + m.group(2).replaceAll("(?i)%3A", ":") + url.substring(m.end()) : url;
            }
        }));
    }

    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestQueue(context);
        }
        return instance;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }

    public void cancelAllRequestsWithTag(String tag) {
        requestQueue.cancelAll(tag);
    }
}
