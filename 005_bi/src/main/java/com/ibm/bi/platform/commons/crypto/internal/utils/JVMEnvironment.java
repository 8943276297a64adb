package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for determining qualities of the JVM that are required to be known by other dependent components of the
 * system
 * 
 */
public class JVMEnvironment implements IJVMEnvironment {

	private static final Logger LOGGER = LoggerFactory.getLogger(JVMEnvironment.class);
	private static final String IBM_JCE_CLASS = "com.ibm.crypto.provider.IBMJCE";
	private static final String SUN_JCE_CLASS = "com.sun.crypto.provider.SunJCE";

	private static final String IBM_JSSE2_CLASS = "com.ibm.jsse2.IBMJSSEProvider2";
	private static final String IBM_JSSE_CLASS = "com.ibm.jsse.IBMJSSEProvider";

	private static final String IBM_JCE_PROV = "IBMJCE";
	private static final String SUN_JCE_PROV = "SunJCE";

	// FIPS mode is enabled when this file exists
	private static final String FIPS_MODE_FILE = System.getProperty("install.dir") + "./configuration/FIPS.mode";

	private static final String IBM_JCE_FIPS_PROV = "IBMJCEFIPS";
	private static final String IBM_JCE_FIPS_CLASS = "com.ibm.crypto.fips.provider.IBMJCEFIPS";
	private static final String PKCS12KEYSTORE_TYPE_FIPS = "PKCS12-3DES-3DES";
	private static final String PKCS12KEYSTORE_TYPE = "PKCS12-DEF";

	private static final String FALSE = "false";

	private static IJVMEnvironment s_instance = null;

	private String jceProviderName;
	private String jceProviderClass;
	private String jsseProtocolName;
	private String pbeProviderName;
	private String httpsProtocolHandler;
	private SecureRandom secureRandom;

	private boolean completedSetup = false;

	private boolean isFIPSEnabled = false;
	private boolean onlyUseSHA_2 = false;
	private boolean rejectNonFipsJavaScriptHashes = false;

	private static boolean isIBMJava = true;

	private static boolean isDisableNIST131a = false;

	private String forcedProvidertype;

	/**
	 * Lazily creates the shared instance with the default FIPS file and no forced provider type.
	 * Setup is then finished on every call, and returns early once it has succeeded.
	 */
	public static IJVMEnvironment getInstance() throws CAMCryptoException {

		if (s_instance == null) {
			s_instance = new JVMEnvironment(null, null);
		}

		// An instance injected through setInstance that is not a JVMEnvironment is returned as
		// given, without setup.
		if (s_instance instanceof JVMEnvironment) {
			((JVMEnvironment) s_instance).completeSetup();
		}
		return s_instance;
	}

	/**
	 * Injects a JVMEnvironment instance for use by the classes supporting the testing of this POJO
	 * 
	 * WARNING: this method should only be called by diagnostic tools or test cases; it is NOT for use by any other code.
	 * 
	 * @param inst the JVMEnvironment instance *
	 * @throws CAMCryptoException thrown if the environment is not set up correctly
	 */
	public static void setInstance(IJVMEnvironment inst) throws CAMCryptoException {
		s_instance = inst;
	}

	/**
	 * Clears the shared JVMEnvironment instance
	 */
	public static void deleteInstance() {
		if (s_instance != null) {
			s_instance = null;
		}
	}

	/**
	 * A null fipsModeConfig means the FIPS.mode file under install.dir is read. A null
	 * forcedProvidertype means setup later asks JCAMCryptoConfiguration for the provider type.
	 */
	public JVMEnvironment(String fipsModeConfig, String forcedProvidertype) throws CAMCryptoException {
		this.forcedProvidertype = forcedProvidertype;

		String fipsFile = null;
		if (fipsModeConfig == null) {
			fipsFile = FIPS_MODE_FILE;
		} else {
			fipsFile = fipsModeConfig;
		}

		// The FIPS file must be read before the provider is picked, because isFIPSEnabled selects
		// IBMJCEFIPS over IBMJCE.
		parseFIPSModeSetting(fipsFile);

		boolean canLoadIBMJCE = canProviderClassBeFound(IBM_JCE_CLASS);
		if (canLoadIBMJCE) {

			// if fips is enabled use IBMJCEFIPS otherwise use IBMJCE
			if (isFIPSEnabled) {
				jceProviderName = IBM_JCE_FIPS_PROV;
				jceProviderClass = IBM_JCE_FIPS_CLASS;
				// Password-based encryption stays on IBMJCE even when FIPS mode switches the main
				// provider.
				pbeProviderName = IBM_JCE_PROV;
			} else {
				jceProviderName = IBM_JCE_PROV;
				jceProviderClass = IBM_JCE_CLASS;
				pbeProviderName = IBM_JCE_PROV;
			}
			// isIBMJava is static, so the most recently constructed instance decides what every
			// instance reports.
			isIBMJava = true;
		} else {
			boolean canLoadSunJCE = canProviderClassBeFound(SUN_JCE_CLASS);

			if (canLoadSunJCE) {
				jceProviderName = SUN_JCE_PROV;
				jceProviderClass = SUN_JCE_CLASS;
				pbeProviderName = SUN_JCE_PROV;
				isIBMJava = false;
			} else {

				// Neither class loaded. Loading them again keeps the exception, so a failure other
				// than ClassNotFoundException is reported with its own cause and the class that
				// raised it.
				Exception e1 = null;

				try {
					Class.forName(IBM_JCE_CLASS);
				} catch (Exception exception) {
					e1 = exception;
				}

				if ((e1 != null) && !(e1 instanceof ClassNotFoundException)) {
					throw new CAMCryptoException(e1, new Message(CamCryptoMessageKeys.jvm_env_could_not_find_jce,
						IBM_JCE_CLASS));
				}

				Exception e2 = null;

				try {
					Class.forName(SUN_JCE_CLASS);
				} catch (Exception exception) {
					e2 = exception;
				}

				if ((e2 != null) && !(e2 instanceof ClassNotFoundException)) {
					throw new CAMCryptoException(e2, new Message(CamCryptoMessageKeys.jvm_env_could_not_find_jce,
						SUN_JCE_CLASS));
				}

				// Both classes are simply absent, so the message names both.
				throw new CAMCryptoException(new Message(CamCryptoMessageKeys.jvm_env_could_not_find_jce, IBM_JCE_CLASS
					+ "/" + SUN_JCE_CLASS));
			}
		}

		// The Sun handler is the default. IBM JSSE2 is preferred over IBM JSSE when both can be
		// loaded.
		httpsProtocolHandler = "com.sun.net.ssl.internal.www.protocol";

		if (canProviderClassBeFound(IBM_JSSE2_CLASS)) {
			httpsProtocolHandler = "com.ibm.net.ssl.www2.protocol";
		} else if (canProviderClassBeFound(IBM_JSSE_CLASS)) {
			httpsProtocolHandler = "com.ibm.net.ssl.www.protocol";
		}

		String jvmVersion = System.getProperty("java.version");

		LOGGER.trace(("JVM is version '" + jvmVersion + "'"));
		LOGGER.trace(("JCE provider is '" + jceProviderName + "'"));
		LOGGER.trace(("JCE provider class is '" + jceProviderClass + "'"));
		LOGGER.trace(("PBE provider is '" + pbeProviderName + "'"));
		LOGGER.trace(("HTTPS URL protocol handler is '" + httpsProtocolHandler + "'"));
	}

	/**
	 * This method checks FIPS in OS violoations
	 * 
	 * @return boolean to indicate FIPS in OS
	 * @throws CAMCryptoException if any error occurs.
	 */
	@Override
	public boolean isFIPSSupportedOS() throws CAMCryptoException {
		return isFIPSSupportedOS(true);
	}

	@Override
	public boolean isFIPSSupportedOS(boolean isConfigTool) throws CAMCryptoException {
		// Never returns false. With FIPS on, an OS violation throws; without FIPS, no check is
		// made.
		if (isFIPSEnabled) {
			boolean isOSVioliation = CAMConfiguration.getInstance().CheckFIPSOsViolation();
			if (isOSVioliation) {
				throw new CAMCryptoException(new Message(CamCryptoMessageKeys.not_supported_fips_OS));
			}
		}
		return true;
	}

	private void parseFIPSModeSetting(String fipsFile) throws CAMCryptoException {
		// The file's existence alone turns FIPS mode on, with both restrictions on by default.
		// Only a value of "false" (trimmed, any case) turns a restriction off, and any other value
		// keeps it on. For example, "OnlyUseSHA-2 = FALSE" clears onlyUseSHA_2.
		try (BufferedReader r = new BufferedReader(new FileReader(fipsFile))) {
			isFIPSEnabled = true;
			onlyUseSHA_2 = true;
			rejectNonFipsJavaScriptHashes = true;
			String line = null;
			while ((line = r.readLine()) != null) {
				int index = line.indexOf('=');
				// Lines without '=' are skipped, so blank lines and free text are ignored.
				if (index == -1) {
					continue;
				}
				String name = line.substring(0, index);
				String value = line.substring(index + 1);
				name = name.trim();
				if (name.equalsIgnoreCase("OnlyUseSHA-2")) {
					value = value.trim();
					if (value.equalsIgnoreCase(FALSE)) {
						onlyUseSHA_2 = false;
					}

				}
				if (name.equalsIgnoreCase("RejectNonFipsJavaScriptHashes")) {
					value = value.trim();
					if (value.equalsIgnoreCase(FALSE)) {
						rejectNonFipsJavaScriptHashes = false;
					}
				}
			}
		} catch (FileNotFoundException fe) {
			// FileReader also throws FileNotFoundException when the path is a directory or cannot
			// be opened. That case is treated like an absent file, with FIPS off.
			isFIPSEnabled = false;
			onlyUseSHA_2 = false;
			rejectNonFipsJavaScriptHashes = false;
		} catch (IOException e) {
			// A read error after the file opened leaves FIPS on, with whatever settings were read
			// so far. The error is only traced.
			LOGGER.trace(("Problem reading FIPS file: " + fipsFile + e.toString()));
		}
	}

	/**
	 * Tells whether only SHA-2 algorithms are to be used.
	 * 
	 * @return true if FIPS and OnlyUseSHA-2 fields are true, false otherwise
	 */
	@Override
	public boolean OnlyUseSHA_2() {
		return onlyUseSHA_2;
	}

	/**
	 * Tells whether non-FIPS JavaScript hashes are to be rejected.
	 * 
	 * @return true if FIPS and RejectNonFipsJavaScriptHashes fields are true, false otherwise
	 */
	@Override
	public boolean RejectNonFipsJavaScriptHashes() {
		return rejectNonFipsJavaScriptHashes;
	}

	/**
	 * Sets up the SecureRandom once, using the forced provider type if one was given, otherwise the configured crypto provider.
	 * 
	 * @throws CAMCryptoException if any error occurs
	 */
	private void completeSetup() throws CAMCryptoException {
		// The flag is set only after setupSecureRandom succeeds, so a failed setup is attempted
		// again on the next call.
		if (completedSetup) {
			return;
		}

		String providerType = null;
		if (forcedProvidertype != null) {
			providerType = forcedProvidertype;
		} else {
			providerType = JCAMCryptoConfiguration.getProvider().getCryptoProvider();
		}

		setupSecureRandom(providerType);

		LOGGER.trace(("SecureRandom provider is '" + secureRandom.getProvider().getName() + "'"));

		completedSetup = true;
	}

	/**
	 * Creates the SecureRandom using SHA2DRBG from the JCE provider; for SunJCE falls back to SHA1PRNG.
	 * 
	 * @param providerType the crypto provider type
	 * @throws CAMCryptoException if no SecureRandom could be created
	 */
	private void setupSecureRandom(String providerType) throws CAMCryptoException {
		// A provider name not registered with Security raises NoSuchProviderException, which falls
		// to the last catch. Exceptions thrown inside the NoSuchAlgorithmException handler are not
		// caught by the sibling catch below, so they keep their more specific messages.
		try {
			secureRandom = SecureRandom.getInstance("SHA2DRBG", jceProviderName);
		} catch (NoSuchAlgorithmException nsae) {
			if (isFIPSEnabled) {
				try {
					secureRandom = SecureRandom.getInstance("IBMSecureRandom", jceProviderName);
				} catch (Exception e) {
					throw new CAMCryptoException(e, new Message(
						CamCryptoMessageKeys.jvm_env_could_not_find_securerandom,
						"IBMSecureRandom/" + jceProviderName));
				}
			} else if (jceProviderName.compareToIgnoreCase(SUN_JCE_PROV) == 0) {
				try {
					// On SunJCE the SHA1PRNG fallback is routed through JcaFactory, so the binding
					// there decides which provider supplies it.
					secureRandom = JcaFactory.getInstance(SecureRandom.class, "SHA1PRNG");

				} catch (Exception e) {
					throw new CAMCryptoException(e, new Message(
						CamCryptoMessageKeys.jvm_env_could_not_find_securerandom, "SHA1PRNG/" + jceProviderName));
				}
			} else {
				throw new CAMCryptoException(nsae, new Message(
					CamCryptoMessageKeys.jvm_env_could_not_find_securerandom, "SHA2DRBG/" + jceProviderName));
			}
		} catch (Exception e) {
			throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.jvm_env_could_not_find_securerandom,
				jceProviderName));
		}
	}

	/**
	 * Asserts that a setup has been completed.
	 * 
	 * @throws CAMCryptoException thrown if a setup has not been completed
	 */
	private void assertSetupCompleted() throws CAMCryptoException {
		// Runs setup lazily, so getters that call this can throw when no SecureRandom can be
		// created.
		completeSetup();

		if (!completedSetup) {
			throw new CAMCryptoException(new Message(CamCryptoMessageKeys.internal_error,
				"JVM environment information has been requested but its set up has not yet been fully completed."));
		}
	}

	@Override
	public String getJCEProvider() {
		// Fixed in the constructor, so it is available without setup.
		return jceProviderName;
	}

	@Override
	public String getPBEProvider() {
		return pbeProviderName;
	}

	public String getJSSEProtocolName() throws CAMCryptoException {
		assertSetupCompleted();

		return jsseProtocolName;
	}

	@Override
	public SecureRandom getSecureRandom() throws CAMCryptoException {
		assertSetupCompleted();

		return secureRandom;
	}

	/**
	 * Adds the JCE security providers for the JVM running CAM case, don't add again if there is any
	 * 
	 * @exception CAMCryptoException
	 */
	@Override
	public void addJCESecurityProvider() throws CAMCryptoException {
		try {
			// need to add the SUN provider as well
			if (!isProviderInstalled("SUN") && canProviderClassBeFound("sun.security.provider.Sun")) {
				Class<?> sunClass = Class.forName("sun.security.provider.Sun");
				Provider p = (Provider) sunClass.newInstance();
				Security.addProvider(p);
			}

			if (!isProviderInstalled(jceProviderName)) {
				// In FIPS mode this is the IBMJCEFIPS class, which the constructor did not probe.
				// If it cannot be loaded, the failure surfaces here as a CAMCryptoException.
				Class<?> jceClass = Class.forName(jceProviderClass);
				Provider p = (Provider) jceClass.newInstance();
				Security.addProvider(p);
			}
		} catch (Exception e) {
			throw new CAMCryptoException(e, new Message(CamCryptoMessageKeys.jvm_env_could_not_add_jce));
		}
	}

	/**
	 * Any Exception means the class is not found. Errors such as linkage failures propagate.
	 */
	private static boolean canProviderClassBeFound(String className) {
		try {
			Class.forName(className);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check to see if the given provider is in Security's list
	 * 
	 * @param providerName name of the provider to check
	 * @return true if provider found, else false
	 */
	private static boolean isProviderInstalled(String providerName) {
		return Security.getProvider(providerName) != null;
	}

	@Override
	public boolean isIBMJava() {
		return isIBMJava;
	}

	/**
	 * This method will return a float value of the running Java version. e.g. 1.4 or 1.5 The string version is in format of
	 * "a.b.c.d" -- only the first two digits (i.e. a.b). Reason for grabbing the first two is that some version would start with
	 * "1.5" but then append .1 as needed.
	 * 
	 * @return float the float value of the Java version.
	 */
	public static float getJvmVersion() {
		String sVersion = System.getProperty("java.version");

		// java.version string of version will be in format of a.b.c.d -- only the first two is significant for our needs
		int secondDecimalPos = sVersion.indexOf('.', (sVersion.indexOf('.') + 1)); // first occurrence of '.', then start

		// search for the second '.' occurrence, starting with a position after the first occurrence

		if (secondDecimalPos == -1) {
			// if this case needs to be handled, this means that we haven't found the second '.' char and that
			// the java.version property string in used on the system running this code
			// does NOT follow the convention of a.b.cupd -- so lets just parse up to and including the first dec pos. If
			// next char is
			// a valid digit, we will include it. Without any '.', the whole string is parsed.

			secondDecimalPos = sVersion.indexOf('.') == -1 ? sVersion.length()
				: Math.min(sVersion.indexOf('.') + 2, sVersion.length());
		}

		// Examples: "1.8.0_292" gives "1.8" and 1.8; "11.0.2" gives "11.0" and 11.0; "17" has no
		// dot and gives 17.0; "21.0" gives "21.0". A value with no dot and trailing text, such as
		// "9-ea", makes parseFloat throw NumberFormatException.
		float version = Float.parseFloat(sVersion.substring(0, secondDecimalPos));

		return version;
	}

	@Override
	public boolean isFIPSEnabled() {
		return isFIPSEnabled;
	}

	@Override
	public String getPKCS12KeystoreType() {
		// The keystore type depends only on the FIPS flag read at construction.
		if (isFIPSEnabled) {
			return PKCS12KEYSTORE_TYPE_FIPS;
		}
		return PKCS12KEYSTORE_TYPE;
	}

}
