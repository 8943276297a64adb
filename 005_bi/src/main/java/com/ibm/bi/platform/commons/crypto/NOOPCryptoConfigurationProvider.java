/*
 * Configuration provider that supplies no settings. The crypto provider, keystore, password,
 * cipher suite, protocol and key path getters return null; the algorithm, location, dispatcher and
 * trust store password getters return empty strings; and both flags return false.
 */
package com.ibm.bi.platform.commons.crypto;

/**
 * No-op Cryptography Configuration Provider
 *
 */
public class NOOPCryptoConfigurationProvider implements JCAMCryptoConfigurationProvider {

	@Override
	public String getCryptoProvider() {
		return null;
	}

	@Override
	public String getCamKeystoreFile() {
		return null;
	}

	@Override
	public String getCamKeystorePwdCiphertext() {
		return null;
	}

	@Override
	public String getCamKeystorePwdPlaintext() {
		return null;
	}

	@Override
	public String getConfidentialityAlgorithm() {
		return "";
	}

	@Override
	public String getDigestAlgorithm() {
		return "";
	}

	@Override
	public String getHMACAlgorithm() {
		return "";
	}

	@Override
	public String getPDFEncryptionAlgorithm() {
		return "";
	}

	@Override
	public boolean getSSLConfidentiality() {
		return false;
	}

	@Override
	public boolean useMutualAuthentication() {
		return false;
	}

	/**
	 * Null here makes JCAMCrypto.getSupportedCipherSuites fall back to the suites
	 * CipherSuiteManager chooses for the SSL context.
	 */
	@Override
	public String[] getJSSECiphersuites() {
		return null;
	}
	
	@Override
	public String getNorbeviaCryptoCiphersuite() {
		return null;
	}

	@Override
	public String[] getSSLProtocols() {
		return null;
	}

	@Override
	public String getCSKPath() {
		return null;
	}

	@Override
	public String getCSKPathPassword() {
		return null;
	}

	@Override
	public String getTempFileLocation() {
		return "";
	}

	/**
	 * Empty rather than null, so configureJVMTrustStorePassword passes its null check and attempts
	 * decryption instead of logging a missing password.
	 */
	@Override
	public String getJVMTrustStorePassword() {
		return "";
	}

	@Override
	public String getInternalDispatcher() {
		return "";
	}

	@Override
	public String getExternalDispatcher() {
		return "";
	}

	@Override
	public String getCSKPathP12() {
		return null;
	}

}
