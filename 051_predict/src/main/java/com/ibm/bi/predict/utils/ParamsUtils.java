package com.ibm.bi.predict.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Simple class to help with varargs parameters
 *
 */
public class ParamsUtils {

	private ParamsUtils() {
	}
	
	/**
	 * Helper method so that the syntax for writing out parameter lists is nicer. Just makes it a little easier to look at
	 * 
	 * @param keys - the keys to convert to an array
	 * @return - the same array that was passed in. This is purely a syntactic utility function
	 */
	public static Object[] params(Object... keys) {
		return keys;
	}
	
	/**
	 * Arrays.asList returns a fixed-size list backed by the arguments. Each element is one key
	 * path for ValidatorUtils.verifyParams.
	 */
	public static List<Object[]> paramsList(Object[]... params) {
		return Arrays.asList(params);
	}
	
	
	
}
