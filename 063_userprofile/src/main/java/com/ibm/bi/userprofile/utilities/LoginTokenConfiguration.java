package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginConfigurationException;
import com.netflix.config.DynamicIntProperty;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve token API's related configuration properties.
 */
public class LoginTokenConfiguration {
	/**
	 * Class logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LoginTokenConfiguration.class);

	/**
	 * Token header key.
	 */
	public static final String LOGIN_TOKEN_HEADER = "X-CA-LoginToken";

	/**
	 * Client secret header key.
	 */
	public static final String LOGIN_CLIENT_SECRET_HEADER = "X-CA-LoginClientSecret";

	/**
	 * Token second factor header key.
	 */
	public static final String LOGIN_TOKEN_SECOND_FACTOR = "X-CA-LoginTokenSecondFactor";

	/**
	 * Token issuer value.
	 */
	private static final String TOKEN_ISSUER = "CA";

	/**
	 * ADMIN_TOKEN_LOGIN_CLIENT_SECRET_MIN_LENGTH key.
	 */
	private static final String ADMIN_TOKEN_LOGIN_CLIENT_SECRET_MIN_LENGTH = "Admin.tokenLoginClientSecretMinLength";

	/**
	 * ADMIN_TOKEN_LOGIN_TOKEN_EXPIRY_MINUTES key.
	 */
	private static final String ADMIN_TOKEN_LOGIN_TOKEN_EXPIRY_MINUTES = "Admin.tokenLoginTokenExpiryMinutes";

	/**
	 * ADMIN_TOKEN_LOGIN_ACTIVATION_EXPIRY_MINUTES key.
	 */
	private static final String ADMIN_TOKEN_LOGIN_ACTIVATION_EXPIRY_MINUTES = "Admin.tokenLoginActivationExpiryMinutes";

	/**
	 * ADMIN_TOKEN_LOGIN_SECOND_FACTOR_LENGTH key.
	 */
	private static final String ADMIN_TOKEN_LOGIN_SECOND_FACTOR_LENGTH = "Admin.tokenLoginSecondFactorLength";

	/**
	 * ADMIN_TOKEN_LOGIN_SECOND_FACTOR_MAX_VALIDATION_ATTEMPT key.
	 */
	private static final String ADMIN_TOKEN_LOGIN_SECOND_FACTOR_MAX_VALIDATION_ATTEMPT = "Admin.tokenLoginSecondFactorMaxValidationAttempt";

	/**
	 * ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET key.
	 */
	private static final String ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET = "Admin.tokenLoginTokenSigningSecret";

	/**
	 * Admin token login token signing secret config url.
	 */
	private static final String ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET_CONFIG_URL = "/bi/v1/configuration/securekeys/"
			+ ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET;

	/**
	 * Default client secret minimum length.
	 */
	private static final int CLIENT_SECRET_MIN_LENGTH_DEFAULT_VALUE = 32;

	/**
	 * Default token expiry minutes.
	 */
	private static final int TOKEN_EXPIRY_MINUTES_DEFAULT_VALUE = 30 * 24 * 60;

	/**
	 * Default activation expiry minutes.
	 */
	private static final int ACTIVATION_EXPIRY_MINUTES_DEFAULT_VALUE = 2;

	/**
	 * Default second factor length.
	 */
	private static final int SECOND_FACTOR_LENGTH_DEFAULT_VALUE = 4;

	/**
	 * Default second factor maximum validation attempt.
	 */
	private static final int SECOND_FACTOR_MAX_VALIDATION_ATTEMPT_DEFAULT_VALUE = 10;

	/**
	 * configuration property instance.
	 */
	private ConfigurationPropertyFactory configurationPropertyFactory = ConfigurationPropertyFactory.getInstance();

	/**
	 * Dynamic config for client secret minimum length.
	 */
	private DynamicIntProperty clientSecretMinLength = configurationPropertyFactory
			.getIntProperty(ADMIN_TOKEN_LOGIN_CLIENT_SECRET_MIN_LENGTH, CLIENT_SECRET_MIN_LENGTH_DEFAULT_VALUE);

	/**
	 * Dynamic config for token expiry minutes.
	 */
	private DynamicIntProperty tokenExpiryMinutes = configurationPropertyFactory
			.getIntProperty(ADMIN_TOKEN_LOGIN_TOKEN_EXPIRY_MINUTES, TOKEN_EXPIRY_MINUTES_DEFAULT_VALUE);

	/**
	 * Dynamic config for token activation expiry minutes.
	 */
	private DynamicIntProperty activationExpiryMinutes = configurationPropertyFactory
			.getIntProperty(ADMIN_TOKEN_LOGIN_ACTIVATION_EXPIRY_MINUTES, ACTIVATION_EXPIRY_MINUTES_DEFAULT_VALUE);

	/**
	 * Dynamic config for token second factor length.
	 */
	private DynamicIntProperty secondFactorLength = configurationPropertyFactory
			.getIntProperty(ADMIN_TOKEN_LOGIN_SECOND_FACTOR_LENGTH, SECOND_FACTOR_LENGTH_DEFAULT_VALUE);

	/**
	 * Dynamic config for token second factor maximum validation attempt.
	 */
	private DynamicIntProperty secondFactorMaximumValidationAttempt = configurationPropertyFactory
			.getIntProperty(ADMIN_TOKEN_LOGIN_SECOND_FACTOR_MAX_VALIDATION_ATTEMPT, SECOND_FACTOR_MAX_VALIDATION_ATTEMPT_DEFAULT_VALUE);

	/**
	 * Retrieve client secret minimum length.
	 * 
	 * @return client secret minimum length.
	 */
	public int getClientSecretMinLength() {
		// Each getter reads the dynamic property's current value, so a changed setting takes
		// effect on the next call. The default minimum is 32.
		return clientSecretMinLength.get();
	}

	/**
	 * Retrieve token expiry minutes.
	 * 
	 * @return token expiry minutes.
	 */
	public int getTokenExpiryMinutes() {
		// The default 30 * 24 * 60 = 43200 minutes gives activated tokens a 30-day lifetime.
		return tokenExpiryMinutes.get();
	}

	/**
	 * Retrieve token issuer.
	 * 
	 * @return token issuer string.
	 */
	public String getTokenIssuer() {
		// The same issuer is required when signing and when verifying. Changing it makes every
		// token already issued fail verification.
		return TOKEN_ISSUER;
	}

	/**
	 * Retrieve the secret used to sign the token.
	 * 
	 * @return the secret used to sign the token.
	 * @throws TokenLoginConfigurationException exception when encountered error in retrieve
	 *                                          configuration.
	 */
	public String getTokenSigningSecret() throws TokenLoginConfigurationException {
		// Nothing is cached. Every call makes a REST request and a decryption, and every failure
		// surfaces as TokenLoginConfigurationException carrying the property key.
		String encryptedTokenSigningSecret = getEncryptedTokenSigningSecretFromConfig();

		try {
			return decryptTokenSigningSecret(encryptedTokenSigningSecret);
		} catch (CAMCryptoException e) {
			String errorMessage = "Error when decrypting token signing secret";
			LOGGER.error(errorMessage, e);
			// The crypto cause is only logged. The thrown exception carries just the property key.
			throw new TokenLoginConfigurationException(ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET);
		}
	}

	/**
	 * Retrieve token activation expiry minutes.
	 * 
	 * @return token activation expiry minutes.
	 */
	public int getActivationExpiryMinutes() {
		// The default is 2 minutes. This one value bounds both the inactive token's expiry and the
		// second factor's expiry.
		return activationExpiryMinutes.get();
	}

	/**
	 * Retrieve second factor length.
	 * 
	 * @return second factor length
	 */
	public int getSecondFactorLength() {
		// The default is 4, giving a 4-digit second factor.
		return secondFactorLength.get();
	}

	/**
	 * Retrieve second factor maximum validation attempt.
	 * 
	 * @return second factor maximum validation attempt.
	 */
	public int getSecondFactorMaximumValidationAttempt() {
		// The default of 10 allows ten verify calls before the counter reaches zero.
		return secondFactorMaximumValidationAttempt.get();
	}

	/**
	 * Retrieve encrypted token signing secret from config service.
	 * 
	 * @return encrypted token signing secret string.
	 * @throws TokenLoginConfigurationException exception when encountered error in retrieve
	 *                                          configuration.
	 */
	private String getEncryptedTokenSigningSecretFromConfig() throws TokenLoginConfigurationException {
		// Try-with-resources closes the client on every path, including the configuration
		// exceptions thrown inside.
		try (RESTClient restClient = getRESTClient()) {

			restClient.makeTrusted("UPS");
			int status = restClient.getResource(ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET_CONFIG_URL);

			// Any status other than exactly 200 is treated as failure, other 2xx codes included.
			if (status != 200) {
				String errorMessage = "Error status code when obtaining token signing secret from config {}";
				LOGGER.error(errorMessage, status);
				throw new TokenLoginConfigurationException(ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET);
			}
			
			// The response object is keyed by the property name. The value is the Base64 text of
			// the encrypted secret.
			String encryptedTokenSigningSecret = restClient.getResponseAsJsonObject()
					.getString(ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET);

			// A missing key is reported here rather than passing null on to the Base64 decoder.
			if (encryptedTokenSigningSecret == null) {
				String errorMessage = "Invalid response when obtaining token signing secret from config";
				LOGGER.error(errorMessage);
				throw new TokenLoginConfigurationException(ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET);
			}

			return encryptedTokenSigningSecret;
		} catch (IOException e) {
			String errorMessage = "Unable to obtain token signing secret from config";
			LOGGER.error(errorMessage, e);
			throw new TokenLoginConfigurationException(ADMIN_TOKEN_LOGIN_TOKEN_SIGNING_SECRET);
		}
	}

	/**
	 * Retrieve {@link RESTClient}.
	 * 
	 * @return {@link RESTClient} instance.
	 */
	RESTClient getRESTClient() {
		// Package-private. It builds a client from a default RESTClientConfig on each call.
		RESTClientConfig config = new RESTClientConfig();
		return RESTClientFactory.getInstance().getClient(config);
	}

	/**
	 * Decode the Base64 encrypted secret and decrypt it with an encrypting session.
	 * 
	 * @param encryptedTokenSigningSecret Base64 encoded encrypted secret.
	 * @return decrypted secret as UTF-8 string.
	 * @throws CAMCryptoException exception when decryption fails.
	 */
	String decryptTokenSigningSecret(String encryptedTokenSigningSecret) throws CAMCryptoException {
		// Invalid Base64 throws IllegalArgumentException. That is not a CAMCryptoException, so
		// getTokenSigningSecret lets it propagate unchecked.
		byte[] encrypted = Base64.getDecoder().decode(encryptedTokenSigningSecret);
		EncryptingSession es = JCAMCrypto.createEncryptingSession();
		byte[] decrypted = es.decryptData(encrypted);
		// The decrypted bytes are read as UTF-8.
		return new String(decrypted, StandardCharsets.UTF_8);
	}
}
