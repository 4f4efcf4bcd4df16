/*
 * start asks the subclass for an HttpStack and, only when it gets one, builds and starts a queue
 * whose error delivery also reports each failure on the main thread. addToRequestQueue then tags
 * and enqueues requests, logging instead of throwing when there is no queue or the request can't
 * be built. Subclasses supply the stack, the error callback and an SSL socket factory, and may
 * build the stack with createHurlStack.
 */
package com.lanmelix.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.lanmelix.core.async.ICallback;
import com.lanmelix.core.log.AndroidLogger;
import com.lanmelix.core.log.ILogger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends requests through a Volley queue built on {@link #createHttpStack(Context)} and hands every failed request's
 * error to {@link #getNetworkErrorCallback()}.
 */
public abstract class NetworkManager implements INetworkManager {

    /**
     * Static, so every manager writes under the same tag.
     */
    protected static final ILogger logger = new AndroidLogger("NetworkManager");

    protected Context ctx;

    private RequestQueue requestQueue;

    /**
     * Neither argument is used by this constructor.
     */
    protected NetworkManager(String name, Object config) {
    }

    @Override
    public void start(Context context) {
        // Stored whether or not a queue gets built.
        ctx = context;
        HttpStack httpStack = createHttpStack(context);
        // A null stack leaves requestQueue null, so every later addToRequestQueue only logs and
        // sends nothing.
        if (httpStack != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // NoCache sends every request to the network; 4 is the number of network dispatcher
            // threads.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(httpStack), 4,
                    new ExecutorDelivery(mainHandler) {
                        @Override
                        public void postError(Request<?> request, VolleyError error) {
                            // This post and super.postError both go through the main-thread
                            // handler, so the network error callback runs before the request's own
                            // error listener receives the same error.
                            mainHandler.post(() -> getNetworkErrorCallback().onFinished(error));
                            super.postError(request, error);
                        }
                    });
            requestQueue.start();
        }
    }

    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> aReq, String tag) {
        // Covers start never having been called and createHttpStack having returned null.
        if (requestQueue == null) {
            logger.error("No request queue, request not sent: " + tag);
            return;
        }
        try {
            // If this throws, the request is logged and dropped and nothing is queued.
            P request = aReq.getRequest();
            // The tag lets callers cancel this request later with RequestQueue.cancelAll(tag).
            request.setTag(tag);
            requestQueue.add(request);
        } catch (IllegalAccessException e) {
            logger.e(e, "Request not sent: " + tag);
        }
    }

    protected HttpStack createHurlStack(SSLSocketFactory sslSocketFactory) {
        // No URL rewriter; HurlStack applies the factory to HTTPS connections only, and uses the
        // platform default when it is null.
        return new HurlStack(null, sslSocketFactory);
    }

    protected abstract HttpStack createHttpStack(Context context);

    /**
     * Gets every error the queue delivers, on the main thread.
     */
    protected abstract ICallback<Exception> getNetworkErrorCallback();

    protected abstract SSLSocketFactory sslSocketFactoryInstance();
}
