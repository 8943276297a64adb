package com.ibm.bi.config.external;

/**
 * Encapsulates a key combined with a path.
 * @see DecodedKeyFactory
 */
public class DecodedKey {
	/**
	 * Either field may be null, because DecodedKeyFactory passes through an unset local path.
	 */
	String path; 
	String propertyKey;
	
	/** ctor
	 * @param path 
	 * @param propertyKey
	 */
	public DecodedKey(String path, String propertyKey) {
		this.path = path;
		this.propertyKey = propertyKey;
	}
	
	/** accessor 
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	/**  accessor 
	 * @return the propertyKey
	 */
	public String getPropertyKey() {
		return propertyKey;
	}
	
	
}
