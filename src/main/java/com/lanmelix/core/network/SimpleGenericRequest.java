/*
 * A Volley StringRequest that is its own IRequest, so it can go straight to addToRequestQueue.
 */
package com.lanmelix.core.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Sends the headers given by {@link #setRequestHeaders} and delivers the response body.
 */
public class SimpleGenericRequest extends StringRequest implements IRequest<String, SimpleGenericRequest> {

    /**
     * Empty by default, so a request without setRequestHeaders sends no added headers.
     */
    private Map<String, String> requestHeaders = Collections.emptyMap();

    public SimpleGenericRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setRequestHeaders(Map<String, String> headers) {
        // Stores the caller's map itself, so later changes to that map show up in getHeaders.
        requestHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return requestHeaders;
    }

    @Override
    public SimpleGenericRequest getRequest() {
        // Returns this instance and never throws.
        return this;
    }
}
