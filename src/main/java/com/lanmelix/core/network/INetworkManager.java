/*
 * Contract for sending Volley requests: start takes a Context first, then each addToRequestQueue
 * call sends a request under a caller-chosen tag.
 */
package com.lanmelix.core.network;

import android.content.Context;

import com.android.volley.Request;

public interface INetworkManager {
    /**
     * Builds the request queue; without one, no request is sent.
     */
    void start(Context context);

    <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> aReq, String tag);
}
