package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;

import java.security.SecureRandom;

/**
 * Internal interface providing utilities to tell what's the FIPS compliance status 
 * of the current JVM environment.
 * 
 */
public interface IJVMEnvironment {
	
	/**
	 * First determines if the current Operating System is known to be FIPS supported.
	 * If it is a FIPS Supported OS, then it's assumed to be FIPS compliant, but if this is not
	 * the case, then a more involved JVM compliance check is done through additional checks.
	 * @return true if FIPS Compliant and the underlying JDK use FIPS 140.
	 * @throws CAMCryptoException
	 */
	public boolean isFIPSSupportedOS() throws CAMCryptoException;
	
	/**
	 * Determines if the current Operating System is known to be FIPS supported.
	 * If it is a FIPS Supported OS, then it's assumed to be FIPS compliant, but if this is not
	 * the case, then a more involved JVM compliance check is done through additional checks.
	 * The option to avoid the secondary checks if the OS is not known to be compliant might
	 * be important for some callers.
	 * @param doExtendedChecksIfUnknown if true will perform a more extensive check in cases 
	 * where the OS is not a FIPS Supported OS
	 * @return true if FIPS Compliant and the underlying JDK use FIPS 140.
	 * @throws CAMCryptoException
	 */
	public boolean isFIPSSupportedOS(final boolean doExtendedChecksIfUnknown) throws CAMCryptoException;
	
	/**
	 * Determines if the current JVM is running in a FIPS Compliant mode such that only
	 * SHA_2 is allowed (and not SHA_1).
	 * @return true if it is a FIPS Compliant environment.
	 */
	public boolean OnlyUseSHA_2();
	
	/**
	 * Determines if the current JVM is running in a FIPS Compliant mode such that any
	 * non-fips compliant hashes should be rejected.  => There are some environment flags
	 * on the OS that can be set to tell this level of non-compliance should be rejected.
	 * @return true if hashes that are not FIPS compliant should be rejected
	 */
	public boolean RejectNonFipsJavaScriptHashes();
	
	/**
	 * @return the name of the JCE provider
	 */
	public String getJCEProvider();

	/**
	 * @return the name of the PBE provider
	 */
	public String getPBEProvider();

	/**
	 * @return a secure random number generator
	 * @throws CAMCryptoException 
	 */
	public SecureRandom getSecureRandom() throws CAMCryptoException;

	/**
	 * Registers the JCE security provider.
	 * @throws CAMCryptoException
	 */
	public void addJCESecurityProvider() throws CAMCryptoException;
	
	/**
	 * Returns true if the environment is on a supported FIPS operating system
	 * AND the designated communication JCE provider is in FIPS mode.  This 
	 * essentially means an assumption of FIPS 140 Compliant mode 
	 */
	public boolean isFIPSEnabled();
	
	/**
	 * @return true if the current JVM is an IBM JVM, otherwise false
	 */
	public boolean isIBMJava();

	/**
	 * Returns string describing the Keystore type to be used on this platform
	 * @return
	 * 		String identifying keystore type
	 */
	public String getPKCS12KeystoreType();
}
