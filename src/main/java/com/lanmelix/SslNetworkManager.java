package com.lanmelix;

import android.content.Context;

import com.cipher.grid.GridCipher;
import com.lanmelix.core.async.ICallback;
import com.lanmelix.core.log.ILogger;
import com.lanmelix.core.network.INetworkManager;
import com.lanmelix.core.network.IRequest;
import com.lanmelix.core.network.NetworkManager;
import com.lanmelix.core.network.SimpleGenericRequest;
import com.lanmelix.core.security.SecureUtility;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

final class SslNetworkManager extends NetworkManager {

    private final static HashMap<String, INetworkManager> instancesByName = new HashMap<>();

    private SecurityConfig securityConfig;

    static FallbackHandler fallbackHandler;

    // Character grid and grid size used by decodeString.
    private static char[] charTable = new char[]{};
    private static char gridSize = '\u0006';

    private ConnectionErrorCallback errorCallback = new ConnectionErrorCallback(this);

    /**
     * Instance is returned via {@link #getInstance(String, SecurityConfig)}.
     */
    private SslNetworkManager(String name, SecurityConfig securityConfig) {
        super(name, securityConfig);

        if (securityConfig == null) {
            throw new SecurityException(decodeString((byte) 88, 27, "").intern());
        }

        this.securityConfig = securityConfig;
    }

    /**
     * Gives {@link ConnectionErrorCallback} access to the inherited logger.
     */
    static ILogger sharedLogger() {
        return logger;
    }

    /**
     * Gives {@link ConnectionErrorCallback} access to the inherited context.
     */
    Context context() {
        return ctx;
    }

    private static synchronized INetworkManager getCachedInstance(String key) {
        if (key == null) {
            key = decodeString((byte) 79, 7, "").intern();
        }
        return instancesByName.get(key);
    }

    public static synchronized INetworkManager getInstance(String name, SecurityConfig securityConfig) {
        logger.d(decodeString((byte) 51, 16, "").intern());

        if (name == null) {
            name = decodeString((byte) 79, 7, "").intern();
        }

        logger.d(decodeString((byte) 59, 23, "").intern());

        INetworkManager networkManager;

        if (instancesByName.containsKey(name)) {
            networkManager = getCachedInstance(name);
        } else {
            networkManager = new SslNetworkManager(name, securityConfig);
            instancesByName.put(name, networkManager);
        }

        return networkManager;
    }

    /**
     * Decodes a string pair by pair through a character grid; equal pairs are only shifted by {@code delta}.
     */
    private static String decodeString(byte delta, int aSize, String aStore) {
        // The encoded strings and charTable are absent from this source: there is nothing to decode.
        if (aStore == null || aStore.length() < aSize || charTable.length == 0) {
            return "";
        }
        char[] source = aStore.toCharArray();
        char[] table = charTable;
        char size = gridSize;
        char[] target = new char[aSize];

        if (aSize % 2 != 0) {
            aSize--;
            target[aSize] = (char) (source[aSize] - delta);
        }
        if (aSize > 1) {
            for (int i = 0; i < aSize; i += 2) {
                char first = source[i];
                char second = source[i + 1];
                if (first == second) {
                    target[i] = (char) (first - delta);
                    target[i + 1] = (char) (second - delta);
                    continue;
                }
                int firstRow = GridCipher.rowOf(first, size);
                int firstColumn = GridCipher.columnOf(first, size);
                int secondRow = GridCipher.rowOf(second, size);
                int secondColumn = GridCipher.columnOf(second, size);
                if (firstColumn == secondColumn) {
                    int nextFirstRow = GridCipher.next(firstRow, size);
                    int nextSecondRow = GridCipher.next(secondRow, size);
                    target[i] = table[GridCipher.cellAt(nextFirstRow, firstColumn, size)];
                    target[i + 1] = table[GridCipher.cellAt(nextSecondRow, secondColumn, size)];
                } else if (firstRow != secondRow) {
                    target[i] = table[GridCipher.cellAt(firstRow, secondColumn, size)];
                    target[i + 1] = table[GridCipher.cellAt(secondRow, firstColumn, size)];
                } else {
                    int nextFirstColumn = GridCipher.next(firstColumn, size);
                    int nextSecondColumn = GridCipher.next(secondColumn, size);
                    target[i] = table[GridCipher.cellAt(firstRow, nextFirstColumn, size)];
                    target[i + 1] = table[GridCipher.cellAt(secondRow, nextSecondColumn, size)];
                }
            }
        }
        return new String(target);
    }

    static void setFallbackHandler(FallbackHandler handler) {
        fallbackHandler = handler;
    }

    @Override
    public final <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> aReq, String tag) {
        try {
            P request = aReq.getRequest();
            if (request instanceof SimpleGenericRequest) {
                ((SimpleGenericRequest) request).setRequestHeaders(HeaderProvider.getInstance().getHeaders());
            }
        } catch (IllegalAccessException e) {
            logger.e(e, decodeString((byte) 37, 17, "").intern());
        }
        super.addToRequestQueue(aReq, tag);
    }

    @Override
    protected final HttpStack createHttpStack(Context context) {
        HttpStack httpStack;

        SSLSocketFactory sslSocketFactory = sslSocketFactoryInstance();

        if (sslSocketFactory != null) {
            httpStack = createHurlStack(sslSocketFactory);
        } else {
            if (fallbackHandler == null) {
                logger.error(decodeString((byte) 55, 31, "").intern());
                httpStack = null;
            } else {
                fallbackHandler.handleFallback(ctx);
                httpStack = null;
            }
        }
        return httpStack;
    }

    @Override
    protected final ICallback<Exception> getNetworkErrorCallback() {
        return this.errorCallback;
    }

    /**
     * Creates a new instance of {@link SSLSocketFactory}.
     *
     * @return an instance of {@link SSLSocketFactory}, null on failure.
     */
    @Override
    protected final SSLSocketFactory sslSocketFactoryInstance() {
        SSLSocketFactory result = null;
        String exceptionOccurred = decodeString((byte) 26, 24, "").intern();

        try {
            result = SecureUtility.sslSocketFactory(securityConfig.getCert(), securityConfig.getKeyStore());
        } catch (IOException e) {
            logger.e(e, exceptionOccurred);
        } catch (CertificateException e) {
            logger.e(e, exceptionOccurred);
        } catch (NoSuchAlgorithmException e) {
            logger.e(e, exceptionOccurred);
        } catch (KeyStoreException e) {
            logger.e(e, exceptionOccurred);
        } catch (KeyManagementException e) {
            logger.e(e, exceptionOccurred);
        }

        return result;
    }

    interface FallbackHandler {
        /**
         * Called when it is desired to fall back to a different communication means.
         *
         * @param ctx Current android {@link Context}.
         */
        void handleFallback(Context ctx);
    }
}
