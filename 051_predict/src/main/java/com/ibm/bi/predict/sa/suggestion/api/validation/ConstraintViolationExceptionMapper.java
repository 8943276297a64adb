/*
 * Turns a ConstraintViolationException into an HTTP 400 response whose JSON body is a
 * ValidationError listing each violation's message under its details. SASuggestionValidator
 * records its violations with the failing key name as the template, so a request with no version
 * yields a list such as ["version"].
 */
package com.ibm.bi.predict.sa.suggestion.api.validation;

import com.ibm.bi.predict.sa.api.error.ValidationError;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Exception mapper that is triggered when {@link ConstraintViolationException} is thrown.
 *
 */
@Provider
public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

	@Override
	public Response toResponse(ConstraintViolationException exception) {
		
		// The list has one entry per violation, in the set's iteration order. The same key can
		// appear more than once when several fields fail with the same name.
		final List<String> failedValidationItems = exception
				.getConstraintViolations().stream()
				.map(err -> err.getMessage())
				.collect(Collectors.toList());
		
		final ValidationError error = new ValidationError();
		final ValidationError.ErrorDetails details = new ValidationError.ErrorDetails();
		details.setFailedValidation(failedValidationItems);
		error.setDetails(details);
		return Response.status(Response.Status.BAD_REQUEST).entity(error).type(MediaType.APPLICATION_JSON_TYPE.toString()).build();
	}

}
