/*
 * Builds X509 trust and key managers from certificates and a private key held in memory. Each call
 * loads a fresh empty key store of the default type, fills it, initialises the default factory and
 * answers the first manager of the X509 kind.
 */
package com.ibm.bi.crypto.tunnel.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * JSSE key and trust managers built from in-memory key material, for the TLS sockets of the tunnel.
 */
public class Jsse {

    /**
     * The same array must go to setKeyEntry and to the factory's init, or the factory cannot
     * recover the stored key.
     */
    private static final char[] PASS = "tunnel".toCharArray();

    private Jsse() {
    }

    /**
     * A trust manager that accepts exactly the chains that lead to one of the given certificates.
     */
    public static X509TrustManager trustManagerFromCertificates(X509Certificate... trustedCerts)
            throws GeneralSecurityException, IOException {
        // The aliases trusted-0, trusted-1 and so on keep each certificate a separate entry; with
        // no certificates the store stays empty.
        KeyStore keyStore = emptyKeyStore();
        for (int i = 0; i < trustedCerts.length; i++) {
            keyStore.setCertificateEntry("trusted-" + i, trustedCerts[i]);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // A factory may answer several managers, so the first X509 one is picked, and finding none
        // is an error.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("no X509 trust manager");
    }

    /**
     * A key manager that presents the given private key with its certificate chain.
     */
    public static X509KeyManager keyManager(PrivateKey privateKey, X509Certificate[] certChain)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = emptyKeyStore();
        // The key is stored under the single alias key, and certChain is expected to start with
        // the certificate of privateKey.
        keyStore.setKeyEntry("key", privateKey, PASS, certChain);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, PASS);
        for (KeyManager keyManager : factory.getKeyManagers()) {
            if (keyManager instanceof X509KeyManager) {
                return (X509KeyManager) keyManager;
            }
        }
        throw new GeneralSecurityException("no X509 key manager");
    }

    private static KeyStore emptyKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream with a null password makes an empty store; a KeyStore must be
        // loaded before entries can be set.
        keyStore.load(null, null);
        return keyStore;
    }
}
