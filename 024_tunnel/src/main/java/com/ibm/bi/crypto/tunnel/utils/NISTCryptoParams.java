/*
 * Maps a key algorithm name to a signature algorithm, a minimum key size and a default key size
 * using fixed tables behind one shared instance. Each lookup upper-cases the name, so rsa and RSA
 * match. An unknown name ends in a NullPointerException carrying a message.
 */
package com.ibm.bi.crypto.tunnel.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

/**
 * per NIST recommendations
 */
public class NISTCryptoParams {

    /**
     * The only instance, since the constructor is private; the tables are static, so the instance
     * holds no state of its own.
     */
    public static NISTCryptoParams INSTANCE = new NISTCryptoParams();

    private static Map<String, String> cryptoAlgorithmToSignatureAlgorithm = ImmutableMap.<String, String>builder()
            .put("RSA", "SHA256withRSA")
            .put("EC", "SHA256withECDSA")
            .build();

    /**
     * Floor sizes in bits: EC's floor (224) is below its default (256), while RSA uses 2048 for
     * both.
     */
    private static Map<String, Integer> cryptoAlgorithmToMinKeyLength = ImmutableMap.<String, Integer>builder()
            .put("RSA", 2048)
            .put("EC", 224)
            .build();

    private static Map<String, Integer> cryptoAlgorithmToKeyLength = ImmutableMap.<String, Integer>builder()
            .put("RSA", 2048)
            .put("EC", 256)
            .build();

    private NISTCryptoParams() {

    }

    public String signatureAlgorithm(String cryptoAlgorithm) {
        // For example, signatureAlgorithm("ec") looks up EC and returns SHA256withECDSA; a null
        // argument fails in toUpperCase before any lookup.
        String signatureAlgorithm = cryptoAlgorithmToSignatureAlgorithm.get(cryptoAlgorithm.toUpperCase());
        Objects.requireNonNull(signatureAlgorithm, "signature algorithm not found for crypto algorithm");
        return signatureAlgorithm;
    }

    public int minKeyLength(String cryptoAlgorithm) {
        Integer minKeyLength = cryptoAlgorithmToMinKeyLength.get(cryptoAlgorithm.toUpperCase());
        Objects.requireNonNull(minKeyLength, "min key length not found for crypto algorithm");
        return minKeyLength;
    }

    /**
     * For example, keyLength("rsa") gives 2048, while keyLength("DSA") throws because the table
     * has no such entry.
     */
    public int keyLength(String cryptoAlgorithm) {
        Integer keyLength = cryptoAlgorithmToKeyLength.get(cryptoAlgorithm.toUpperCase());
        Objects.requireNonNull(keyLength, "key length not found for crypto algorithm");
        return keyLength;
    }

}
