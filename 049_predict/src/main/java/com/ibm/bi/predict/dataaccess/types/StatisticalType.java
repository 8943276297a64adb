package com.ibm.bi.predict.dataaccess.types;

/**
 * The enumeration of types of statistics like row count or variance.
 */
public enum StatisticalType {
	
	/**
	 * Row count statistic.
	 */
	ROWCOUNT,
	
	/**
	 * Variance statistic.
	 */
	VARIANCE
}
