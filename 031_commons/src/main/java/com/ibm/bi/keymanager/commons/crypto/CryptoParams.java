package com.ibm.bi.keymanager.commons.crypto;

public abstract class CryptoParams {

    private static CryptoParams registeredImpl;

    /**
     * @return Crypto implementation registered for this JVM instance. Returns a
     *         {@link NISTCryptoParams} (default crypto implementation) instance if none has been registered.
     */
    public static CryptoParams getInstance() {
        return registeredImpl != null ? registeredImpl : new NISTCryptoParams();
    }

    /**
     * Corresponding java.security.Signature algorithm for signature using specified private key algorithm.
     */
    public abstract String signatureAlgorithm(String privateKeyAlgorithm);

    /**
     * Minimum size of the keys in bits.
     * Can a priori slightly be lower than proposed <i>keyLength</i>, depending on the Crypto implementation.
     */
    public abstract int minKeyLength(String keyAlgorithm);

    /**
     * Size of the keys of the corresponding algorithm in bits.
     * Can a priori slightly be higher than <i>minKeyLength</i>, depending on the Crypto implementation.
     */
    public abstract int keyLength(String keyAlgorithm);
}
