/*
 * Checks LoginTokenUtil, with a fixed signing secret, along the token login path. An inactive
 * token carries a second factor and is activated into a token bound to a client secret, which is
 * then used to log on. A separate test covers the limit on second-factor attempts.
 */
package com.ibm.bi.userprofile.utilities;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginClientSecretValidationException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorInvalidException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorMaxAttemptExceededException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginTokenVerificationException;

import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Token login: an inactive token with a second factor, activated with a client secret, then used to log on.
 */
class LoginTokenUtilTest {

	/**
	 * Thirty-two hex characters, long enough to pass validateClientSecret, unlike "short".
	 */
	private static final String CLIENT_SECRET = "0123456789abcdef0123456789abcdef";

	private final LoginTokenUtil util = new LoginTokenUtil(new LoginTokenConfiguration() {
		@Override
		public String getTokenSigningSecret() {
			return "server secret";
		}
	});

	@Test
	void anActivatedTokenLogsOnOnlyWithItsClientSecret() throws Exception {
		Instant now = Instant.now();
		LoginTokenSecondFactor secondFactor = util.generateSecondFactor(now);
		String inactive = util.generateInactiveToken(now, "CAMID(\"BI:u:ann\")/credential", secondFactor);
		util.verifyTokenForActivation(inactive);
		// An inactive token passes the activation check but cannot log on yet.
		assertThrows(TokenLoginTokenVerificationException.class, () -> util.verifyTokenForLogon(inactive, CLIENT_SECRET));

		String path = util.getLoginTokenTempObject(inactive).getCredentialPath();
		// The activated token carries the credential path stored for the inactive one, together
		// with the client secret.
		String activated = util.generateActivatedToken(now, path, CLIENT_SECRET);
		assertEquals(path, util.verifyTokenForLogon(activated, CLIENT_SECRET));
		assertThrows(TokenLoginTokenVerificationException.class, () -> util.verifyTokenForLogon(activated, CLIENT_SECRET + "x"));
		// Once activated, the token no longer passes the activation check.
		assertThrows(TokenLoginTokenVerificationException.class, () -> util.verifyTokenForActivation(activated));
		assertThrows(TokenLoginClientSecretValidationException.class, () -> util.validateClientSecret("short"));
		assertDoesNotThrow(() -> util.validateClientSecret(CLIENT_SECRET));
	}

	@Test
	void theSecondFactorAllowsALimitedNumberOfAttempts() throws Exception {
		Instant now = Instant.now();
		LoginTokenSecondFactor secondFactor = util.generateSecondFactor(now);
		String token = util.generateInactiveToken(now, "path", secondFactor);
		LoginTokenTempObject stored = util.getLoginTokenTempObject(token);
		// The right answer is read from the value member of the generated second factor.
		String right = secondFactor.toJsonObject().getString("value");
		// The same stored object goes to every attempt. Nine wrong answers each fail as invalid,
		// the right answer on the tenth attempt passes, and an eleventh attempt is refused as over
		// the limit even with the right answer.
		for (int i = 0; i < 9; i++) {
			assertThrows(TokenLoginSecondFactorInvalidException.class, () -> util.verifySecondFactor(token, stored, "wrong"));
		}
		util.verifySecondFactor(token, stored, right);
		assertThrows(TokenLoginSecondFactorMaxAttemptExceededException.class, () -> util.verifySecondFactor(token, stored, right));
	}

	@Test
	void tokensIssuedAtTheSameTimeKeepTheirOwnCredentialPaths() throws Exception {
		Instant now = Instant.now();
		// Both tokens have the same issue time, yet each maps back to its own credential path.
		String ann = util.generateInactiveToken(now, "ann", util.generateSecondFactor(now));
		String bob = util.generateInactiveToken(now, "bob", util.generateSecondFactor(now));
		assertEquals("ann", util.getLoginTokenTempObject(ann).getCredentialPath());
		assertEquals("bob", util.getLoginTokenTempObject(bob).getCredentialPath());
	}
}
