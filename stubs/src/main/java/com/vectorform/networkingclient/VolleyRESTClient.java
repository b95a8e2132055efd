/*
 * Stand-in for com.vectorform.networkingclient.VolleyRESTClient (a small networking library over
 * Volley that no registry serves). Each request goes to Volley for real, tagged so the caller can
 * cancel it; the callback hears start at once, then success (the body as text with the response
 * headers) or failure (Volley's error), then complete, on the main looper.
 */
package com.vectorform.networkingclient;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.vectorform.networkingclient.util.NetworkAsyncCallback;
import com.vectorform.networkingclient.util.StringHeadersResponse;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VolleyRESTClient {

    /** A GET whose answer keeps the response headers beside the body. */
    private static final class StringHeadersRequest extends Request<StringHeadersResponse> {
        private final Map<String, String> headers;
        private final Response.Listener<StringHeadersResponse> listener;

        StringHeadersRequest(String url, Map<String, String> headers, Response.Listener<StringHeadersResponse> listener,
                             Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.headers = headers;
            this.listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers == null ? Collections.<String, String>emptyMap() : headers;
        }

        @Override
        protected Response<StringHeadersResponse> parseNetworkResponse(NetworkResponse response) {
            String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            Map<String, String> responseHeaders = response.headers == null
                    ? new HashMap<String, String>() : new HashMap<>(response.headers);
            return Response.success(new StringHeadersResponse(body, responseHeaders), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(StringHeadersResponse response) {
            listener.onResponse(response);
        }
    }

    public static void getStringHeaders(String tag, Context context, String url, Map<String, String> headers,
                                        final NetworkAsyncCallback<StringHeadersResponse, VolleyError> callback) {
        callback.start();
        StringHeadersRequest request = new StringHeadersRequest(url, headers,
                new Response.Listener<StringHeadersResponse>() {
                    @Override
                    public void onResponse(StringHeadersResponse response) {
                        callback.success(response);
                        callback.complete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.failure(error);
                        callback.complete();
                    }
                });
        request.setTag(tag);
        VolleyRequestQueue.getInstance(context).addToRequestQueue(request);
    }
}
