package com.ibm.bi.predict.sa.suggestion.service;

import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotations;
import com.ibm.bi.predict.service.PredictServiceFramework;

import java.util.Locale;

/**
 * Marked functional, so getSuitableAnnotations is the only abstract method and anything inherited
 * from PredictServiceFramework must already have a body.
 */
@FunctionalInterface
public interface AnnotationService extends PredictServiceFramework {
	/**
	 * Retrieve the most suitable annotations for the given request.
	 *
	 * @param request with which to look-up appropriate suggestions.
	 * @param locale used for the captions of the suggestions.
	 * @return the suitable suggestions for the given request.
	 */
	Annotations getSuitableAnnotations(final AnnotationRequest request, Locale locale);
}
