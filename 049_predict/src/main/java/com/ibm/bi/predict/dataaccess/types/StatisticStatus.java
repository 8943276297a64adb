package com.ibm.bi.predict.dataaccess.types;

/**
 * The enumeration of availability states of statistics.
 */
public enum StatisticStatus {
	
	/**
	 * Statistics have been calculated and are available.
	 */
	AVAILABLE,
	
	/**
	 * Statistics have not been requested.
	 */
	UNREQUESTED,
	
	/**
	 * Statistics are unavailable.
	 */
	UNAVAILABLE
}
