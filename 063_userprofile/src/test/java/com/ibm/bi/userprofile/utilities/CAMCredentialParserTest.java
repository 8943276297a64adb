/*
 * Checks CAMCredentialParser with a CryptoUtils subclass whose decrypt reverses its text, so test
 * credentials can be built without keys. It covers the parsed members, the trimmed encrypted
 * value, and the IllegalArgumentException for each kind of bad input.
 */
package com.ibm.bi.userprofile.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * Credentials as CAM hands them out: an encrypted value wrapped in a credential element.
 */
class CAMCredentialParserTest {

	/** "Decrypts" by reversing the text. */
	static class Reversing extends CryptoUtils {
		@Override
		public String decrypt(String encryptedValue) {
			return new StringBuilder(encryptedValue).reverse().toString();
		}
	}

	private static String wrap(String clear) {
		// Reverses the clear credential and escapes each < so the XML sits as text inside
		// encryptedValue; the parser unescapes it and Reversing turns it back, e.g. <a> is written
		// here as >a&lt;.
		return "<credential><encryptedValue>" + new StringBuilder(clear).reverse().toString().replace("<", "&lt;")
				+ "</encryptedValue></credential>";
	}

	@Test
	void parseGivesTheMembersOfTheDecryptedCredential() throws Exception {
		CAMCredentialParser parser = new CAMCredentialParser();
		parser.setCryptoUtilsForTest(new Reversing());
		JsonObject token = parser.parse(wrap("<credential><access_token>t0k</access_token><token_type>Bearer</token_type></credential>"));
		assertEquals("t0k", token.getString("access_token"));
		assertEquals("Bearer", token.getString("token_type"));
	}

	@Test
	void theEncryptedValueIsReadOrAbsent() {
		assertEquals("abc", CAMCredentialParser.getEncryptedCredential("<credential><encryptedValue> abc </encryptedValue></credential>"));
		assertNull(CAMCredentialParser.getEncryptedCredential("<credential><username>u</username></credential>"));
	}

	@Test
	void missingMalformedOrForeignCredentialsAreRefused() {
		CAMCredentialParser parser = new CAMCredentialParser();
		parser.setCryptoUtilsForTest(new Reversing());
		assertThrows(IllegalArgumentException.class, () -> parser.parse(null));
		// There is no encryptedValue, so getEncryptedCredential gives null and parse refuses the
		// credential.
		assertThrows(IllegalArgumentException.class, () -> parser.parse("<credential><username>u</username></credential>"));
		// The decrypted text parses, but its root element is not credential.
		assertThrows(IllegalArgumentException.class, () -> parser.parse(wrap("<token>x</token>")));
		assertThrows(IllegalArgumentException.class, () -> CAMCredentialParser.getEncryptedCredential("<credential>"));
		// The parser refuses a DOCTYPE before any entity is read, and the failure comes back as
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CAMCredentialParser.getEncryptedCredential(
				"<!DOCTYPE credential [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><credential><encryptedValue>&x;</encryptedValue></credential>"));
	}
}
