package com.ibm.bi.predict.sa.execution.service;

import com.ibm.bi.predict.service.PredictServiceFramework;

/**
 * A factory that produces instances of {@link PredictServiceFramework}
 */
@FunctionalInterface
public interface ExecutionServiceFactory {
	/**
	 * Produce an instance of {@link PredictServiceFramework}. The return is not necessarily the same
	 * object instance for all calls to this method.
	 * @return an instance of {@link PredictServiceFramework}
	 */
	PredictServiceFramework make();
}
