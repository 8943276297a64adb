/*
 * Stand-in for the security client's crypto API: encrypts and decrypts data with the current common symmetric key
 * of this installation (the platform's EncryptingSession in 005_bi, PKCS7 encrypted data).
 */
package com.norbevia.accman.jcam.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncryptingSession {

	private final com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession session;

	EncryptingSession(com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession session) {
		this.session = session;
	}

	public byte[] encryptData(byte[] data) throws CAMCryptoException {
		try {
			return session.encryptData(data);
		} catch (Exception e) {
			throw new CAMCryptoException("Cannot encrypt the data: " + e.getMessage(), e);
		}
	}

	public byte[] decryptData(byte[] data) throws CAMCryptoException {
		try {
			return session.decryptData(data);
		} catch (Exception e) {
			throw new CAMCryptoException("Cannot decrypt the data: " + e.getMessage(), e);
		}
	}

	/** The clear password of a password given as the Base64 text of encryptData's result. */
	char[] decryptPassword(byte[] encryptedPassword) throws CAMCryptoException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(new String(encryptedPassword, StandardCharsets.US_ASCII).trim());
		} catch (IllegalArgumentException e) {
			throw new CAMCryptoException("The password is not an encrypted password", e);
		}
		return new String(decryptData(data), StandardCharsets.UTF_8).toCharArray();
	}
}
