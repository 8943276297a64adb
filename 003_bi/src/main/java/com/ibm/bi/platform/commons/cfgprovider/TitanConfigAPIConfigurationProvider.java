/*
 * Supplies crypto, SSL, keystore and dispatcher settings through the
 * JCAMCryptoConfigurationProvider contract by reading named properties from
 * ConfigurationPropertyFactory. Each property handle is fetched once per instance, but the getters
 * read its value on every call, so updates from the configuration source show through without a
 * new instance. Some getters return raw values, while others build file paths, split protocol
 * lists or derive an algorithm name. Only three properties declare defaults here: SSL
 * confidentiality true, crypto provider "Norbevia" and mutual authentication false.
 */
package com.ibm.bi.platform.commons.cfgprovider;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfigurationProvider;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.File;

public class TitanConfigAPIConfigurationProvider implements
		JCAMCryptoConfigurationProvider {

	private static final String CAM_KEYSTORE_FILENAME = "CAMKeystore";
	private static final String KEYSTORE_DEFAULT_NAME = "jCSKKeystore";
	private static final String KEYSTORE_DEFAULT_NAME_P12 = "CSKKeystore.p12";

	/**
	 * Holds only the directory; getCamKeystoreFile appends the file name and extension.
	 */
	private DynamicStringProperty camKeyStoreFile = ConfigurationPropertyFactory
			.getInstance().getStringProperty(
					"CRYPTO.cryptoProvider.Norbevia.certificateLocation");
	private DynamicStringProperty keystoreFilePassword = ConfigurationPropertyFactory
			.getInstance().getStringProperty(
					"CRYPTO.cryptoProvider.Norbevia.keystoreFilePassword");
	private DynamicBooleanProperty sslConfidentiality = ConfigurationPropertyFactory
			.getInstance().getBooleanProperty("CRYPTO.SSLConfidentiality",
					true);
	private DynamicStringProperty sslProtocols = ConfigurationPropertyFactory
			.getInstance().getStringProperty("CRYPTO.SSLProtocols");
	private DynamicStringProperty cryptoCiphersuite = ConfigurationPropertyFactory
			.getInstance().getStringProperty(
					"CRYPTO.cryptoProvider.Norbevia.norbeviaCryptoCiphersuite");
	private DynamicStringProperty cskPath = ConfigurationPropertyFactory
			.getInstance().getStringProperty("CRYPTO.CSKPath");

	private DynamicStringProperty cskPathPassword = ConfigurationPropertyFactory
			.getInstance().getStringProperty("CRYPTO.CSKPathPassword");

	private DynamicStringProperty internalDispatcher = ConfigurationPropertyFactory
			.getInstance().getStringProperty("internalDispatcher");
	private DynamicStringProperty externalDispatcher = ConfigurationPropertyFactory
			.getInstance().getStringProperty("externalDispatcher");
	private DynamicStringProperty cryptoProvider = ConfigurationPropertyFactory
			.getInstance().getStringProperty("CRYPTO.cryptoProvider", "Norbevia");
	private DynamicStringProperty jvmTrustStorePassword = ConfigurationPropertyFactory
			.getInstance().getStringProperty("CRYPTO.JVMTrustStorePassword");
	private DynamicStringProperty confidentialityAlgorithm = ConfigurationPropertyFactory
			.getInstance().getStringProperty(
					"CRYPTO.cryptoProvider.Norbevia.norbeviaCryptoConfidentialityAlgorithm");
	private DynamicStringProperty digestAlgorithm = ConfigurationPropertyFactory
			.getInstance().getStringProperty("CRYPTO.digestAlgorithm");
	private DynamicStringProperty pdfEncryptionAlgorithm = ConfigurationPropertyFactory
			.getInstance()
			.getStringProperty(
					"CRYPTO.cryptoProvider.Norbevia.norbeviaPDFConfidentialityAlgorithm");
	private DynamicStringProperty tempFileLocation = ConfigurationPropertyFactory
			.getInstance().getStringProperty("temp");

	private DynamicBooleanProperty useMutualAuthentication = ConfigurationPropertyFactory
			.getInstance()
			.getBooleanProperty("CRYPTO.SSLMutualAuthentication", false);

	@Override
	public String getCamKeystoreFile() {

		// TODO properly create the path based on OS delimiter
		return new StringBuilder().append(camKeyStoreFile.getValue()).append("/").append(CAM_KEYSTORE_FILENAME).append(".jks").toString();

	}

	@Override
	public String getCamKeystorePwdCiphertext() {
		return keystoreFilePassword.getValue();
	}

	@Override
	public String getCamKeystorePwdPlaintext() {
		// Only the ciphertext form of the password is provided; callers get null for the plaintext
		// form.
		return null;
	}

	@Override
	public boolean getSSLConfidentiality() {
		return sslConfidentiality.get();
	}

	/**
	 * Always null here, and the Norbevia ciphersuite comes from getNorbeviaCryptoCiphersuite instead.
	 */
	@Override
	public String[] getJSSECiphersuites() {
		return null;
	}

	@Override
	public String getNorbeviaCryptoCiphersuite() {
		return cryptoCiphersuite.get();
	}

	@Override
	public String[] getSSLProtocols() {

		// Strips all whitespace before splitting on commas, so " TLSv1.2, TLSv1.3 " gives
		// {"TLSv1.2", "TLSv1.3"}.
		return sslProtocols.get().replaceAll("\\s", "").split(",");

	}

	@Override
	public String getCSKPath() {
		// Uses the platform separator, unlike getCamKeystoreFile; "/cfg" on Unix gives
		// "/cfg/jCSKKeystore".
		return cskPath.getValue() + File.separator + KEYSTORE_DEFAULT_NAME;
	}

	@Override
	public String getCSKPathPassword() {
		return cskPathPassword.getValue();
	}

	@Override
	public String getInternalDispatcher() {
		return internalDispatcher.get();
	}

	@Override
	public String getExternalDispatcher() {
		return externalDispatcher.get();
	}

	@Override
	public String getCSKPathP12() {

		// Same directory as getCSKPath but with the PKCS#12 file name.
		return cskPath.getValue() + File.separator + KEYSTORE_DEFAULT_NAME_P12;
	}

	@Override
	public String getCryptoProvider() {
		return cryptoProvider.getValue();
	}

	@Override
	public String getJVMTrustStorePassword() {
		return jvmTrustStorePassword.getValue();
	}

	@Override
	public String getConfidentialityAlgorithm() {
		return confidentialityAlgorithm.getValue();
	}

	@Override
	public String getDigestAlgorithm() {
		return digestAlgorithm.getValue();
	}

	@Override
	public String getHMACAlgorithm() {
		// Turns a digest name into a JCA Mac name, so "SHA-256" becomes "HmacSHA256". A name
		// without "SHA-" is only prefixed with "Hmac".
		return "Hmac" + getDigestAlgorithm().replace("SHA-", "SHA");
	}

	@Override
	public String getPDFEncryptionAlgorithm() {
		return pdfEncryptionAlgorithm.getValue();
	}

	@Override
	public String getTempFileLocation() {
		return tempFileLocation.getValue();
	}

	@Override
	public boolean useMutualAuthentication() {
		// Gives false when the property is unset, from the default declared on the field.
		return useMutualAuthentication.getValue();
	}
}
