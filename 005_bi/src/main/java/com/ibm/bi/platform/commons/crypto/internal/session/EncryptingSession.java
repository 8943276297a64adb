package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.internal.utils.PKCS7EncryptedData;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns byte data into PKCS7-encoded long lived tokens and back.
 */
public class EncryptingSession {

	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptingSession.class);

	public EncryptingSession() {}

	/**
	 * Decrypts data given as a long lived token.
	 *
	 * @param ciphertext
	 *            the data as a long lived token
	 * @return the decrypted data
	 * @throws CAMCryptoException
	 *             on failures
	 */
	public byte[] decryptData(byte[] ciphertext) throws CAMCryptoException {
		try {
			// UTF-8 is always available on the platform, so the catch below never runs. The bytes
			// are turned into text only for trace output.
			LOGGER.trace("decrypt data called with ciphertext " + new String(ciphertext, "UTF-8"));
		} catch (UnsupportedEncodingException swallowed) {
		}
		byte[] cleartext = PKCS7EncryptedData.decode(ciphertext);
		LOGGER.trace("decryptData complete");
		return cleartext;
	}

	/**
	 * Encrypts data as long lived tokens.
	 *
	 * @param cleartext
	 *            the data to be encrypted
	 * @return long lived token of encrypted byte data
	 * @throws CAMCryptoException
	 *             on failures
	 */
	public byte[] encryptData(byte[] cleartext) throws CAMCryptoException {
		LOGGER.trace("encryptData called");
		byte[] ciphertext = PKCS7EncryptedData.encode(cleartext);
		try {
			LOGGER.trace("encryptData complete with ciphertext " + new String(ciphertext, "UTF-8"));
		} catch (UnsupportedEncodingException swallowed) {
		}
		return ciphertext;
	}

}
