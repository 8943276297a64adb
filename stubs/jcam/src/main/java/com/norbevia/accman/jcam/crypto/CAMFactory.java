/*
 * Stand-in for the security client's crypto API: the factory of crypto sessions, done with the platform's own
 * crypto code in 005_bi (the common symmetric keys of this installation's CSK store).
 * A factory is for one service (its ID names the caller of a trusted request); initialize takes the
 * initialize document (<initializeDocument><serviceID>..</serviceID></initializeDocument>) of a factory made
 * without one.
 */
package com.norbevia.accman.jcam.crypto;

import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CAMFactory {

	private static final Pattern SERVICE_ID = Pattern.compile("<serviceID>([^<]*)</serviceID>");

	private String serviceID;

	public CAMFactory() {
	}

	public CAMFactory(String serviceID) throws CAMCryptoException {
		initialize(serviceID);
	}

	public void initialize(byte[] initializeDocument) throws CAMCryptoException {
		Matcher m = SERVICE_ID.matcher(new String(initializeDocument, StandardCharsets.UTF_8));
		if (!m.find()) {
			throw new CAMCryptoException("The initialize document names no serviceID");
		}
		initialize(m.group(1));
	}

	private void initialize(String id) throws CAMCryptoException {
		if (id == null || id.isEmpty()) {
			throw new CAMCryptoException("A crypto factory needs a service ID");
		}
		serviceID = id;
	}

	public EncryptingSession createEncryptingSession() throws CAMCryptoException {
		checkInitialized();
		try {
			return new EncryptingSession(JCAMCrypto.createEncryptingSession());
		} catch (Exception | LinkageError e) {
			throw new CAMCryptoException("Cannot create an encrypting session: " + e, e);
		}
	}

	public TrustedRequestSession createTrustedSession() throws CAMCryptoException {
		checkInitialized();
		try {
			return new TrustedRequestSession(JCAMCrypto.createTrustedRequestSession());
		} catch (Exception | LinkageError e) {
			throw new CAMCryptoException("Cannot create a trusted request session: " + e, e);
		}
	}

	/** A session that decrypts deployment archives protected with the given password (as encryptData gave it). */
	public DeploymentCipherStreamSession createDeploymentCipherStreamSession(byte[] encryptedPassword) throws CAMCryptoException {
		return new DeploymentCipherStreamSession(createEncryptingSession().decryptPassword(encryptedPassword));
	}

	/** Ends the factory: it makes no more sessions until initialized again. */
	public void terminate() {
		serviceID = null;
	}

	private void checkInitialized() throws CAMCryptoException {
		if (serviceID == null) {
			throw new CAMCryptoException("The crypto factory is not initialized");
		}
	}
}
