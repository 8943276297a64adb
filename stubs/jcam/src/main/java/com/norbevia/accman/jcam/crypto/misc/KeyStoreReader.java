/*
 * Stand-in for the security client's key store reader, as the dispatcher's key sync uses it: it reads the common
 * symmetric keys (CSK) from this installation's CSK store through the platform's own key store code (005_bi).
 * This installation has one CSK store, so a key the store lacks cannot be fetched from elsewhere: asking for it fails.
 */
package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskKs;

import java.util.Arrays;

import javax.crypto.SecretKey;

public final class KeyStoreReader {

	private KeyStoreReader() {
	}

	/** The current CSK; fails if the store holds none. */
	public static SecretKey getCSKWithExpiryCheck() throws CAMCryptoException {
		SecretKey key;
		try {
			key = CAMCskKs.getInstance().getCSK();
		} catch (Exception | LinkageError e) {
			throw new CAMCryptoException("Cannot read the CSK store: " + e, e);
		}
		if (key == null) {
			throw new CAMCryptoException("The CSK store holds no current key");
		}
		return key;
	}

	/** The CSK whose digest (its alias) is given; fails if the store does not hold it. */
	public static SecretKey getCSKGivenCSKDigest(byte[] digest) throws CAMCryptoException {
		SecretKey key = getCSKWithExpiryCheck();
		byte[] currentDigest;
		try {
			currentDigest = CAMCskKs.getInstance().getCSKAlias(key);
		} catch (Exception | LinkageError e) {
			throw new CAMCryptoException("Cannot read the CSK store: " + e, e);
		}
		if (!Arrays.equals(digest, currentDigest)) {
			throw new CAMCryptoException("No CSK with the requested digest is known to this installation");
		}
		return key;
	}
}
