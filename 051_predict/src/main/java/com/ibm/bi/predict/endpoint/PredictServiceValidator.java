/*
 * Adapts a JsonValidator, which expects a bean-validation ConstraintValidatorContext, to plain
 * JSON requests. validate hands the validator a minimal context that records every message
 * template passed to buildConstraintViolationWithTemplate. When the validator reports the request
 * invalid, those templates are returned, in call order, as a JSON list under
 * details.failedValidation. With a null validator everything passes, and exceptions from the
 * validator become a BadParametersException.
 */
package com.ibm.bi.predict.endpoint;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.validation.JsonValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.validation.ClockProvider;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintValidatorContext.ConstraintViolationBuilder;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class PredictServiceValidator {
	private final JsonValidator validator;

	public PredictServiceValidator(final JsonValidator validator) {
		this.validator = validator;
	}

	/**
	 * Validate the given request, returning an empty value or a response body, depending on whether the request is valid
	 *
	 * @param request
	 *          the request to validate
	 * @return an optional JSON reply if specific validation failures are present, others should be caught elsewhere and
	 *         return 400 errors
	 */
	public Optional<JSONObject> validate(final JSONObject request) {
		if (validator == null) {
			return Optional.empty();
		}
		try {
			final ConstraintImplementation constraints = new ConstraintImplementation();
			// A fresh context per call keeps violations from different requests apart.
			Boolean isValid = validator.isValid(request, constraints);
			if (isValid.booleanValue()) {
				return Optional.empty();
			}
			final JSONObject result = new JSONObject();
			final JSONObject details = new JSONObject();
			// Templates are stored as given, without interpolation, so violations "a" and "b"
			// yield {"details": {"failedValidation": ["a", "b"]}}. If isValid is false but nothing
			// was recorded, the list is empty.
			details.put("failedValidation", new JSONArray(constraints.violations));
			result.put("details", details);
			return Optional.<JSONObject>of(result);
		} catch (Exception e) {
			throw new BadParametersException("Validation error: " + e.getMessage(), e);
		}
	}

	/**
	 * Only addConstraintViolation does anything: it returns the owning context, so the usual chain
	 * buildConstraintViolationWithTemplate(...).addConstraintViolation() works. The node-building
	 * methods return null.
	 */
	static class BuilderImplementation implements ConstraintViolationBuilder {
		private final ConstraintImplementation constraintContext;

		public BuilderImplementation(final ConstraintImplementation constraintContext) {
			this.constraintContext = constraintContext;
		}

		@Override
		public ConstraintViolationBuilder.LeafNodeBuilderCustomizableContext addBeanNode() {
			return null;
		}

		@Override
		public ConstraintValidatorContext addConstraintViolation() {
			return constraintContext;
		}

		@Override
		public ConstraintViolationBuilder.NodeBuilderDefinedContext addNode(final String arg0) {
			return null;
		}

		@Override
		public ConstraintViolationBuilder.NodeBuilderDefinedContext addParameterNode(final int arg0) {
			return null;
		}

		@Override
		public ConstraintViolationBuilder.NodeBuilderCustomizableContext addPropertyNode(final String arg0) {
			return null;
		}

		@Override
		public ConstraintViolationBuilder.ContainerElementNodeBuilderCustomizableContext addContainerElementNode(final String arg0, final Class<?> arg1, final Integer arg2) {
			return null;
		}
	}

	static class ConstraintImplementation implements ConstraintValidatorContext {
		/**
		 * Each context owns one builder, bound to that context, and returns it for every template.
		 */
		private final ConstraintViolationBuilder builder = new BuilderImplementation(this);
		final List<String> violations = new ArrayList<>();

		public ConstraintImplementation() {

		}

		@Override
		public ConstraintViolationBuilder buildConstraintViolationWithTemplate(final String parameter) {
			// Recording happens here rather than in addConstraintViolation, so a template counts
			// even if the chain is never completed.
			this.violations.add(parameter);
			return builder;
		}

		@Override
		public void disableDefaultConstraintViolation() {
		}

		@Override
		public String getDefaultConstraintMessageTemplate() {
			return "%s";
		}

		@Override
		public ClockProvider getClockProvider() {
			return null;
		}

		@Override
		public <T> T unwrap(final Class<T> type) {
			return null;
		}
	}
}
