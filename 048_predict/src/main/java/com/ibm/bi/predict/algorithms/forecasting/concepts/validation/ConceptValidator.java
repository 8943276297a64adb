package com.ibm.bi.predict.algorithms.forecasting.concepts.validation;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimestampConceptMatch;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.util.TimeUtils;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Logic to validate time concepts against their field values.
 */
public final class ConceptValidator {
	
	private ConceptValidator() {
		// not to be instantiated
	}
	
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(ConceptValidator.class);
	
	/**
	 * The order of checks matters. PERIOD returns unchecked, timestamp concepts take their verdict
	 * from the match, and cyclical and text indexing concepts get value checks. Other indexing
	 * concepts get only the empty-value check, and anything else throws. Every returned result has
	 * an empty frequency map.
	 */
	public static ConceptValidationResult validateValues(
			TimeConcept concept, int indexInTimeDimension, DataColumn column,
			Optional<TimestampConceptMatch> match, Locale locale) {

		// Get information from data column and store in ConceptValidationResult
		ConceptValidationResult validationResult = TimeUtils.getFieldValuesInformation(
				column, concept, indexInTimeDimension);
		
		// A view of the map's keys, taken before cleanup swaps the map out.
		Set<String> fieldValues = validationResult.getValueFrequencyMap().keySet();

		// period values are not validated here
		if (concept == TimeConcept.PERIOD) {
			return cleanupFrequencyMap(validationResult);
		}

		if (concept.isTimestamp()) {
			// Depending on whether there were matches during the search for timestamp values in
			// the column, simply enrich result with list of unmatched values or return the default
			if (match.isPresent()) {
				if (!match.get().unmatchedValues.isEmpty()) {
					validationResult.setIsValid(false);
					validationResult.setInvalidValues(match.get().unmatchedValues);
				}
				return cleanupFrequencyMap(validationResult);
			} else {
				// A timestamp concept without match information is a caller error, not an invalid
				// column.
				throw new IllegalArgumentException("Timestamp concept should have had match information");
			}
		} 

		if (canNonTimeStampConceptBeValidated(concept, indexInTimeDimension)) {
			validationResult = NonTimestampConceptValidator.validateNonTimestamp(
					validationResult, concept, indexInTimeDimension, fieldValues, locale);
			// Only a failed, non-numeric text indexing column falls back to categorical; a numeric
			// column that fails stays invalid.
			if (treatAsCategorical(validationResult, concept, indexInTimeDimension)) {
				// If invalid, the column is treated as categorical as long as it has no empty values
				validationResult = validateIndexing(validationResult, fieldValues);
				if (validationResult.isValid()) {
					validationResult.setTreatAsCategorical(true);
				}
			}
		} else if (ConceptUtils.isIndexing(indexInTimeDimension)) {
			// Everything else - at present simply no empty values
			validationResult = validateIndexing(validationResult, fieldValues);
		} else {
			throw new ForecastingParametersException(
					"Unexpected concept type", ForecastingParametersExceptionKey.TIME_CONCEPT);
		}
		return cleanupFrequencyMap(validationResult);
	}
	
	/**
	 * Clean up/get rid of valueFrequencyMap from result as we won't need it outside the validator.
	 */
	private static ConceptValidationResult cleanupFrequencyMap(ConceptValidationResult result) {
		// The empty map is immutable, so code that adds to the returned result's map would throw.
		result.setValueFrequencyMap(Collections.emptyMap());
		return result;
	}
	
	/**
	 * Indexing/cyclical and 'other textual' can be treated as categorical columns as long as everything else checks out.
	 * @param indexInTimeDimension should mean the index of the time field (ie 1 if called for second time concept)
	 */
	private static boolean treatAsCategorical(ConceptValidationResult result, TimeConcept concept, int indexInTimeDimension) {
		return !result.isValid() && (ConceptUtils.isTextIndexingConcept(concept, indexInTimeDimension)
			&& !result.isNumeric());
	}
	
	/**
	 * Validates indexing columns in which no empty values in the time concept column are
	 * expected.
	 * 
	 * @param result
	 *            the validation result
	 * @param fieldValues
	 *            the field values found in the concept column
	 */
	private static ConceptValidationResult validateIndexing(ConceptValidationResult result, Set<String> fieldValues) {
		// fails if empty values are present, which then become the invalid values
		result.setIsValid(true);
		// Resetting to valid first drops any earlier failure. The invalid set is always replaced,
		// and it is empty when no empty values are found.
		Set<String> invalidSet = new HashSet<>();
		checkForEmptyValues(fieldValues, invalidSet);
		if (!invalidSet.isEmpty()) {
			result.setIsValid(false);
		}
		result.setInvalidValues(invalidSet);
		return result;
	}
	
	// TODO add other possible values (eg "null" etc)
	private static void checkForEmptyValues(Set<String> fieldValues, Set<String> invalidSet) {
		if (fieldValues.contains("")) {
			invalidSet.add("");
		}
		// This marker counts as an empty value, the same as the empty string.
		if (fieldValues.contains("PREDICTNOVALUECAT_4847aaa3-2eac-4489-b1d8-1ebc8146f1aa_PREDICTNOVALUECAT")) {
			invalidSet.add("PREDICTNOVALUECAT_4847aaa3-2eac-4489-b1d8-1ebc8146f1aa_PREDICTNOVALUECAT");
		}
	}

	private static boolean canNonTimeStampConceptBeValidated(
			TimeConcept concept, int indexInTimeDimension) {
		return ConceptUtils.isCyclical(indexInTimeDimension) 
				|| ConceptUtils.isTextIndexingConcept(concept, indexInTimeDimension);
	}
}
