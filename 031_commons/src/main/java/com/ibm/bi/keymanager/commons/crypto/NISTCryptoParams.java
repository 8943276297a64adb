/*
 * Maps an algorithm name to a signature algorithm, a minimum key length and a default key length,
 * for RSA and EC only. Each lookup upper-cases the name, so "rsa" matches "RSA". An unknown name
 * throws a NullPointerException with a message instead of falling back to a default.
 */
package com.ibm.bi.keymanager.commons.crypto;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import static java.util.Objects.requireNonNull;

public class NISTCryptoParams extends CryptoParams {
	private static final Map<String, String> cryptoAlgorithmToSignatureAlgorithm = ImmutableMap.<String, String>builder()
			.put("RSA", "SHA256withRSA")
			.put("EC", "SHA256withECDSA")
			.build();
	/**
	 * For RSA the minimum and the default length are both 2048, while EC allows 224 but defaults
	 * to 256.
	 */
	private static final Map<String, Integer> cryptoAlgorithmToMinKeyLength = ImmutableMap.<String, Integer>builder()
			.put("RSA", 2048)
			.put("EC", 224)
			.build();
	private static final Map<String, Integer> cryptoAlgorithmToKeyLength = ImmutableMap.<String, Integer>builder()
			.put("RSA", 2048)
			.put("EC", 256)
			.build();
	@Override
	public String signatureAlgorithm(String cryptoAlgorithm) {
		// A null name fails here in toUpperCase, before the map is consulted.
		String signatureAlgorithm = cryptoAlgorithmToSignatureAlgorithm.get(cryptoAlgorithm.toUpperCase());
		requireNonNull(signatureAlgorithm, "signature algorithm not found for crypto algorithm");
		return signatureAlgorithm;
	}

	@Override
	public int minKeyLength(String cryptoAlgorithm) {
		Integer minKeyLength = cryptoAlgorithmToMinKeyLength.get(cryptoAlgorithm.toUpperCase());
		requireNonNull(minKeyLength, "min key length not found for crypto algorithm");
		return minKeyLength;
	}

	@Override
	public int keyLength(String cryptoAlgorithm) {
		Integer keyLength = cryptoAlgorithmToKeyLength.get(cryptoAlgorithm.toUpperCase());
		requireNonNull(keyLength, "key length not found for crypto algorithm");
		return keyLength;
	}
}
