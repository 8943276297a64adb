/*
 * Stand-in for the security client's crypto API: decrypts a deployment archive protected with a password.
 * The archive is: a 16-byte salt, a 16-byte IV, then the data encrypted with AES/CBC/PKCS5Padding under the
 * 256-bit key PBKDF2WithHmacSHA256(password, salt, 65536 iterations).
 */
package com.norbevia.accman.jcam.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DeploymentCipherStreamSession {

	private final char[] password;

	DeploymentCipherStreamSession(char[] password) {
		this.password = password;
	}

	public CipherInputStream createDecryptingInputStream(InputStream archive) throws CAMCryptoException {
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		try {
			DataInputStream in = new DataInputStream(archive);
			in.readFully(salt);
			in.readFully(iv);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password, salt, 65536, 256)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return new CipherInputStream(archive, cipher);
		} catch (IOException | GeneralSecurityException e) {
			throw new CAMCryptoException("Cannot decrypt the deployment archive: " + e.getMessage(), e);
		}
	}
}
