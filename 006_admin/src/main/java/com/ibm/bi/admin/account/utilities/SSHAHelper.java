package com.ibm.bi.admin.account.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Salted SHA-1 password digests in the LDAP form "{SSHA}" + base64(SHA-1(password + salt) + salt).
 */
public class SSHAHelper {

	private static final String PREFIX = "{SSHA}";
	private static final int SALT_LENGTH = 8;
	private static final int SHA1_LENGTH = 20;
	private static final SSHAHelper INSTANCE = new SSHAHelper();

	private final SecureRandom random = new SecureRandom();

	public static SSHAHelper getInstance() {
		return INSTANCE;
	}

	public String createDigest(String password) {
		byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		return PREFIX + Base64.getEncoder().encodeToString(concat(sha1(password, salt), salt));
	}

	/**
	 * True when the digest (with its "{SSHA}" prefix in any case) is the digest of the password.
	 */
	public boolean checkDigest(String digest, String password) {
		if (digest == null || password == null || !digest.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
			return false;
		}
		byte[] decoded;
		try {
			decoded = Base64.getDecoder().decode(digest.substring(PREFIX.length()));
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (decoded.length <= SHA1_LENGTH) {
			return false;
		}
		byte[] hash = Arrays.copyOf(decoded, SHA1_LENGTH);
		byte[] salt = Arrays.copyOfRange(decoded, SHA1_LENGTH, decoded.length);
		return MessageDigest.isEqual(hash, sha1(password, salt));
	}

	private static byte[] sha1(String password, byte[] salt) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(password.getBytes(StandardCharsets.UTF_8));
			md.update(salt);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
