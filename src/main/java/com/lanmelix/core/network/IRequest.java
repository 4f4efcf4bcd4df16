/*
 * Supplies a Volley request; getRequest may throw IllegalAccessException, which callers must
 * handle.
 */
package com.lanmelix.core.network;

import com.android.volley.Request;

/**
 * Gives the Volley request to send.
 */
public interface IRequest<T, P extends Request<T>> {
    P getRequest() throws IllegalAccessException;
}
