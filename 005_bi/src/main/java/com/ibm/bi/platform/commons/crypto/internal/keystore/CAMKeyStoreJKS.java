package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;

/**
 * The keystore that store private keys, certificate chain for private keys and trusted certificates.
 */
public class CAMKeyStoreJKS extends CAMKeyStore {
    /**
     * Constructor
     *
     * @param keyStorePath
     *            the file where to persist the keystore
     * @param password
     *            the password for the keystore. The password will be needed to load the keys
     * @throws CAMCryptoException
     *             in case of an error (the error message can be shown in client)
     * @throws NullPointerException
     *             if {@code keyStorePath} or {@code password} is null
     */
    public CAMKeyStoreJKS(String keyStorePath, char[] password)
            throws CAMCryptoException {
        // The superclass stores the path and password. init then loads the existing file at that
        // path, or starts empty if there is none.
        super(keyStorePath, password);
        init("JKS");
    }
}
