package com.ibm.bi.predict.sa.suggestion.service;

/**
 * Tags a suggestion request can carry to select the kinds of annotations returned.
 */
public enum Tag {
	/** Time-series annotations. */
	FORECASTING,
	/** Every annotation other than time series. */
	ANNOTATABLE,
	/** Data from an OLAP source: no time series and no annotations with required statistics. */
	OLAP;
}
