package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CAMCryptoRuntimeException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The keystore that store private keys, certificate chain for private keys and trusted certificates.
 */
public class CAMKeyStorePKCS12 extends CAMKeyStore {

    /**
     * Constructor
     *
     * @param keyStorePath
     *            the file where to persist the keystore
     * @param password
     *            the password for the keystore
     * @throws CAMCryptoException
     *             in case of an error
     * @throws NullPointerException
     *             if {@code keyStorePath} or {@code password} is null
     */
    public CAMKeyStorePKCS12(String keyStorePath, char[] password)
            throws CAMCryptoException {
        super(keyStorePath, password);
        init("PKCS12");
    }

    /**
     * transform this keystore to a JKS keystore with no validation
     *
     * @param jksKeyStorePath
     *            the path where to save the JKS keystore
     * @return the CAMKeyStoreJKS
     * @throws CAMCryptoException
     *             in case of an error
     */
    public CAMKeyStoreJKS toJksCAMKeyStoreWithNoValidations(String jksKeyStorePath)
            throws CAMCryptoException {
        // The JKS store shares this store's password array. If a file already exists at
        // jksKeyStorePath, its entries are loaded first.
        CAMKeyStoreJKS mutableCAMKeyStoreJKS = new CAMKeyStoreJKS(jksKeyStorePath,
                password);
        // Removes any entries loaded from an existing JKS file, so the result holds only this
        // store's entries. Nothing is written to disk until persist is called.
        mutableCAMKeyStoreJKS.clear();
        withKeystoreEntries(mutableCAMKeyStoreJKS, this);
        return mutableCAMKeyStoreJKS;
    }

    /**
     * The destination is freshly built, so no validators are registered on it. Aliases are
     * lower-cased because the add methods reject other aliases. Two source aliases that differ
     * only in case end up under the same alias, and the later one replaces the earlier.
     */
    private void withKeystoreEntries(CAMKeyStoreJKS destination, CAMKeyStorePKCS12 source) throws CAMCryptoException {
        source.aliases().forEach(alias -> {
            try {
                if (source.getTrustedCertificate(alias) != null) {
                    destination.addTrustedCertificate(alias.toLowerCase(),
                            source.getTrustedCertificate(alias));
                } else {
                    PrivateKey privateKey = source.getPrivateKey(alias);
                    Certificate[] certChain = source.getCertificateChain(alias);
                    destination.addPrivateKeyWithCertChain(alias.toLowerCase(), privateKey,
                            certChain);
                }
            } catch (CAMCryptoException e) {
                // forEach cannot throw checked exceptions, so the failure is wrapped in
                // CAMCryptoRuntimeException and stops the copy at that alias.
                throw new CAMCryptoRuntimeException(new CAMCryptoException(e, CamCryptoMessageKeys.could_not_copy_keystore.buildMessage()));
            }
        });
    }

}
