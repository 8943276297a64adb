package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorExpiredException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorInvalidException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorMaxAttemptExceededException;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Get and Verify functionality for second factor.
 * <p>
 * Second factor value is generated using randomized algorithm. The characteristics of the second
 * factor are:
 * <ul>
 * <li>Contains numeric characters only.
 * <li>Is of configured length.
 * <li>Value changes per request on token generation API.
 * <li>Has configurable expiry minutes.
 * <li>Has configurable maximum validation attempt.
 * </ul>
 */
public class LoginTokenSecondFactor {
	/**
	 * The second factor value itself.
	 */
	private String value;

	/**
	 * The second factor creation time.
	 */
	private Instant created;

	/**
	 * The second factor expiry time.
	 */
	private Instant expires;

	/**
	 * The second factor maximum validation attempt.
	 */
	private int maxValidationAttempt;

	/**
	 * Values are stored as given, with no checks. verify() needs value to be non-null.
	 */
	public LoginTokenSecondFactor(String value, Instant created, Instant expires, int maxValidationAttempt) {
		this.value = value;
		this.created = created;
		this.expires = expires;
		this.maxValidationAttempt = maxValidationAttempt;
	}

	/**
	 * Generate second factor.
	 * 
	 * @param created creation time.
	 * @param cfg     login token configuration.
	 * @return {@link LoginTokenSecondFactor} instance.
	 */
	public static LoginTokenSecondFactor generate(Instant created, LoginTokenConfiguration cfg) {
		// The expiry is the creation time plus the activation minutes. For example, created at
		// 10:00 with the default 2 minutes expires at 10:02.
		String value = generateSecureRandomNumericString(cfg.getSecondFactorLength());
		Instant expiry = created.plus(cfg.getActivationExpiryMinutes(), ChronoUnit.MINUTES);

		return new LoginTokenSecondFactor(value, created, expiry, cfg.getSecondFactorMaximumValidationAttempt());
	}

	/**
	 * During a request that generates token, a new second factor value is generated. The second
	 * factor value has the following requirements:
	 * <li>Contains numeric characters only.
	 * <li>Is of configured length.
	 * <li>Value changes per request.
	 * 
	 * <p>
	 * Implementation detail for second factor value generation:
	 * <ul>
	 * <li>Generate secure random bytes of the configured length.
	 * <li>Iterate through the random bytes and use modulo 10 to reduce the range to numerics only
	 * (0-9).
	 * 
	 * @param length                the length of the second factor to be generated.
	 * @return randomly generated numeric-only string of length specified.
	 */
	private static String generateSecureRandomNumericString(int length) {
		SecureRandom secureRandom = new SecureRandom();

		// get encoded bytes of length specified
		byte[] randomBytes = new byte[length];
		secureRandom.nextBytes(randomBytes);
		StringBuilder stringBuilder = new StringBuilder();

		// iterate through each byte and ensure it's numeric
		for (byte b : randomBytes) {
			// Masking with 0xFF maps the signed byte to 0..255, so % 10 always gives a single
			// digit 0..9. For example, byte -3 becomes 253, which gives 3. A length of 0 gives an
			// empty string.
			stringBuilder.append(((b & 0xFF) % 10));
		}

		return stringBuilder.toString();
	}

	/**
	 * Verify if second factor is expired.
	 * 
	 * @return true if second factor is expired, false if otherwise.
	 */
	private boolean isExpired() {
		// A check made exactly at the expiry instant still counts as not expired.
		return Instant.now().isAfter(expires);
	}

	/**
	 * Verify second factor.
	 * 
	 * @param secondFactorValue the second factor value passed in request header.
	 * @throws TokenLoginSecondFactorInvalidException          exception when second factor is
	 *                                                         invalid.
	 * @throws TokenLoginSecondFactorMaxAttemptExceededException exception when second factor max
	 *                                                         validation attempt exceed.
	 * @throws TokenLoginSecondFactorExpiredException         exception when second factor is expired.
	 */
	public void verify(String secondFactorValue) throws TokenLoginSecondFactorInvalidException,
			TokenLoginSecondFactorMaxAttemptExceededException, TokenLoginSecondFactorExpiredException {
		// The order matters. Expiry is reported before the attempt limit, and both before a
		// mismatch, so a correct value still fails once expired or exhausted. This method never
		// decrements the counter; callers do.
		if (isExpired()) {
			throw new TokenLoginSecondFactorExpiredException();
		}

		if (maxValidationAttempt <= 0) {
			throw new TokenLoginSecondFactorMaxAttemptExceededException();
		}

		// A null argument counts as a mismatch.
		if (!this.value.equals(secondFactorValue)) {
			throw new TokenLoginSecondFactorInvalidException();
		}
	}

	/**
	 * Decrements maximum validation attempt value.
	 */
	public void decrementMaxValidationAttempt() {
		// The counter can go below zero. verify() treats any value of zero or less as exhausted.
		maxValidationAttempt--;
	}

	/**
	 * Returns second factor information as JsonObject.
	 * 
	 * @return {@link JsonObject} instance.
	 */
	public JsonObject toJsonObject() {
		// The output includes the secret value itself.
		JsonObject jsonObject = new JsonObject();

		jsonObject.put("value", value);
		jsonObject.put("created", created.toString());
		jsonObject.put("expires", expires.toString());
		jsonObject.put("maxValidationAttempt", maxValidationAttempt);

		return jsonObject;
	}
}
