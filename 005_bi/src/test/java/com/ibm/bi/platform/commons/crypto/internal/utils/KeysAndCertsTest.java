/*
 * Checks two helpers of the certificate tool: a PKCS#10 request is written as PEM and parsed back
 * with Bouncy Castle to compare its subject name, and an EC private key whose scalar is shorter
 * than its curve is put through the minimum private key length validator.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.Test;

/**
 * Keys and certificate requests as the certificate tool makes and checks them.
 */
class KeysAndCertsTest
{
	@Test
	void certificateRequestKeepsSubjectNameOrder() throws Exception
	{
		X500Principal subject = new X500Principal("CN=bi.example.com, O=Example, C=US");
		KeyPair keyPair = KeysAndCertsGenerator.newKeyPair("RSA", 2048);
		byte[] pem = KeysAndCertsGenerator.certificateRequestPkcs10PemEncoded(subject, keyPair.getPrivate(),
				keyPair.getPublic(), "SHA256withRSA");
		// The PEM content is the DER of the request; rebuilding an X500Principal from its encoded
		// subject and comparing it with the original fails if the request wrote the name parts in
		// another order.
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				new PemReader(new InputStreamReader(new ByteArrayInputStream(pem))).readPemObject().getContent());
		assertEquals(subject, new X500Principal(csr.getSubject().getEncoded()));
	}

	@Test
	void ecPrivateKeyWithLeadingZeroBitsHasFullLength() throws Exception
	{
		// A P-224 key meets the 224-bit minimum; about half of them have a scalar with a leading zero bit.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		generator.initialize(224);
		KeyPair keyPair;
		// Draws keys until the scalar has fewer than 224 bits, for example 223, so the key's bit
		// length undercounts its curve size; each draw stops with the chance the comment above
		// gives.
		do {
			keyPair = generator.generateKeyPair();
		} while (((ECPrivateKey) keyPair.getPrivate()).getS().bitLength() == 224);
		assertTrue(CAMValidators.PRIVATE_KEY_MIN_LENGTH_VALIDATOR.validate(keyPair.getPrivate()).isValid);
	}
}
