/*
 * Handles network errors for an SslNetworkManager. Each error is first logged through the
 * manager's shared logger. Only a NoConnectionError whose cause is an SSLHandshakeException goes
 * on to the static fallback handler, which receives the manager's context. If no handler is
 * registered, an error is logged instead. Log messages come from decodeString, which rebuilds
 * characters from a static byte table and the offset fields.
 */
package com.lanmelix;

import com.lanmelix.core.async.SuccessCallback;
import com.android.volley.NoConnectionError;

import javax.net.ssl.SSLHandshakeException;

/**
 * Logs network errors and calls the fallback handler when a connection failed on an {@link SSLHandshakeException}.
 */
final class ConnectionErrorCallback extends SuccessCallback {

    private SslNetworkManager manager;

    /**
     * The manager is kept so that the fallback handler can be given its Android context.
     */
    ConnectionErrorCallback(SslNetworkManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFinished(Object o) {
        // The cast expects the callback to receive an Exception; any other object throws
        // ClassCastException.
        Exception networkError = (Exception) o;
        SslNetworkManager.sharedLogger().e(networkError, decodeString((short) 27, -9, 1414476276, 336922447, (byte) 0).intern());

        if (networkError instanceof NoConnectionError) {
            if (networkError.getCause() instanceof SSLHandshakeException) {
                // fallbackHandler is static, set through SslNetworkManager.setFallbackHandler, and
                // shared by every manager instance.
                if (SslNetworkManager.fallbackHandler == null) {
                    SslNetworkManager.sharedLogger().error(decodeString((short) -52, 2, 1414476295, 336922415, (byte) 0).intern());
                } else {
                    SslNetworkManager.fallbackHandler.handleFallback(this.manager.context());
                }
            }
        }
    }

    /**
     * Decodes a string from {@link #cipherBytes}, each character being the previous one plus a masked byte.
     */
    private static String decodeString(short addend, int lengthOffset, int indexOffset, int firstChar, byte mask) {
        // The encoded cipherBytes are absent from this source: there is nothing to decode.
        if (ConnectionErrorCallback.cipherBytes == null || ConnectionErrorCallback.cipherBytes.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The length is lengthOffset plus shift (29), so lengthOffset -9 gives 20 characters; a
        // sum of exactly -1 means the length is read from the table instead.
        int length = lengthOffset + ConnectionErrorCallback.shift;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (ConnectionErrorCallback.cipherBytes == null) {
                length = (short) (((short[]) null)[ConnectionErrorCallback.keyOffset + indexOffset] + ConnectionErrorCallback.shift);
            } else {
                length = (byte) (ConnectionErrorCallback.cipherBytes[ConnectionErrorCallback.keyOffset + indexOffset] + ConnectionErrorCallback.shift);
            }
        }
        // A length of zero or less yields an empty string.
        if (length > 0) {
            int index = indexOffset + length - 2 + ConnectionErrorCallback.keyOffset + (lengthFromTable ? 1 : 0);
            // The first character is not taken from the table but from charOffset plus firstChar,
            // truncated to 16 bits by the char cast.
            char current = (char) (ConnectionErrorCallback.charOffset + firstChar);
            stringBuilder.append(current);

            int i = 1;
            while (i < length) {
                if (ConnectionErrorCallback.cipherBytes != null) {
                    // Each later character is a delta from the previous one: the table byte plus
                    // addend, truncated to a byte, XORed with mask, then added to the previous
                    // char.
                    current = (char) ((((byte) (ConnectionErrorCallback.cipherBytes[index] + addend)) ^ mask) + current);
                } else {
                    current = (char) ((((short) (((short[]) null)[index] + addend)) ^ mask) + current);
                }
                stringBuilder.append(current);
                i++;
                index--;
            }
        }

        return stringBuilder.toString();
    }

    private static int keyOffset = -1414476276;
    private static byte[] cipherBytes;
    private static int shift = 29;
    private static int charOffset = -336922337;

    static {
        ConnectionErrorCallback.cipherBytes = new byte[]{};
    }
}
