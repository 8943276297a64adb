/*
 * Central static entry point to the crypto layer. Every public method except streamCipherSession
 * first runs a one-time init, which decrypts the JVM trust store password into a system property
 * and logs the active configuration, and then returns a new session, SSL material or a generated
 * password. SSL setup starts in createSSLContext, which loads one JKS keystore as both trust and
 * key material. That context feeds getSSLContext or getSSLConnectionSocketFactory, and the latter
 * adds protocols, cipher suites and a hostname verifier chosen from an XML advanced property. Both
 * SSL getters log failures and return null instead of throwing. The only shared state is the
 * initialized flag.
 */
package com.ibm.bi.platform.commons.crypto;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.crypto.api.CAMKeyPair;
import com.ibm.bi.platform.commons.crypto.api.StreamCipherSession;
import com.ibm.bi.platform.commons.crypto.internal.keystore.KeyDistributor;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;
import com.ibm.bi.platform.commons.crypto.internal.session.HMACSession;
import com.ibm.bi.platform.commons.crypto.internal.session.JavaKeyStoreSession;
import com.ibm.bi.platform.commons.crypto.internal.session.SystemKeyCryptoSession;
import com.ibm.bi.platform.commons.crypto.internal.session.TrustedRequestSession;
import com.ibm.bi.platform.commons.crypto.internal.utils.CipherSuiteManager;
import com.ibm.bi.platform.commons.crypto.internal.utils.JVMEnvironment;
import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;
import com.ibm.bi.platform.commons.crypto.internal.utils.SSLProtocolManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JCAMCrypto {
	private static final Logger LOGGER = LoggerFactory.getLogger(JCAMCrypto.class);
	/**
	 * Set after init's two steps have returned and never reset, so later calls skip the password
	 * setup and configuration logging.
	 */
	private static boolean initialized = false;

	/**
	 * Number of characters createPassword produces.
	 */
	private static final int CAM_PASSWORD_LENGTH = 16;

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private JCAMCrypto(){};
	
	/**
	 * Lazy setup called at the top of most public entry points. configureJVMTrustStorePassword
	 * swallows its own failures and the flag is still set afterwards, so a missing or
	 * undecryptable password is logged once and not retried on later calls.
	 */
	private static void init() {
		if (initialized == true) return;
		configureJVMTrustStorePassword();
		traceAndLogConfiguration();
		initialized = true;
	}
	
	
	/**
	 * Creates a session for cryptographic operations.
	 *
	 * @return a new EncryptingSession.
	 * @throws CAMCryptoException
	 */
	public static EncryptingSession createEncryptingSession() throws CAMCryptoException {
		LOGGER.trace("createEncryptingSession entering");
		init();
		// Each call builds a fresh session; nothing is cached or shared between callers here.
		EncryptingSession es = new EncryptingSession();
		LOGGER.trace("createEncryptingSession returning");
		return es;
	}

	public static TrustedRequestSession createTrustedRequestSession() throws CAMCryptoException {
		LOGGER.trace("createEncryptingSession entering");
		init();
		TrustedRequestSession trs = new TrustedRequestSession();
		LOGGER.trace("createEncryptingSession returning");
		return trs;
	}
	
	public static HMACSession createHMACSession() throws CAMCryptoException {
		LOGGER.trace("createHMACSession entering");
		init();
		HMACSession hmacSession = new HMACSession();
		LOGGER.trace("createHMACSession returning");
		return hmacSession;
	}

	
	public static JavaKeyStoreSession createJavaKeyStoreSession() throws CAMCryptoException {
		LOGGER.trace("createJavaKeyStoreSession entering");
		init();
		JavaKeyStoreSession jks = new JavaKeyStoreSession();
		LOGGER.trace("createJavaKeyStoreSession returning");
		return jks;
	}

	/**
	 * Returns null if building the SSL context fails; the cause is logged at error level.
	 * Hostname verification is turned off only when the advanced property
	 * EnableSSLHostnameVerification is "false" or "no", in any case. A missing, empty or
	 * unparseable value keeps strict verification.
	 */
	public static SSLConnectionSocketFactory getSSLConnectionSocketFactory() {
		init();
		SSLConnectionSocketFactory sslsf = null;
		try {
			SSLContext sslcontext = createSSLContext();			
			// The property holds an XML document of crn:parameter elements, which
			// getAdvancedPropertyValue searches by name.
			String advancedProperties = ConfigurationPropertyFactory.getInstance().getStringProperty("advancedProperties", "").getValue();
			LOGGER.trace("advancedProperties configuration: " + advancedProperties);
			String enableSSLHostnameVerification = getAdvancedPropertyValue(advancedProperties, "EnableSSLHostnameVerification");
			LOGGER.trace("EnableSSLHostnameVerification = " + enableSSLHostnameVerification);
			// Whitespace has already been stripped from the value, so a parameter text of " No "
			// arrives as "No" and selects NoopHostnameVerifier, while values such as "off" or "0"
			// fall to the strict branch.
			if ( 	enableSSLHostnameVerification.compareToIgnoreCase("false") == 0 ||
					enableSSLHostnameVerification.compareToIgnoreCase("no") == 0) {
				// Both branches share the same context, protocols and cipher suites; only the
				// hostname verifier differs.
				sslsf = new SSLConnectionSocketFactory(sslcontext, getSupportedProtocols(), getSupportedCipherSuites(sslcontext), NoopHostnameVerifier.INSTANCE);
				LOGGER.trace("hostnameVerifier = NoopHostnameVerifier.INSTANCE");
			} else {
				sslsf = new SSLConnectionSocketFactory(sslcontext, getSupportedProtocols(), getSupportedCipherSuites(sslcontext), StrictHostnameVerifier.INSTANCE);
				LOGGER.trace("hostnameVerifier = StrictHostnameVerifier.INSTANCE");
			}
		} catch (CAMCryptoException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | IOException | KeyManagementException | JcaFactory.CouldNotGetInstanceException e) {
			LOGGER.error("Setting up SSL connection socket factory failed: "+e.toString());
		}
		return sslsf;
	}
	
	public static String [] getSupportedProtocols() {
		init();
		String[] protocols = SSLProtocolManager.getSSLProtocols();
		// A null or empty protocol list is only logged, not replaced, and is returned unchanged to
		// callers such as getSSLConnectionSocketFactory.
		if ((null == protocols) || (0 == protocols.length)) {
			LOGGER.error("Failed to get SSL protocol from configuration provider");
		} else {
			String p = Arrays.toString(protocols);
			LOGGER.trace("SSL protocol is configured to: "+p);
		}		
		return protocols;
	}
	
	public static String [] getSupportedCipherSuites(SSLContext sslcontext){
		init();
		// Only a null configured list falls back to CipherSuiteManager's choice for the given
		// context; an empty array from configuration is returned as is.
		String[] cipherSuites = JCAMCryptoConfiguration.getProvider().getJSSECiphersuites();
		
		// use the default cipherSuites
		if (cipherSuites == null) {
			cipherSuites = CipherSuiteManager.getInstance().getCipherSuites(sslcontext);
		}
		return cipherSuites;
	}
	
	/**
	 * Returns null on any listed failure, which is logged at error level.
	 */
	public static SSLContext getSSLContext() {
		init();
		SSLContext sslcontext = null;
		try {
			sslcontext = createSSLContext();							
		} catch (CAMCryptoException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | IOException | KeyManagementException | JcaFactory.CouldNotGetInstanceException e) {
			LOGGER.error("Setting up SSL context failed: "+ e.toString());
		}
		return sslcontext;
	}

	public static String createPassword() throws CAMCryptoException {
		init();
		final String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJLMNOPQRSTUVWXYZ1234567890!@#$%^&*()_+";
		StringBuilder result = new StringBuilder(CAM_PASSWORD_LENGTH);
		SecureRandom secureRandom = JVMEnvironment.getInstance().getSecureRandom();
        // Each of the 16 positions is drawn independently and uniformly from the character string
        // with the JVM's SecureRandom, so characters may repeat.
        for(int length = CAM_PASSWORD_LENGTH; length > 0; --length) {
            result.append(characters.charAt(secureRandom.nextInt(characters.length())));
        }
        return result.toString();		
	}

	/**
	 * Builds a context in which one keystore serves as both trust store and key store. It is
	 * package-private and propagates every underlying exception, which leaves logging to the
	 * public wrappers.
	 */
	static SSLContext createSSLContext() throws CAMCryptoException, KeyStoreException, CertificateException, KeyManagementException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, JcaFactory.CouldNotGetInstanceException {
		init();
		String camKeystore = JCAMCryptoConfiguration.getProvider().getCamKeystoreFile();
		String camKeystorePwd = JCAMCryptoConfiguration.getProvider().getCamKeystorePwdPlaintext();
		// A plaintext password from configuration takes precedence. Only when it is null is the
		// ciphertext decrypted with the system key and read as UTF-8.
		if(camKeystorePwd == null){
			camKeystorePwd = JCAMCryptoConfiguration.getProvider().getCamKeystorePwdCiphertext();
			byte[] decryptBytes = SystemKeyCryptoSession.decryptData(camKeystorePwd.getBytes(),
					JVMEnvironment.getInstance());
			camKeystorePwd = new String(decryptBytes, "UTF-8");
		}
		// The keystore type is fixed to JKS. Try-with-resources closes the file stream as soon as
		// the keystore has loaded.
		KeyStore keystore  = JcaFactory.getInstance(KeyStore.class, "JKS");
		try(FileInputStream inStrm = new FileInputStream(camKeystore)) {
		    keystore.load(inStrm, camKeystorePwd.toCharArray());
		}
		// A null trust strategy means peer certificates are checked only by the trust managers
		// built from this keystore's entries. The keystore password is also used to recover the
		// private key.
		return SSLContexts.custom()
                .loadTrustMaterial(keystore, null)
                .loadKeyMaterial(keystore, camKeystorePwd.toCharArray(), 
                		new PrivateKeyStrategy(){
                	        // Always returns the alias "encryption", whatever aliases the keystore
                	        // offers, so client authentication uses that entry alone.
                	        public String chooseAlias(Map<String, PrivateKeyDetails> alias, Socket socket){
                			    return "encryption";
                		     	} 
                		     })
                .build();
	}

	public static CAMKeyPair keyPairFromKeyDistributor(String algorithm) throws CAMCryptoException {
		init();
		// Delegates to the KeyDistributor singleton and passes the algorithm string through
		// without checking it.
		return KeyDistributor.getInstance().getKeyPair(algorithm);
	}

	/**
	 * Decrypts the configured trust store password with the system key and installs it as
	 * javax.net.ssl.trustStorePassword, a JVM-wide property that affects default SSL setups across
	 * the process. Each failure is logged and returns early rather than throwing, so init still
	 * completes.
	 */
	static void configureJVMTrustStorePassword() {
	    LOGGER.info("Start configuration of JVM trust store password");
		
	    // get the encrypted password of JVM trust store
		String encryptedJVMTrustStorePassword = JCAMCryptoConfiguration.getProvider().getJVMTrustStorePassword();
		if (encryptedJVMTrustStorePassword == null) {
			LOGGER.error("Failed to get password of JVM trust store");
			return;
		}

		// decrypt the password of JVM trust store
		String jvmTrustStorePassword = null;
		// The broad catch keeps every decryption error, runtime ones included, from escaping into
		// init.
		try {
			 byte[] decryptBytes = SystemKeyCryptoSession.decryptData(encryptedJVMTrustStorePassword.getBytes(), JVMEnvironment.getInstance());
			 jvmTrustStorePassword = new String(decryptBytes, "UTF-8");
		} catch (Exception e) {
			LOGGER.error("Failed to decrypt password of JVM trust store. Exception: "+ e.toString());
			return;
		}
		
		// set the password of JVM trust store
        if (0 != jvmTrustStorePassword.length()) {
        	// An empty decrypted value skips this step and leaves any existing system property
        	// untouched.
        	LOGGER.info("Set password of JVM trust store");
        	System.setProperty("javax.net.ssl.trustStorePassword", jvmTrustStorePassword);
        }
        LOGGER.info("Completed configuration of JVM trust store password");
	}
	
	/**
	 * Returns a shared instance and, unlike the other public entry points, does not run init.
	 */
	public static StreamCipherSession streamCipherSession() {
		return StreamCipherSession.INSTANCE;
	}
	
	/**
	 * Only reads provider settings and writes them at debug level. A null provider is reported at
	 * error level and the remaining lines are skipped.
	 */
	static void traceAndLogConfiguration() {
		String prefix = "Cryptography configuration: ";
		JCAMCryptoConfigurationProvider jcamCryptoConfiguraitonProvider = JCAMCryptoConfiguration.getProvider();
		if (jcamCryptoConfiguraitonProvider == null) {
			LOGGER.error("Failed at loading jcamCryptoConfigurationProvider");
			return;
		}
		String jcamCryptoConfigurationProviderClassName = jcamCryptoConfiguraitonProvider.getClass().getName();
		LOGGER.debug(prefix + "JCAMCryptoConfigurationProvider = " + jcamCryptoConfigurationProviderClassName);
		// cryptoProvider
		String cryptoProvider = jcamCryptoConfiguraitonProvider.getCryptoProvider();			
		LOGGER.debug(prefix + "cryptoProvider = " + cryptoProvider);
		// camKeystoreFile
		String camKeystoreFile = jcamCryptoConfiguraitonProvider.getCamKeystoreFile();
		LOGGER.debug(prefix + "camKeystoreFile = " + camKeystoreFile);
		// confidentialityAlgorithm
		String confidentialityAlgorithm = jcamCryptoConfiguraitonProvider.getConfidentialityAlgorithm();
		LOGGER.debug(prefix + "confidentialityAlgorithm = " + confidentialityAlgorithm);
		// pdfEncryptionAlgorithm
		String pdfEncryptionAlgorithm = jcamCryptoConfiguraitonProvider.getPDFEncryptionAlgorithm();
		LOGGER.debug(prefix + "pdfEncryptionAlgorithm = " + pdfEncryptionAlgorithm);
		// digestAlgorithm
		String digestAlgorithm = jcamCryptoConfiguraitonProvider.getDigestAlgorithm();
		LOGGER.debug(prefix + "digestAlgorithm = " + digestAlgorithm);
		// ciphersuites
		String ciphersuites = jcamCryptoConfiguraitonProvider.getNorbeviaCryptoCiphersuite();
		LOGGER.debug(prefix + "ciphersuites = " + ciphersuites);
		// sslConfidentiality
		boolean sslConfidentiality = jcamCryptoConfiguraitonProvider.getSSLConfidentiality();
		LOGGER.debug(prefix + "sslConfidentiality = " + sslConfidentiality);
		// useMutualAuthentication
		boolean useMutualAuthentication = jcamCryptoConfiguraitonProvider.useMutualAuthentication();
		LOGGER.debug(prefix + "useMutualAuthentication = " + useMutualAuthentication);
		// sslProtocols
		String[] sslProtocols = jcamCryptoConfiguraitonProvider.getSSLProtocols();
		LOGGER.debug(prefix + "sslProtocols = " + sslProtocols);
		// jsseCipherSuites
		String[] jsseCipherSuites = jcamCryptoConfiguraitonProvider.getJSSECiphersuites();
		LOGGER.debug(prefix + "jsseCipherSuites = " + jsseCipherSuites);
		// tempFileLocation
		String tempFileLocation = jcamCryptoConfiguraitonProvider.getTempFileLocation();
		LOGGER.debug(prefix + "tempFileLocation = " + tempFileLocation);
		
		// internalDispatcher
		String internalDispatcher = jcamCryptoConfiguraitonProvider.getInternalDispatcher();
		LOGGER.debug(prefix + "internalDispatcher = " + internalDispatcher);
		// externalDispatcher
		String externalDispatcher = jcamCryptoConfiguraitonProvider.getExternalDispatcher();
		LOGGER.debug(prefix + "externalDispatcher = " + externalDispatcher);
	}
	
	/**
	 * Finds a named crn:parameter in an XML string and returns its text with all whitespace
	 * removed. Blank input, unparseable XML or no matching name each give "", never null. Names
	 * match case-insensitively and the first match wins; for example, searching <p><crn:parameter
	 * name="enablesslhostnameverification"> no </crn:parameter></p> for
	 * EnableSSLHostnameVerification returns "no".
	 */
	protected static String getAdvancedPropertyValue( String advancedProperties, String advancePropertyName) {
		String textValue = "";
		if ( StringUtils.isBlank(advancedProperties)) {
			return textValue;
		}
		Element rootElement = null;
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no DTDs, so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset.
			InputStream inputStream = new ByteArrayInputStream(advancedProperties.getBytes());
			Document document = builder.parse(inputStream);
			rootElement = document.getDocumentElement();
		} catch (Exception e) {
			// Parse errors are logged only at debug level and leave rootElement null, so the
			// method falls through to the empty result.
			LOGGER.debug("Failed at parsing advanced properties XML: " + advancedProperties + ". Exception: " + e.getMessage());
		}
		if (rootElement != null) {
			// getElementsByTagName matches the literal tag name at any depth below the root, in
			// document order.
			NodeList  properties  =  rootElement.getElementsByTagName("crn:parameter");
			Node property = null;
			int count  =  properties.getLength();
			for ( int  i  =   0 ; i  <  count; i ++ ) {
				property = properties.item(i);
				String nameAttributeValue = property.getAttributes().getNamedItem("name").getNodeValue();
				if (nameAttributeValue.compareToIgnoreCase(advancePropertyName) == 0 ) {
					//remove all white space characters if any.
					textValue = property.getTextContent().replaceAll("\\s","");
					break;
				}
			}
		}
		return textValue;
	}
}
