package com.ibm.bi.predict.algorithms.forecasting.concepts.validation;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;

/**
 * This class is used to validate nestings of time concepts.
 * The concepts are read from outer (first) to inner (last).
 */
public final class NestedConceptValidator {
	
	private NestedConceptValidator() {
		// not to be instantiated
	}
	
	/**
	 * Validate the time concepts.
	 */
	public static void validateConcepts(TimeConcept[] concepts) {
		// A null array fails here on length rather than with this exception.
		if (concepts.length == 0) {
			throw new ForecastingParametersException(
					"Zero-length concepts array passed to validation",
					ForecastingParametersExceptionKey.TIME_CONCEPT);
		}
		
		for (TimeConcept concept : concepts) {
			// The == test does not dereference, so a null element passes it and is caught just
			// below.
			if (concept == TimeConcept.UNKNOWN) {
				throw new ForecastingParametersException(
						"UNKNOWN concept was passed to validation",
						ForecastingParametersExceptionKey.TIME_CONCEPT);
			}
			
			if (concept == null) {
				throw new ForecastingParametersException(
						"Expected a TimeConcept but got null.",
						ForecastingParametersExceptionKey.TIME_CONCEPT);
			}
		}
		
		// Validate the consistency of the nested time concepts 
		if (concepts.length == 1) {
			// no nested concepts
			return;
		}
		// A single concept skips the nesting rules, so TIME on its own is accepted.
		validateNestedConcepts(concepts);
	}

	/**
	 * Method to validate whether the nested concepts are consistent with the predefined relationships
	 * Valid relationship means these properties:
	 * 		TIME cannot be the outermost concept
	 * 		TIME cannot have nested children
	 * 		Timestamp concepts other than TIME cannot be nested
	 * 		TIME can only be nested in DATE or a concept with a day unit
	 * 		Non-timestamp concepts must follow the hierarchical definition
	 * Exception is thrown if any of these are violated.
	 */
	public static void validateNestedConcepts(TimeConcept[] concepts) {
		checkOuterConcept(concepts[0]);

		// Each concept is checked only against its direct predecessor: for three concepts the
		// pairs are 0-1 and 1-2.
		for (int i = 1; i < concepts.length; i++) {
			TimeConcept concept = concepts[i];
			TimeConcept parentConcept = concepts[i-1];
			if (!concept.isTimestamp() && !parentConcept.isTimestamp()) {
				if (!isValidChildOfParent(concept, parentConcept)) {
					throw new ForecastingParametersException("The provided nested concepts are not supported "
							+ "according to the current hierarchical definition.",
							ForecastingParametersExceptionKey.TIME_CONCEPT);
				}
			} else {  // at least one of the two is a timestamp concept
				handleTimestampConcept(concept, parentConcept);
			}
		}
	}
	
	/**
	 * This method tells you if childConcept is a valid nesting of parentConcept.
	 * Returns false if childConcept has no known parent time unit.
	 */
	public static boolean isValidChildOfParent(TimeConcept childConcept,
			TimeConcept parentConcept) {
		// A concept with no parent unit can never sit under a non-timestamp concept.
		if (childConcept.getParentTimeUnit() == TimeUnit.UNKNOWN) {
			return false;
		}
		// MONTH is also accepted directly under QUARTER, besides its declared parent unit.
		return parentConcept.getUnit() == childConcept.getParentTimeUnit() 
				|| (childConcept.getUnit() == TimeUnit.MONTH && parentConcept.getUnit() == TimeUnit.QUARTER);
	}
	
	private static void checkOuterConcept(TimeConcept concept) {
		if (concept == TimeConcept.TIME) {
			throw new ForecastingParametersException(
					"Time concept cannot be in first position when time columns are nested", 
					ForecastingParametersExceptionKey.TIME_CONCEPT);
		}
	}

	/**
	 * Called when either side is a timestamp concept. A non-timestamp child under a timestamp
	 * parent other than TIME passes without further checks.
	 */
	private static void handleTimestampConcept(TimeConcept concept,
			TimeConcept parentConcept) {
		if (parentConcept == TimeConcept.TIME) {
			throw new ForecastingParametersException("Time concept cannot have nested children", 
					ForecastingParametersExceptionKey.TIME_CONCEPT);
		}
		
		// Only TIME may be nested as a timestamp concept
		if (concept.isTimestamp() && concept != TimeConcept.TIME) {
			throw new ForecastingParametersException("Timestamp concepts other than TIME cannot be nested", 
					ForecastingParametersExceptionKey.TIME_CONCEPT);
		} 
		if (concept == TimeConcept.TIME) {
			if (parentConcept.isTimestamp() && parentConcept != TimeConcept.DATE) {
				throw new ForecastingParametersException("Date has to be parent of time", 
						ForecastingParametersExceptionKey.TIME_CONCEPT);
			}
			
			// Under a non-timestamp parent, TIME needs a parent whose unit is DAY.
			if (parentConcept.isNonTimestamp() && parentConcept.getUnit() != TimeUnit.DAY) {
				throw new ForecastingParametersException("Date has to be parent of time", 
						ForecastingParametersExceptionKey.TIME_CONCEPT);
			}
		}
	}
	
}
