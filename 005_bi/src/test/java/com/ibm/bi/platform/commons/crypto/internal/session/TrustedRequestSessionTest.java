package com.ibm.bi.platform.commons.crypto.internal.session;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;

import org.junit.jupiter.api.Test;

/**
 * Trust tokens that do not have the layout generateToken writes are refused with CAMCryptoException,
 * which verifyToken reports as an untrusted token.
 */
class TrustedRequestSessionTest
{
	@Test
	void refusesTokenWithShortTimeField()
	{
		// version 2, then a time field of four bytes instead of eight
		byte[] token = { 2, 4, 0, 0, 0, 1, 2, 3, 4 };
		assertThrows(CAMCryptoException.class, () -> new TrustedRequestSession().readToken(token));
	}
}
