/*
 * Decrypts Base64-encoded credential text with one shared encrypting session, and wraps byte
 * streams so they are encrypted on write or decrypted on read. The session is created on the first
 * decrypt call and kept in a static field. The stream wrappers get a stream cipher session from
 * JCAMCrypto on each call.
 */
package com.ibm.bi.cos.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

public class CryptoHelper {

	private static EncryptingSession es = null;
	
	public static String decryptCredentials(String credentials) throws CAMCryptoException{
		if ( es == null ){
			es = JCAMCrypto.createEncryptingSession();
		}
		// A value wrapped in credential markup is cut down to the text between the encryptedValue
		// tags; any other value is decoded as bare Base64.
		if (StringUtils.startsWith(credentials, "<credential>"))
			credentials = StringUtils.substringBefore(StringUtils.substringAfter(credentials, "<encryptedValue>"), "</encryptedValue>");
		return new String(es.decryptData(Base64.getDecoder().decode(credentials)), StandardCharsets.UTF_8);
	}
	
	public static OutputStream wrapOutputStream(OutputStream os) throws CAMCryptoException{
		return JCAMCrypto.streamCipherSession().encrypt(os);
	}

	public static InputStream wrapInputStream(InputStream is) throws CAMCryptoException{
		return JCAMCrypto.streamCipherSession().decrypt(is);
	}


}
