package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decrypts the encrypted value of a credential: the Base64 text of data encrypted with the current common
 * symmetric key. Kept apart from CAMCredentialParser so that tests can give the parser another one.
 */
public class CryptoUtils {

	/**
	 * @param encryptedValue the Base64 text of the encrypted data
	 * @return the decrypted data as UTF-8 text
	 */
	public String decrypt(String encryptedValue) throws CAMCryptoException {
		byte[] data = Base64.getMimeDecoder().decode(encryptedValue);
		return new String(JCAMCrypto.createEncryptingSession().decryptData(data), StandardCharsets.UTF_8);
	}
}
