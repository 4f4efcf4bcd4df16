/*
 * Pairs a certificate stream with a KeyStore and passes both along unchanged; the stream is
 * neither read nor closed here.
 */
package com.lanmelix;

import java.io.InputStream;
import java.security.KeyStore;

/**
 * The server certificate to pin and the KeyStore to keep it in.
 */
final class SecurityConfig {

    private final InputStream cert;
    private final KeyStore keyStore;

    SecurityConfig(InputStream cert, KeyStore keyStore) {
        this.cert = cert;
        this.keyStore = keyStore;
    }

    InputStream getCert() {
        return cert;
    }

    KeyStore getKeyStore() {
        return keyStore;
    }
}
