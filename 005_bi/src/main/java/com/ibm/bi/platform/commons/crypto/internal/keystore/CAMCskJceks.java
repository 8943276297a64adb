package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;

/**
 * Extends the abstract CAMCskKs class for loading JCEKS Cryptographic secure
 * keystore.
 */
public class CAMCskJceks extends CAMCskKs {

	/**
	 * Constructor for CAMCskJceks
	 *
	 * @exception CAMCryptoException
	 *                occurs if keystore could not be initialized
	 */
	CAMCskJceks() throws CAMCryptoException {

		// Path and password come from the provider. The password is stored encrypted and is
		// decrypted with the system key on every keystore access. commonInit always builds a BKS
		// store; "JCEKS" only names it in errors.
		this.ksFilename = JCAMCryptoConfiguration.getProvider().getCSKPath();
		this.ksPassword = JCAMCryptoConfiguration.getProvider()
				.getCSKPathPassword();
		this.ksPasswordEnc = true;

		// Initialize keystore and load if necessary
		commonInit("JCEKS"); //$NON-NLS-1$
	}

	/**
	 * Constructor using an explicit file name and clear text password
	 *
	 * @exception CAMCryptoException
	 *                occurs if keystore could not be initialized
	 */
	CAMCskJceks(String theFilename, String thePassword)
			throws CAMCryptoException {

		// The password is used as given and is never decrypted.
		this.ksFilename = theFilename;
		this.ksPassword = thePassword;
		this.ksPasswordEnc = false;

		// Initialize keystore and load if necessary
		commonInit("JCEKS"); //$NON-NLS-1$
	}
}
