package com.ibm.bi.collaboration.utilities;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Adapter for IBM CAMEncrypter. 
 * Facilitates testing.
 */
public class CAMEncrypter { 

	/**
	 * Encrypts a string as a Base64 UTF-8 string.
	 * @param str the string to encrypt.
	 * @return the encrypted string.
	 */
	public String encrypt(String str) throws CAMCryptoException { 
		// A new encrypting session is created on every call. A null argument throws
		// NullPointerException here, while decrypt rejects null and empty input itself.
		byte[] bytes = createEncryptingSession().encryptData(str.getBytes(StandardCharsets.UTF_8));
		// Standard Base64 with padding, which decrypt reverses.
		byte[] encoded = Base64.getEncoder().encode(bytes); 
		return new String(encoded, StandardCharsets.UTF_8); 

	}
	
	/**
	 * Decrypts a Base64 encoded (UTF-8) string. 
	 * @param str the Base64 encoded string
	 * @return the decrypted string.
	 */
	public String decrypt(String str) throws CAMCryptoException { 
		if ( str == null ) {
			throw new IllegalArgumentException("Cannot decrypt a null string");
		} else if ( str.isEmpty() ) {
			throw new IllegalArgumentException("Cannot decrypt an empty string");
		}
		// Input that is not valid Base64 throws IllegalArgumentException before any session is
		// created.
		byte[] bytes = Base64.getDecoder().decode(str);
		byte[] decrypted = createEncryptingSession().decryptData(bytes); 
		return new String(decrypted, StandardCharsets.UTF_8); 
	}
	
// --------------------------------------------------------------------------------------
// package internal 
// --------------------------------------------------------------------------------------
	EncryptingSession createEncryptingSession() throws CAMCryptoException { 
		// Package-private and overridable, so a subclass in this package can supply another
		// session.
		return JCAMCrypto.createEncryptingSession();
	}


}
