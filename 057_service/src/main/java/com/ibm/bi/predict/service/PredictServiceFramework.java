package com.ibm.bi.predict.service;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.json.JSONObject;

/**
 * Interface for running a collection of PredictServiceRequests.
 */
public interface PredictServiceFramework {

	/**
	 * Returns the response from the provided collection of PredictServiceRequests.
	 * 
	 * @param requests The Collection of PredictServiceRequests
	 * @param locale The locale to use
	 * 
	 * @return The PredictServiceResponse that represents the result of running or replaying the
	 *         model(s)
	 */
	public default PredictServiceResponse run(Collection<PredictServiceRequest> requests, Locale locale) {
		// Implementations must override run; the default always fails and names the runtime class
		// that lacks it.
		throw new UnsupportedOperationException("run is not implemented for class " + this.getClass().getName());
	}


	/**
	 * Returns the response from running the algorithms on the provided data with the parameters given in
	 * JSON form.
	 * 
	 * @param provider The data to run the algorithms on
	 * @param params The parameters in JSON format
	 * 
	 * @return The PredictServiceResponse holding the result of the run
	 */
	public default PredictServiceResponse runAlgorithms(DataAccessProvider provider, JSONObject params) {
		throw new UnsupportedOperationException("runAlgorithms is not implemented for class " + this.getClass().getName());
	}
}
