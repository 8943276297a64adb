package com.ibm.bi.config.external;

import org.apache.commons.lang.StringUtils;

/**
 * separates keys at the first delimiter, like: local/key into: <br/>
 * local, key <br/>
 * keys without a delimiter are combined with the local path.
 */
public class DecodedKeyFactory {
	
	private static final String PATH_DELIMITER = "/";
	private String localPath;

	public static final String GLOBAL = "global";

	/** 
	 * @param key
	 * @return a DecodedKey
	 */
	public DecodedKey decodeKey(String key) {
		// Splits at the first delimiter only: "a/b/c" gives path "a" and key "b/c". A leading
		// delimiter is skipped, so "/key" falls back to the local path.
		String[] tokens = StringUtils.split(key, PATH_DELIMITER, 2);
		if (tokens.length<2) {
			return new DecodedKey(getLocalPath(), tokens[0]);
		} else {
			return new DecodedKey(tokens[0], tokens[1]);
		}
	}
	/** Accessor */
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	/** Accessor */
	public String getLocalPath() {
		return localPath;
	}
}
