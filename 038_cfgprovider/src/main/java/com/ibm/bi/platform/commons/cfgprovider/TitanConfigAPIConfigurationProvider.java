/*
 * Supplies cryptographic and TLS settings to the crypto layer. The constructor binds each setting
 * to a named dynamic configuration property, and each getter reads that property when it is
 * called. Several getters derive their values: keystore paths append fixed file names to
 * configured directories, the protocol list is parsed from a comma-separated string, and the HMAC
 * name is built from the digest setting. The constructor creates every property field, so it must
 * run before any getter is used.
 */
package com.ibm.bi.platform.commons.cfgprovider;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfigurationProvider;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.File;

public class TitanConfigAPIConfigurationProvider implements JCAMCryptoConfigurationProvider {

	/** The cam keystore file location. */
	private DynamicStringProperty camKeyStoreFile;

	/** The cam keystore pwd ciphertext. */
	private DynamicStringProperty keystoreFilePassword;

	/** The encryption. */
	private DynamicBooleanProperty sslConfidentiality;

	/**
	 * Comma-separated list of protocols, parsed into an array by getSSLProtocols.
	 */
	private DynamicStringProperty sslProtocols;

	private DynamicStringProperty cryptoCiphersuite;

	/**
	 * Directory that holds both CSK keystore files; getCSKPath or getCSKPathP12 appends the file
	 * name.
	 */
	private DynamicStringProperty cskPath;

	private DynamicStringProperty cskPathPassword;

	private DynamicStringProperty internalDispatcher;

	private DynamicStringProperty externalDispatcher;

	private DynamicStringProperty cryptoProvider;

	private DynamicStringProperty jvmTrustStorePassword;

	private DynamicStringProperty confidentialityAlgorithm;

	private DynamicStringProperty digestAlgorithm;

	private DynamicStringProperty pdfEncryptionAlgorithm;

	private DynamicStringProperty tempFileLocation;

	private DynamicBooleanProperty useMutualAuthentication;


	/** The Constant CAM_KEYSTORE_FILENAME. */
	private static final String CAM_KEYSTORE_FILENAME="CAMKeystore";

	/** The Constant KEYSTORE_DEFAULT_NAME. */
	private static final String KEYSTORE_DEFAULT_NAME="jCSKKeystore";

	/**
	 * PKCS#12 file name, used only by getCSKPathP12.
	 */
	private static final String KEYSTORE_DEFAULT_NAME_P12="CSKKeystore.p12";
	/**
	 * Only three settings have defaults: SSL confidentiality on, provider "Norbevia", mutual
	 * authentication off.
	 */
	public TitanConfigAPIConfigurationProvider() {
		   ConfigurationPropertyFactory configurationFactory = ConfigurationPropertyFactory.getInstance(); 
		   // Each property is looked up by key once, here. Later reads through getValue or get
		   // return the value configured at that moment, not a copy taken during construction.
		   camKeyStoreFile=configurationFactory.getStringProperty("CRYPTO.cryptoProvider.Norbevia.certificateLocation");
		   keystoreFilePassword =configurationFactory.getStringProperty("CRYPTO.cryptoProvider.Norbevia.keystoreFilePassword");
		   sslConfidentiality=configurationFactory.getBooleanProperty("CRYPTO.SSLConfidentiality", true);
		   sslProtocols=configurationFactory.getStringProperty("CRYPTO.SSLProtocols");
		   cryptoCiphersuite=configurationFactory.getStringProperty("CRYPTO.cryptoProvider.Norbevia.norbeviaCryptoCiphersuite");
		   cskPath=configurationFactory.getStringProperty("CRYPTO.CSKPath");
		   cskPathPassword=configurationFactory.getStringProperty("CRYPTO.CSKPathPassword");
		   internalDispatcher=configurationFactory.getStringProperty("internalDispatcher");
		   externalDispatcher=configurationFactory.getStringProperty("externalDispatcher");
		   cryptoProvider = configurationFactory.getStringProperty("CRYPTO.cryptoProvider" , "Norbevia");
		   jvmTrustStorePassword = configurationFactory.getStringProperty("CRYPTO.JVMTrustStorePassword");
		   confidentialityAlgorithm = configurationFactory.getStringProperty("CRYPTO.cryptoProvider.Norbevia.norbeviaCryptoConfidentialityAlgorithm"); 
           digestAlgorithm=configurationFactory.getStringProperty("CRYPTO.digestAlgorithm");
           pdfEncryptionAlgorithm=configurationFactory.getStringProperty("CRYPTO.cryptoProvider.Norbevia.norbeviaPDFConfidentialityAlgorithm");
           // Unlike most keys here, the temp location key has no CRYPTO prefix.
           tempFileLocation=configurationFactory.getStringProperty("temp");
           useMutualAuthentication = configurationFactory.getBooleanProperty("CRYPTO.SSLMutualAuthentication" , false) ;
	}


	@Override
	public String getCamKeystoreFile() {
		// Joins the configured directory and the fixed name with a forward slash, so "/opt/cfg"
		// gives "/opt/cfg/CAMKeystore.jks".
		return camKeyStoreFile.getValue()+"/"+TitanConfigAPIConfigurationProvider.CAM_KEYSTORE_FILENAME+".jks";
	}

	@Override
	public String getCamKeystorePwdCiphertext() {
		return keystoreFilePassword.getValue();
	}

	@Override
	public String getCamKeystorePwdPlaintext() {
		// Returns no plaintext password; callers get only the ciphertext, through
		// getCamKeystorePwdCiphertext.
		return null;
	}


	@Override
	public boolean getSSLConfidentiality() {
		return sslConfidentiality.get();
	}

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
		// Removes all whitespace before splitting on commas, so "TLSv1.2, TLSv1.3" becomes
		// ["TLSv1.2", "TLSv1.3"].
		return sslProtocols.get().replaceAll("\\s","").split(",");
	}
	@Override
	public String getCSKPath() {
		// Uses the platform separator, unlike getCamKeystoreFile, so a directory "/keys" gives
		// "/keys/jCSKKeystore" on Unix.
		return cskPath.getValue()+File.separator+TitanConfigAPIConfigurationProvider.KEYSTORE_DEFAULT_NAME;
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
	public String getCSKPathP12() {
		return cskPath.getValue()+File.separator+TitanConfigAPIConfigurationProvider.KEYSTORE_DEFAULT_NAME_P12;
	}

	public String getCryptoProvider() {
		return cryptoProvider.getValue();
	}
	public String getJVMTrustStorePassword() {
		return jvmTrustStorePassword.getValue();
	}

	public String getConfidentialityAlgorithm() {
		return confidentialityAlgorithm.getValue();
	}

	@Override
	public String getDigestAlgorithm() {
		return digestAlgorithm.getValue();
	}

	@Override
	public String getHMACAlgorithm() {
		// Builds the JCA MAC name from the digest setting by dropping the hyphen after "SHA", so
		// "SHA-256" becomes "HmacSHA256"; a digest name without "SHA-" is only prefixed with
		// "Hmac".
		return "Hmac"+getDigestAlgorithm().replace("SHA-", "SHA");
	}

	public String getPDFEncryptionAlgorithm() {
		return pdfEncryptionAlgorithm.getValue();
	}

	@Override
	public String getTempFileLocation() {
		return tempFileLocation.getValue();
	}

	@Override
	public boolean useMutualAuthentication() {
		return useMutualAuthentication.getValue();
	}

	
}
