package com.ibm.bi.userprofile.utilities;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginClientSecretValidationException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginConfigurationException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorExpiredException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorInvalidException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorMaxAttemptExceededException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginTokenVerificationException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.UUID;

/**
 * Util for Login Token API.
 */
public class LoginTokenUtil {
	/**
	 * Instance of {@link LoginTokenConfiguration}.
	 */
	private LoginTokenConfiguration loginTokenConfiguration;

	/**
	 * The configuration is kept as given. Every signing secret lookup goes through it.
	 */
	public LoginTokenUtil(LoginTokenConfiguration configuration) {
		this.loginTokenConfiguration = configuration;
	}

	/**
	 * Generate a new second factor value.
	 * 
	 * @param issuedAtTime issue at time.
	 * @return {@link LoginTokenSecondFactor} instance with second factor information.
	 */
	public LoginTokenSecondFactor generateSecondFactor(Instant issuedAtTime) {
		return LoginTokenSecondFactor.generate(issuedAtTime, loginTokenConfiguration);
	}

	/**
	 * Generate an inactive token and store it together with the credential path and second factor
	 * in temp storage.
	 * 
	 * @param issuedAtTime     the time token is generated.
	 * @param credentialPath   the credential path.
	 * @param secondFactor     the second factor object.
	 * @return the inactive token.
	 * @throws TokenLoginConfigurationException exception when encountered error in retrieve
	 *                                          configuration.
	 */
	public String generateInactiveToken(Instant issuedAtTime, String credentialPath,
	 LoginTokenSecondFactor secondFactor) throws TokenLoginConfigurationException {
		// The inactive token shares the second factor's activation window. It carries only issuer,
		// a unique ID, issued-at and expiry; the credential path lives only in temp storage.
		Instant activationExpiry = issuedAtTime.plus(loginTokenConfiguration.getActivationExpiryMinutes(),
				 ChronoUnit.MINUTES);
		// Signed with the server secret alone. Activated tokens use server plus client secret, so
		// each verifier accepts only its own kind.
		Algorithm newTokenSigningAlgorithm = Algorithm
				.HMAC256(loginTokenConfiguration.getTokenSigningSecret());
		String token = JWT.create().withIssuer(loginTokenConfiguration.getTokenIssuer())
				.withJWTId(UUID.randomUUID().toString())
				.withIssuedAt(Date.from(issuedAtTime)).withExpiresAt(Date.from(activationExpiry))
				.sign(newTokenSigningAlgorithm);

		LoginTokenTempObject tempObject = new LoginTokenTempObject(credentialPath, secondFactor);
		// The cache key is the exact token string. Activation must present the same string.
		LoginTokenTempStorage.save(token, tempObject);

		return token;
	}

	/**
	 * Verify the inactive token generated during a previous token request. Used during a logon
	 * token activation request.
	 * 
	 * @param token the previous logon token generated.
	 * @return {@link DecodedJWT} instance with token claims.
	 * @throws TokenLoginTokenVerificationException exception when token does not pass verification.
	 * @throws TokenLoginConfigurationException    exception when encountered error in retrieve
	 *                                             configuration.
	 */
	public DecodedJWT verifyTokenForActivation(String token) throws TokenLoginTokenVerificationException,
	 TokenLoginConfigurationException {
		Algorithm newTokenSigningAlgorithm = Algorithm
				.HMAC256(loginTokenConfiguration.getTokenSigningSecret());
		// Besides the issuer, the verifier checks the signature and the exp claim.
		JWTVerifier newTokenVerifier = JWT.require(newTokenSigningAlgorithm)
				.withIssuer(loginTokenConfiguration.getTokenIssuer()).build();

		try {
			return newTokenVerifier.verify(token);
		} catch (JWTVerificationException exception) {
			// if exception is caught, then token is not verified or valid
			throw new TokenLoginTokenVerificationException(exception);
		}
	}

	/**
	 * Get {@link LoginTokenTempObject} from temp storage.
	 * 
	 * @return {@link LoginTokenTempObject} instance.
	 */
	public LoginTokenTempObject getLoginTokenTempObject(String token) {
		return LoginTokenTempStorage.get(token);
	}

	/**
	 * Generate an activated token that is returned in the response of token activation request.
	 * 
	 * @param issuedAtTime   time token is generated.
	 * @param credentialCamPath credential path to be encoded in token claim.
	 * @param clientSecret   client secret to be combined with the server secret.
	 * @return Activated token string.
	 * @throws TokenLoginConfigurationException exception when encountered error in retrieve
	 *                                          configuration.
	 */
	public String generateActivatedToken(Instant issuedAtTime, String credentialCamPath, String clientSecret)
	 throws TokenLoginConfigurationException {
		// With the default 43200 minutes, the activated token expires 30 days after issuedAtTime.
		Instant expiry = issuedAtTime.plus(loginTokenConfiguration.getTokenExpiryMinutes(), ChronoUnit.MINUTES);
		Algorithm activatedTokenSigningAlgorithm = getTokenSigningAlgorithm(clientSecret,
				loginTokenConfiguration.getTokenSigningSecret());
		// The logonAs claim carries the credential path that verifyTokenForLogon returns.
		String activatedToken = JWT.create().withIssuer(loginTokenConfiguration.getTokenIssuer())
				.withClaim("logonAs", credentialCamPath).withIssuedAt(Date.from(issuedAtTime))
				.withExpiresAt(Date.from(expiry)).sign(activatedTokenSigningAlgorithm);

		return activatedToken;
	}

	/**
	 * Verify second factor.
	 * 
	 * @param loginTokenValue      token under which the temp object is stored.
	 * @param loginTokenTempObject object that stores the actual second factor and credential path.
	 * @param secondFactorValue    second factor sent in request header.
	 * @throws TokenLoginSecondFactorInvalidException          exception when second factor is
	 *                                                         invalid.
	 * @throws TokenLoginSecondFactorMaxAttemptExceededException exception if max attempt has been
	 *                                                         exceeded.
	 * @throws TokenLoginSecondFactorExpiredException         exception when second factor is expired.
	 */
	public void verifySecondFactor(String loginTokenValue, LoginTokenTempObject loginTokenTempObject,
	 String secondFactorValue) throws TokenLoginSecondFactorInvalidException,
	  TokenLoginSecondFactorMaxAttemptExceededException, TokenLoginSecondFactorExpiredException {
		LoginTokenSecondFactor secondFactor = loginTokenTempObject.getSecondFactor();
		// The finally block uses up one attempt and re-saves the object whether verification
		// passes or throws. With the default 10, calls 1 to 10 are checked and call 11 gets
		// max-attempt-exceeded. Re-saving also restarts the cache expiry.
		try {
			secondFactor.verify(secondFactorValue);
		} finally {
			secondFactor.decrementMaxValidationAttempt();
			LoginTokenTempStorage.save(loginTokenValue, loginTokenTempObject);
		}
	}

	/**
	 * Validate client secret.
	 * 
	 * @param clientSecret client secret to be combined with the server secret.
	 *
	 * @throws TokenLoginClientSecretValidationException exception when client secret is shorter
	 *                                                   than the configured minimum length.
	 */
	public void validateClientSecret(String clientSecret) throws TokenLoginClientSecretValidationException {
		// Only the length is checked. A null secret throws NullPointerException.
		int minimumLength = loginTokenConfiguration.getClientSecretMinLength();

		// With the default minimum of 32, a 31-character secret is rejected.
		if (clientSecret.length() < minimumLength) {
			throw new TokenLoginClientSecretValidationException("minimum length", Integer.toString(minimumLength));
		}
	}

	/**
	 * Verify activated token that is provided in every logon request.
	 * 
	 * @param token        activated token that is provided in every logon request.
	 * @param clientSecret client secret to be combined with the server secret.
	 * @return the credential path decoded from the activated token.
	 * @throws TokenLoginConfigurationException exception when encountered error in retrieving
	 *                                          configuration.
	 * @throws TokenLoginTokenVerificationException exception when token is not valid.
	 */
	public String verifyTokenForLogon(String token, String clientSecret)

			throws TokenLoginConfigurationException, TokenLoginTokenVerificationException {
		Algorithm tokenSigningAlgorithm = getTokenSigningAlgorithm(clientSecret,
				loginTokenConfiguration.getTokenSigningSecret());
		JWTVerifier tokenVerifier = JWT.require(tokenSigningAlgorithm)
				.withIssuer(loginTokenConfiguration.getTokenIssuer()).build();
		DecodedJWT decodedJWT = null;

		try {
			decodedJWT = tokenVerifier.verify(token);
		} catch (JWTVerificationException exception) {
			// if exception is caught, then token is not verified or valid
			throw new TokenLoginTokenVerificationException(exception);
		}

		return decodedJWT.getClaim("logonAs").asString();
	}

	/**
	 * Using a server side stored secret and client secret, generate token signing algorithm that
	 * will be used for token signing.
	 * 
	 * @param clientSecret client secret to be combined with the server secret.
	 * @param serverSecret secret stored on server used for token signing and verification.
	 * @return {@link Algorithm} instance for signing.
	 */
	private Algorithm getTokenSigningAlgorithm(String clientSecret, String serverSecret) {
		// The key is the server secret followed by the client secret. Signing and verifying must
		// use the same order, and changing either secret invalidates every activated token.
		return Algorithm.HMAC256(serverSecret + clientSecret);
	}

	/**
	 * Get {@link LoginTokenConfiguration} instance.
	 * @return LoginTokenConfiguration instance
	 */
	public LoginTokenConfiguration getLoginTokenConfiguration() {
		return loginTokenConfiguration;
	}

}
