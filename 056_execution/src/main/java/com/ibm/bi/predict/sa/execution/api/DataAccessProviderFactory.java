/*
 * Creates a DataAccessProvider from typed input data together with per-field input concepts, each
 * a list of string and number tuples.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.utils.Tuple;

import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface DataAccessProviderFactory<T> {
	public DataAccessProvider make(InputData<T> data, Map<String, List<Tuple<String, Double>>> inputConcepts);
}
