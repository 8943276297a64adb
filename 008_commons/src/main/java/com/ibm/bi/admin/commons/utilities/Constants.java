/*
 * Holds three public integer constants shared by other classes.
 */
package com.ibm.bi.admin.commons.utilities;

/**
 * define constants
 * 
 *
 */
public class Constants {

	/**
	 * These are compile-time constants that callers inline, so changing a value means recompiling
	 * those callers.
	 */
	public static final int QUERY_NUMBEROFOBJECTS = 100;
	public static final int QUERY_NUMBEROFOBJECTS_STARTFROM = 0;
	public static final int MAX_SEARCH_RESULTS_NUMBER = 50;

}
