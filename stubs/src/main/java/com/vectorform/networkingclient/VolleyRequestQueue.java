/*
 * Stand-in for com.vectorform.networkingclient.VolleyRequestQueue (a small networking library over
 * Volley that no registry serves): the app's one Volley request queue.
 */
package com.vectorform.networkingclient;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyRequestQueue {

    private static VolleyRequestQueue instance;

    private final RequestQueue requestQueue;

    private VolleyRequestQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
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
