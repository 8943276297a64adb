package com.ibm.bi.admin.account.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Salted SHA-1 digests of LDAP passwords: a digest checks against its own password only, two digests of one
 * password differ by their salt, and digests written by other LDAP tools check too.
 */
class SSHAHelperTest {

	private final SSHAHelper ssha = SSHAHelper.getInstance();

	@Test
	void digestChecksAgainstItsPasswordOnly() {
		String digest = ssha.createDigest("Pa55word!");
		assertTrue(digest.startsWith("{SSHA}"));
		assertTrue(ssha.checkDigest(digest, "Pa55word!"));
		assertTrue(ssha.checkDigest("{ssha}" + digest.substring(6), "Pa55word!"));
		assertFalse(ssha.checkDigest(digest, "pa55word!"));
		assertNotEquals(digest, ssha.createDigest("Pa55word!"));
	}

	@Test
	void otherForms() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest("secretsalt".getBytes(StandardCharsets.UTF_8));
		byte[] hashAndSalt = Arrays.copyOf(hash, hash.length + 4);
		System.arraycopy("salt".getBytes(StandardCharsets.UTF_8), 0, hashAndSalt, hash.length, 4);
		assertTrue(ssha.checkDigest("{SSHA}" + Base64.getEncoder().encodeToString(hashAndSalt), "secret"));
		assertFalse(ssha.checkDigest("{SHA}5en6G6MezRroT3XKqkdPOmY/BfQ=", "secret"));
		assertFalse(ssha.checkDigest("{SSHA}not base64", "secret"));
		assertFalse(ssha.checkDigest(null, "secret"));
	}
}
