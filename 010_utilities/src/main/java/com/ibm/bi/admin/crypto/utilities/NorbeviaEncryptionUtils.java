/*
 * Static helpers that build and initialize a fresh CAM factory on every call, with the same XML
 * document naming service CC, and keep no state between calls. They encrypt or decrypt UTF-8
 * strings carried as Base64 text, or decrypt a password-protected deployment stream into a byte
 * array.
 */
package com.ibm.bi.admin.crypto.utilities;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import javax.crypto.CipherInputStream;

public class NorbeviaEncryptionUtils {

	public static String encrypt(String strNeedToEncrypt) {

		String encryptedtext = "";
		CAMFactory m_oCAMFactory = new CAMFactory();
		try {
			// Bytes are taken before initialization, so a null input throws NullPointerException,
			// which the multi-catch does not cover and so reaches the caller unwrapped.
			byte[] source = strNeedToEncrypt.getBytes("UTF-8");
			m_oCAMFactory.initialize(
					"<initializeDocument><serviceID>CC</serviceID></initializeDocument>".getBytes("UTF-8"));
			EncryptingSession session = m_oCAMFactory.createEncryptingSession();
			byte[] result = session.encryptData(source);
			encryptedtext = Base64.getEncoder().encodeToString(result);
			return encryptedtext;
		} catch (CAMCryptoException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

	}

	public static String decrypt(String strNeedToDecrypt) {

		String decryptedText = "";
		CAMFactory m_oCAMFactory = new CAMFactory();
		try {
			// Malformed Base64 throws IllegalArgumentException before the factory is initialized,
			// and it is not wrapped.
			byte[] source = Base64.getDecoder().decode(strNeedToDecrypt);
			m_oCAMFactory.initialize(
					"<initializeDocument><serviceID>CC</serviceID></initializeDocument>".getBytes("UTF-8"));
			EncryptingSession session = m_oCAMFactory.createEncryptingSession();
			byte[] result = session.decryptData(source);
			decryptedText = new String(result, "UTF-8");
			return decryptedText;
		} catch (CAMCryptoException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Unlike the string helpers, checked CAM and I/O exceptions propagate to the caller instead of
	 * being wrapped.
	 */
	public static byte[] decryptDeploymentFile(String password, InputStream stream) throws CAMCryptoException, IOException {
        CAMFactory camFactory = new CAMFactory();
        // getBytes() with no charset uses the platform default encoding here and for the password,
        // unlike the explicit UTF-8 above.
        camFactory.initialize("<initializeDocument><serviceID>CC</serviceID></initializeDocument>".getBytes());
        CipherInputStream cins = camFactory.createDeploymentCipherStreamSession(password.getBytes()).createDecryptingInputStream(stream);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int nRet = 0;
        // Reads 4096-byte chunks until read returns -1; writing only nRet bytes keeps a short
        // final read from copying leftover bytes of the array.
        while ((nRet = cins.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRet);
        }
 
        return buffer.toByteArray();
}
	
	

	
	
}
