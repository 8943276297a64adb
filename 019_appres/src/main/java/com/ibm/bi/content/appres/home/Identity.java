package com.ibm.bi.content.appres.home;

/**
 * Every answer refers to the current session's user. CMIdentity answers all three from one cached
 * query.
 */
public interface Identity {

	/**
	 * Fetch the account identity for the current session's user
	 */
	public abstract String getAccountID();

	/**
	 * Does the current session user have the supplied capability?
	 * @param capability
	 * @return true or false
	 */
	public abstract boolean userHasCapability(String capability);

	/**
	 * Does the user's identity list include the given storeID?
	 * @param storeID
	 */
	public abstract boolean contains(String storeID);

}
