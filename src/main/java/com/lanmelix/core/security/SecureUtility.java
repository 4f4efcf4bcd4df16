/*
 * Builds TLS socket factories pinned to one certificate: the certificate goes into an emptied
 * KeyStore, which seeds a TrustManagerFactory of the default algorithm, and a TLS context is built
 * on its trust managers.
 */
package com.lanmelix.core.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SecureUtility {

    /**
     * Builds a factory whose sockets trust exactly the given X.509 certificate, which is kept in {@code keyStore}.
     */
    public static SSLSocketFactory sslSocketFactory(InputStream cert, KeyStore keyStore)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Loading with a null stream initializes the store as empty; this is required before
        // setCertificateEntry and drops any entries it held.
        keyStore.load(null, null);
        // Reads one X.509 certificate from the stream, which is not closed here; data that isn't a
        // certificate throws CertificateException.
        keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered, and the default SecureRandom.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
