/*
 * Builds a new execution service on each make() call. It wires an annotation factory, an
 * annotation executor, and an output service that pairs a results consolidator with a message
 * service.
 */
package com.ibm.bi.predict.sa.execution.service;

import com.ibm.bi.predict.sa.execution.annotation.AnnotationFactoryImpl;
import com.ibm.bi.predict.sa.execution.annotation.MessageServiceImpl;
import com.ibm.bi.predict.sa.execution.annotation.result.ResultsConsolidator;
import com.ibm.bi.predict.sa.execution.api.AnnotationExecutor;
import com.ibm.bi.predict.sa.execution.api.ExecutionServiceImpl;
import com.ibm.bi.predict.sa.execution.api.OutputService;
import com.ibm.bi.predict.service.PredictServiceFramework;

public class ExecutionServiceFactoryImpl implements ExecutionServiceFactory {

	/* (non-Javadoc)
	 * @see com.ibm.bi.predict.sa.execution.service.ExecutionServiceFactory#make()
	 */
	@Override
	public PredictServiceFramework make()
	{
		// Nothing is cached, so services returned by separate calls never share these collaborator
		// instances.
		return new ExecutionServiceImpl(
				new AnnotationFactoryImpl(),
				new AnnotationExecutor(),
				new OutputService(new ResultsConsolidator(), new MessageServiceImpl()));
	}

}
