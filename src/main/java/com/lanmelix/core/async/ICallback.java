/*
 * Generic callback; having one method, it can be given as a lambda.
 */
package com.lanmelix.core.async;

/**
 * Receives the result of an asynchronous operation.
 */
public interface ICallback<T> {
    void onFinished(T result);
}
