/*
 * Serves the annotations service under the annotations path by filling in the hooks of
 * PredictServiceEndpoint: its name, logger, request factory, service framework and JSON validator.
 * The constructor builds one annotation service and one request factory. The two hooks that take
 * extraInfo and locale ignore both arguments and return those same objects on every call. Input
 * checks go to SASuggestionValidator.
 */
package com.ibm.bi.predict.sa.suggestion2;

import com.ibm.bi.predict.endpoint.NoDataRequestFactory;
import com.ibm.bi.predict.endpoint.PredictServiceEndpoint;
import com.ibm.bi.predict.endpoint.PredictServiceRequestsFactory;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequestFactory;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationService;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationServiceFactory;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.validation.JsonValidator;
import com.wordnik.swagger.annotations.Api;

import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Path;

@Api(value = "/sa-suggestion", description = "Base class for sa-suggestions endpoint")
@Path("annotations")
public class SASuggestionEndpoint extends PredictServiceEndpoint {

	private final static Logger LOGGER = PredictLoggerFactory.getLogger(SASuggestionEndpoint.class);
	
	private final AnnotationService annotationService;
	private final PredictServiceRequestsFactory requestsFactory;
	
	/**
	 * Both fields are set only here, so one endpoint instance shares its service and request
	 * factory across every request it handles.
	 */
	public SASuggestionEndpoint() {

		annotationService = new AnnotationServiceFactory().getAnnotationService();
		requestsFactory = new NoDataRequestFactory(new AnnotationRequestFactory());
	}
	
	@Override
	protected String serviceName() {
		return "annotations";
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected PredictServiceRequestsFactory requestsFactory(Map<String, Object> extraInfo, Locale locale) {
		return requestsFactory;
	}

	@Override
	protected PredictServiceFramework serviceFramework(Map<String, Object> extraInfo, Locale locale) {
		return annotationService;
	}

	@Override
	protected JsonValidator getValidator() {
		// Returns a new validator on each call. SASuggestionValidator has only static constants
		// and no per-instance state, so any instance behaves the same.
		return new SASuggestionValidator();
	}

}
