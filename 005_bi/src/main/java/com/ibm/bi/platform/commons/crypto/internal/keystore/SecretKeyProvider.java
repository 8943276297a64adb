/*
 * Abstracts where secret keys come from: a default key, a key looked up by a byte identifier, and
 * the identifier of a given key. The nested CAMCskSecretKeyProvider answers all three by
 * forwarding to the CAMCskKs singleton.
 */
package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;

import javax.crypto.SecretKey;

public abstract class SecretKeyProvider {

	public abstract SecretKey defaultKey() throws CAMCryptoException;

	public abstract SecretKey key(byte[] keyId) throws CAMCryptoException;

	public abstract byte[] keyAlias(SecretKey key) throws CAMCryptoException;

	/**
	 * the version of SecretKeyProvider that delegates to CAMCskKs.
	 *
	 */
	public static class CAMCskSecretKeyProvider extends SecretKeyProvider {

		@Override
		public SecretKey defaultKey() throws CAMCryptoException {
			// The singleton is fetched on each call instead of being held in a field.
			return CAMCskKs.getInstance().getCSK();
		}

		@Override
		public SecretKey key(byte[] keyId) throws CAMCryptoException {
			return CAMCskKs.getInstance().getCSK(keyId);
		}

		@Override
		public byte[] keyAlias(SecretKey key) throws CAMCryptoException {
			return CAMCskKs.getInstance().getCSKAlias(key);
		}

	}
}
