package com.ibm.bi.predict.algorithms.forecasting.concepts.validation;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.util.TextDateNames;
import com.ibm.bi.predict.algorithms.forecasting.util.TimeUtils;
import com.ibm.bi.predict.data.Range;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Utility class providing methods to validate whether the values found in a non-timestamp
 * column are consistent with the detected cyclical or indexing time concept.
 */
public final class NonTimestampConceptValidator {
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(NonTimestampConceptValidator.class);
	/**
	 * Tolerance for treating a parsed double as whole: "3.0" and "3.00000000001" count as 3, "3.5"
	 * does not.
	 */
	private static final double DELTA = 0.0000000001; // delta to determine whether double is int
	/**
	 * The default-locale sets are built once at class load; the user locale's sets are built on
	 * each call.
	 */
	private static final Locale DEFAULT_LOCALE = TextDateNames.getDefaultLocale();
	// these 4 are matched against lowercased field values, together with the names in the user locale
	private static final Set<String> MONTHS = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.MONTH, DEFAULT_LOCALE, TextDateNames.TextForm.LONG));
	private static final Set<String> SHORT_MONTHS = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.MONTH, DEFAULT_LOCALE, TextDateNames.TextForm.SHORT));
	private static final Set<String> WEEKDAYS = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.DAY_OF_WEEK, DEFAULT_LOCALE, TextDateNames.TextForm.LONG));
	private static final Set<String> SHORT_WEEKDAYS = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.DAY_OF_WEEK, DEFAULT_LOCALE, TextDateNames.TextForm.SHORT));
	
	private NonTimestampConceptValidator() { 
		//not to be instantiated
	}
	
	/**
	 * Creates a Set and initializes with provided list.
	 * @param list the names to put in the set
	 * @return Set with the entries of list.
	 */
	private static Set<String> getNamesSet(List<String> list) {
		return new HashSet<>(list);
	}
	
	/**
	 * Returns true if provided string is integral.
	 * @param value a String.
	 * @return true if value is integral. 
	 */
	private static boolean isInteger(String value) {
		// parseDouble only runs after tryParseDouble accepts the text. The int cast truncates
		// toward zero and saturates, so "1e10" becomes Integer.MAX_VALUE, leaves a large
		// difference and is rejected. "-2.5" leaves 0.5 and is rejected too.
		if (NumericUtils.tryParseDouble(value)) {
			double doubleVal = Double.parseDouble(value);
			if (Math.abs(doubleVal - (int) doubleVal) <= DELTA) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Validates whether provided fieldValues are integers within the provided range.
	 * 
	 * @param result the validation result to update
	 * @param fieldValues a Set of Strings from a DataColumn that represent an indexing column (e.g. days of month)
	 * @param range the range the values should lie in
	 * @return result, marked invalid and holding the invalid values if any value is out of range or not integral
	 */
	private static ConceptValidationResult validateIntFields(ConceptValidationResult result, Set<String> fieldValues, Range range) {
		return validateIntFields(result, fieldValues, range, range);
	}
	
	/**
	 * Validates whether the provided fieldValues are integers within the union of the provided ranges.
	 * 
	 * @param result the validation result to update
	 * @param fieldValues a Set of Strings from a DataColumn that represent an indexing column (e.g. days of month)
	 * @param range0 the first of two ranges the values should lie in
	 * @param range1 the second of two ranges the values should lie in
	 * @return result, marked invalid and holding the invalid values if any value is out of range or not integral
	 */
	private static ConceptValidationResult validateIntFields(ConceptValidationResult result, Set<String> fieldValues, 
			Range range0, Range range1) {
		// The two ranges are checked as one span with an exclusive max, so a span of [0, 8)
		// accepts 0 to 7 inclusive.
		Range fullRange = Range.union(range0, range1);
		int lowerBound = (int) fullRange.minInclusive();
		int upperBound = (int) fullRange.maxExclusive() - 1;
		// With two separate ranges, throws before any value is checked; with a [0, 8) span, a
		// column holding both "0" and "7" fails here.
		if (range0 != range1) {
			checkForInconsistentValues(fieldValues, lowerBound, upperBound);
		}
		// Adds to the result's own set, so values already marked invalid, such as unparsable
		// quarters, stay in it.
		Set<String> invalidValues = result.getInvalidValues();
		for (String fieldValue : fieldValues) {
			if (isInteger(fieldValue)) {
				// Truncation is sound here since isInteger already accepted the value;
				// "12.00000000001" counts as 12.
				final int value = (int) Double.parseDouble(fieldValue);
				if (value < lowerBound || value > upperBound)
				{
					result.setIsValid(false);
					invalidValues.add(fieldValue); // still get all values even on fail so simply add as we go
				}
			} else {
				result.setIsValid(false);
				invalidValues.add(fieldValue);
			}
		}
		result.setInvalidValues(invalidValues);
		return result;
	}
	
	/**
	 * Throws if the field values contain both the lower and the upper bound of the combined range,
	 * as then it cannot be decided which of the ranges the values follow.
	 */
	private static void checkForInconsistentValues(Set<String> fieldValues, int lowerBound, int upperBound) {
		if ((fieldValues.contains(Integer.toString(lowerBound)) 
				&& fieldValues.contains(Integer.toString(upperBound)))
			|| (fieldValues.contains(Double.toString(lowerBound)) 
				&& fieldValues.contains(Double.toString(upperBound)))) {
			throw new ForecastingParametersException("The combined field values encompass a logically "
					+ "inconsistent range for the concept.",
					ForecastingParametersExceptionKey.TOO_MANY_CYCLICAL_PERIODS);
		}
	}
	
	/**
	 * Validates whether provided fieldValues are valid when these are Strings representing elements of 
	 * longValues or shortValues when compared in all lowercase.
	 * fieldValues are valid if but only if they are all contained in either longValues or shortValues.
	 * 
	 * @param result object to hold results of validations
	 * @param fieldValues a Set of Strings from a DataColumn that represent an indexing column (e.g. months)
	 * @param longValues Set of Strings of long text days or months in the default locale
	 * @param shortValues Set of Strings of short text days or months in the default locale
	 * @param longValuesLocale Set of Strings of long text days or months in locale
	 * @param shortValuesLocale Set of Strings of short text days or months in same language as longLocaleValues
	 * @return result object populated according to validation given these specific criteria
	 */
	private static ConceptValidationResult validateStringFields(ConceptValidationResult result, Set<String> fieldValues,
			Set<String> longValues, Set<String> shortValues, Set<String> longValuesLocale, Set<String> shortValuesLocale) {
		Set<String> longInvalidValues = new HashSet<>();
		Set<String> shortInvalidValues = new HashSet<>();
		Set<String> longSet = new HashSet<>();
		Set<String> shortSet = new HashSet<>();
		
		// Every value is tested against long and short names independently. toLowerCase() with no
		// argument uses the JVM default locale.
		fieldValues.stream().forEach(val -> { 
			String lowerCaseVal = val.toLowerCase();
			if (longValues.contains(lowerCaseVal) || longValuesLocale.contains(lowerCaseVal)) {
				longSet.add(val);
			} else {
				longInvalidValues.add(val);
			}
			if (shortValues.contains(lowerCaseVal) || shortValuesLocale.contains(lowerCaseVal)) {
				shortSet.add(val);
			} else {
				shortInvalidValues.add(val);
			}
		});
		
		// we cannot determine which of long or short if they are both full matches so give preference in order of long, short
		if (longSet.size() == fieldValues.size()) {
			result.setIsValid(true);
			result.setLong(true);
		} else if (shortSet.size() == fieldValues.size()) {
			result.setIsValid(true);
			result.setLong(false);
		} else {
			// in this case neither long nor short is a full match
			// so we deduce which is to blame by whichever has more matches, if equal we pick short
			if (shortSet.size() >= longSet.size()) {
				result.setIsValid(false);
				result.setLong(false);
				// The invalid values are replaced, not merged, by those of the form judged closer.
				result.setInvalidValues(shortInvalidValues);
			} else {
				result.setIsValid(false);
				result.setLong(true);
				result.setInvalidValues(longInvalidValues);
			}
		}
		return result;
	}

	/**
	 * Validates the given non-timestamp concept against the given fieldValues.
	 * @param result the validation result to update
	 * @param concept as type of TimeConcept
	 * @param indexInTimeDimension what number is this index in childTimeConcepts
	 * @param fieldValues as a Set of Strings representing unique entries in this column
	 * @param locale as type of Locale as specified by user.
	 * @return the integer based or the string based validation result, whichever fits better
	 */
	static ConceptValidationResult validateNonTimestamp(ConceptValidationResult result,
			TimeConcept concept, int indexInTimeDimension, Set<String> fieldValues, Locale locale) {

		// only interested in non-timestamp
		if (concept.isTimestamp()) {
			throw new IllegalArgumentException("validateNonTimestamp called with a timestamp concept");
		}
		
		// season and period are not validated here
		if (concept == TimeConcept.SEASON || concept == TimeConcept.PERIOD) {
			// Returned as built by the caller, with no value check.
			return result; 
		}
		
		boolean isCyclical = ConceptUtils.isCyclical(indexInTimeDimension);
		if (isCyclical) {
			if (concept == TimeConcept.QUARTER) {
				Set<String> invalidSet = new HashSet<>();  
				Set<String> validSet = new HashSet<>();
				// Each label is reduced to its quarter number without year, so labels for the same
				// quarter in different years collapse into one entry.
				fieldValues.stream().forEach(val -> {
					try {
						String value = String.valueOf((Object) TimeUtils.parseQuarter(val)._2); // Quarter w/ no year
						validSet.add(value);
					} catch (ForecastingParametersException e) {
						LOGGER.debug("error while parsing quarter", e);
						invalidSet.add(val);
					}
				});
				// From here on, only the parsed quarter numbers are checked, not the original
				// labels.
				fieldValues = validSet;
				if (!invalidSet.isEmpty()) {
					result.setIsValid(false);
					result.setInvalidValues(invalidSet);
				}
			}
			// The return value is not needed; the result is updated in place.
			validateIntFields(result, fieldValues,
					concept.getCycleRange0(), concept.getCycleRange1());
		} else 
			{ // Indexing Column - check that all values lie in the index range
				validateIntFields(result, fieldValues, concept.getIndexRange());
			}
		
		// If validation failed and time unit has a string representation then check it
		// and use the string validation result if it is valid or fits better
		if (!result.isValid() && concept.hasStringRepr()) {
			ConceptValidationResult stringValidationResult = new ConceptValidationResult(concept);
			if (concept == TimeConcept.MONTH) {
				final Set<String> monthLocale = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.MONTH, locale, TextDateNames.TextForm.LONG));
				final Set<String> shortMonthLocale = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.MONTH, locale, TextDateNames.TextForm.SHORT));
				validateStringFields(stringValidationResult, fieldValues, MONTHS, SHORT_MONTHS, monthLocale, shortMonthLocale);
			} else if (concept == TimeConcept.DAY_OF_WEEK) {
				final Set<String> weekdayLocale = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.DAY_OF_WEEK, locale, TextDateNames.TextForm.LONG));
				final Set<String> shortWeekdayLocale = getNamesSet(TextDateNames.getConceptLabels(TimeConcept.DAY_OF_WEEK, locale, TextDateNames.TextForm.SHORT));
				validateStringFields(stringValidationResult, fieldValues, WEEKDAYS, SHORT_WEEKDAYS, weekdayLocale, shortWeekdayLocale);
			}
			// if we've found a string match or isString has deemed that the string object produced more matches
			// return the string validation result
			if (stringValidationResult.isValid() || isString(result, stringValidationResult)) {
				return stringValidationResult;
			}
		}
		return result;
	}
	
	/**
	 * Decides whether to use the string validation result: it is chosen if its invalid values occur
	 * less often in the column than the invalid values of the integer based result.
	 * @param intResult validation result from using int or double interpretation 
	 * @param stringResult validation result from using string interpretation
	 * @return true if string validation result should be accepted, false if int/double validation result should be chosen
	 */
	private static boolean isString(ConceptValidationResult intResult, ConceptValidationResult stringResult) {
		// The fresh string result has an empty frequency map, so both sides are counted against
		// the integer result's map. For example, integer-invalid "Jan" seen 40 times against
		// string-invalid "13" seen 2 times gives 2 < 40, so the string result wins. A tie keeps
		// the integer result.
		Map<String, Integer> frequencyMap = intResult.getValueFrequencyMap();
		
		int invalidValuesForInteger = findFrequency(intResult, frequencyMap);
		int invalidValuesForString = findFrequency(stringResult, frequencyMap);
		
		if (invalidValuesForString < invalidValuesForInteger) {
			return true;
		}

		return false;
	}
	
	private static int findFrequency(ConceptValidationResult validationResult, Map<String, Integer> frequencyMap) {
		// A value missing from the map counts as 0 occurrences.
		return validationResult.getInvalidValues().stream()
				.mapToInt(p -> frequencyMap.getOrDefault(p, 0)).sum();
	}

}
