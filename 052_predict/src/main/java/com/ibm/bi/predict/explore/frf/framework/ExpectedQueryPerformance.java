/*
 * Ranks how fast a query is expected to run; UNKNOWN when no rating is known.
 */
package com.ibm.bi.predict.explore.frf.framework;

public enum ExpectedQueryPerformance {
	FAST,
	MEDIUM,
	SLOW,
	UNKNOWN
}
