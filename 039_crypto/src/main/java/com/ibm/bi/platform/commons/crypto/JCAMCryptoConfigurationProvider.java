/*
 * Declares read-only accessors that supply cryptographic settings: the provider, algorithm names,
 * SSL cipher suites and protocols, key-store paths and passwords, a temp-file location and
 * dispatcher settings.
 */
package com.ibm.bi.platform.commons.crypto;

/**
 * This interface declares the methods which provide the cryptographic configuration data.
 */
public interface JCAMCryptoConfigurationProvider
{
	
	public boolean useMutualAuthentication();
	
	public String getCryptoProvider();
	
	public boolean getSSLConfidentiality();
	
	public String[] getJSSECiphersuites();
	
	public String getNorbeviaCryptoCiphersuite();
	
	public String[] getSSLProtocols();
	
	public String getJVMTrustStorePassword();
	
	public String getConfidentialityAlgorithm();
	
	public String getDigestAlgorithm();
	
	public String getHMACAlgorithm();
	
	public String getPDFEncryptionAlgorithm();
	
	/**
	 * The CSK path, its password and its P12 variant are exposed through separate accessors.
	 */
	public String getCSKPath();
	
	public String getCSKPathPassword();
	
	public String getCSKPathP12();
	
	public String getCamKeystoreFile();
	
	/**
	 * The keystore password has two accessors, one for its ciphertext form and one for its
	 * plaintext form.
	 */
	public String getCamKeystorePwdCiphertext();
	
	public String getCamKeystorePwdPlaintext();

	public String getTempFileLocation();

	public String getInternalDispatcher();
	
	public String getExternalDispatcher();
	
}
