package com.ibm.bi.platform.commons.crypto.api;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Immutable holder that keeps a private and public key together with their identifier and
 * algorithm. Fields are set only by the constructor.
 */
public class CAMKeyPair {

    /**
     * Identifier associated with this key pair.
     */
    public final String id;

    /**
     * Algorithm the key pair was generated for.
     */
    public final String algorithm;

    public final PrivateKey privateKey;

    public final PublicKey publicKey;

    public CAMKeyPair(final String id, final String algorithm, final PrivateKey privateKey, final PublicKey publicKey) {
        this.id = id;
        this.algorithm = algorithm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }
}
