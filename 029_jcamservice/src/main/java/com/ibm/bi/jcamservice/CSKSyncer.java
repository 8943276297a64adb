package com.ibm.bi.jcamservice;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.misc.KeyStoreReader;

import java.util.Base64;

public class CSKSyncer {
	
	/**
	 * Both methods lock this instance, so concurrent sync requests through one syncer run one at a
	 * time.
	 */
	public synchronized void syncCurrentCSK() throws CAMCryptoException {
		// Retrieve the current CSK, checking whether it has expired
		KeyStoreReader.getCSKWithExpiryCheck();
	}
	
	public synchronized void syncCSKWithId(String keyid) throws CAMCryptoException {
		// decode the Base64 key identifier (the CSK digest)
		byte[] decodedKeyId = Base64.getDecoder().decode(keyid);
		KeyStoreReader.getCSKGivenCSKDigest(decodedKeyId);
	}
	
}
