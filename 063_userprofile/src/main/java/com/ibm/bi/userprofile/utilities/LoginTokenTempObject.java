package com.ibm.bi.userprofile.utilities;

/**
 * Login token temporary object that stores a second factor and CAMID.
 */
public class LoginTokenTempObject {
	/**
	 * CAMID of an identity.
	 */
	private String credentialPath;

	/**
	 * Second factor.
	 */
	private LoginTokenSecondFactor secondFactor;

	/**
	 * Holds the same second factor instance the caller passes in, so attempt-counter changes show
	 * through this object.
	 */
	public LoginTokenTempObject(String credentialPath, LoginTokenSecondFactor secondFactor) {
		this.credentialPath = credentialPath;
		this.secondFactor = secondFactor;
	}

	public LoginTokenSecondFactor getSecondFactor() {
		return secondFactor;
	}

	public String getCredentialPath() {
		return credentialPath;
	}
}
