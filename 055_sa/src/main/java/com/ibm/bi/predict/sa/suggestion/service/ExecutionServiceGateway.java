/*
 * Maps a JSON input into service requests, runs them through an execution service made anew for
 * each call, and casts the reply to ExecutionResponse. The nested Factory wires a request mapper
 * whose data-access providers read the JSON data of each input.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import com.ibm.bi.predict.dataaccess.json.JsonDataAccessProvider;
import com.ibm.bi.predict.sa.execution.api.DataAccessProviderFactory;
import com.ibm.bi.predict.sa.execution.api.ExecutionRequestMapper;
import com.ibm.bi.predict.sa.execution.api.ExecutionResponse;
import com.ibm.bi.predict.sa.execution.service.ExecutionServiceFactory;
import com.ibm.bi.predict.sa.execution.service.ExecutionServiceFactoryImpl;
import com.ibm.bi.predict.service.PredictServiceRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONObject;

public class ExecutionServiceGateway {
	private final ExecutionRequestMapper requestMapper;
    private final ExecutionServiceFactory executionServiceFactory;

	public ExecutionServiceGateway(ExecutionRequestMapper requestMapper, ExecutionServiceFactory executionServiceFactory) {
		this.requestMapper = requestMapper;
		this.executionServiceFactory = executionServiceFactory;
	}

	/**
	 * Same as the three-argument form, but passes an empty extra-info map to the mapper.
	 */
	public ExecutionResponse executeRequest(final JSONObject input, final Locale locale) {
		Collection<PredictServiceRequest> requests = requestMapper.mapJsonToRequests(input, locale, Collections.emptyMap());
		// The cast throws ClassCastException if the execution service returns any other response
		// type.
		return (ExecutionResponse) executionServiceFactory.make().run(requests, locale);
	}

    public ExecutionResponse executeRequest(final JSONObject input, final Locale locale, Map<String, Object> extraInfo) {
        Collection<PredictServiceRequest> requests = requestMapper.mapJsonToRequests(input, locale, extraInfo);
        return (ExecutionResponse) executionServiceFactory.make().run(requests, locale);
    }

	/**
	 * Builds a gateway with a fresh request mapper and a fresh execution service factory on every
	 * make call.
	 */
	public static class Factory {
		/**
		 * For each input, creates a JSON data-access provider over that input's data and the
		 * supplied concepts.
		 */
		DataAccessProviderFactory<JSONObject> dataAcessProviderFactory = (inputData, concepts) ->
			new JsonDataAccessProvider(inputData.getData(), concepts);

		public ExecutionServiceGateway make() {
			return new ExecutionServiceGateway(new ExecutionRequestMapper(dataAcessProviderFactory), new ExecutionServiceFactoryImpl());
		}
	}

}
