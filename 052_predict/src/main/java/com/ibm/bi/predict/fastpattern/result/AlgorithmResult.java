package com.ibm.bi.predict.fastpattern.result;

import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.StatusCode;

import java.util.List;

/**
 * Result from the algorithm (basic, one-way, or two-way key drivers)
 *
 */
public class AlgorithmResult extends ExecutionResult<List<KeyDriver>> {
	
	/**
	 * Instantiates the result from algorithm execution. 
	 * @param statusCode the execution status 
	 * @param keyDrivers the set of key drivers discovered during execution
	 */
	public AlgorithmResult(StatusCode statusCode, List<KeyDriver> keyDrivers) {
		// Passes the driver list to ExecutionResult unchanged; FastPatternResult.build later
		// merges and sorts the lists from all algorithms.
		super(statusCode, keyDrivers);
	}

}
