/*
 * Stand-in for com.vectorform.networkingclient.util.StringHeadersResponse (a small networking
 * library over Volley that no registry serves): a response body as text, with its headers.
 */
package com.vectorform.networkingclient.util;

import java.util.Map;

public class StringHeadersResponse {

    private final String body;
    private final Map<String, String> headers;

    public StringHeadersResponse(String body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
