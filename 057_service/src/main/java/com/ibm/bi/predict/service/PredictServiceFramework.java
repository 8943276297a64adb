package com.ibm.bi.predict.service;

import java.util.Collection;
import java.util.Locale;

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

}
