package com.ibm.bi.predict.algorithms.forecasting.concepts.validation;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimestampConceptMatch;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for validating a user-specified timestamp concept against the data values for that field, and returning
 * a matching timestamp format, if the values match the concept. Throws an exception if the values do not match
 * the concept.
 */
public class TimestampConceptValidator {

	/**
	 * Private constructor -- this is a utility class and cannot be instantiated.
	 */
	private TimestampConceptValidator() {}

	/**
	 * Given a TimeConcept and set of field values, determine whether the concept matches the values,
	 * using the values to find a matching format.
	 * @param concept The TimeConcept for a given field
	 * @param fieldValues A set of non-null, non-blank field values mapped to that field
	 * @return A TimestampConceptMatch object if there is a match, else an exception will have already been thrown
	 */
	public static TimestampConceptMatch match(TimeConcept concept, Set<String> fieldValues) {
		// A null concept fails here with a NullPointerException before the map lookup.
		if (! concept.isTimestamp()) {
			throw new IllegalArgumentException("Non-timestamp concept " + concept + " passed to TimestampConceptValidator");
		}
		// Every concept that passes isTimestamp needs an entry in TIMESTAMP_PATTERNS. Without one,
		// candidates is null and the next use of it throws.
		List<TimestampConceptMatch> candidates = TIMESTAMP_PATTERNS.get(concept);
		if (fieldValues.isEmpty()) {
			// With no values to test, the concept's first listed format wins, before any
			// reordering. For DATE that is "yyyy-MM-dd". No values are reported as unmatched.
			return TimestampConceptMatch.makeResult(candidates.get(0), Collections.<String>emptySet());
		} else {
			candidates = reorderCandidates(candidates, fieldValues);
			int numValues = fieldValues.size();
			TimestampConceptMatch bestMatch = null;
			Set<String> bestSet = null;
			// This starts one above the value count, so any candidate that parses at least one
			// value beats it. As the first limit it can never be reached, so the first candidate
			// is checked against every value.
			int bestSize = numValues + 1;
			for (TimestampConceptMatch candidate : candidates) {
				Set<String> unmatched = getUnmatchedValues(candidate.formatter, fieldValues, bestSize);
				int nbad = unmatched.size();
				// This means no value parsed, so the candidate is never chosen, even when no other
				// candidate does better.
				if (nbad >= numValues) {
					continue;
				} else if (nbad < bestSize) {
					bestMatch = candidate;
					bestSet = unmatched;
					bestSize = nbad;
					// No candidate can reject fewer than zero values, so later candidates are not
					// tried.
					if (nbad == 0) {
						break;
					}
				}
			}
			if (bestMatch != null) {
				// The result carries the values this format rejected, which is empty on a full
				// match.
				return TimestampConceptMatch.makeResult(bestMatch, bestSet);
			}
			// Reached only when every candidate rejected every value.
			throw new ForecastingParametersException("Could not find concept for " + concept.name() + " matching data values",
					ForecastingParametersExceptionKey.DATA_VALUE);
		}
	}

	/**
	 * Given a list of candidate timestamp formats and a set of field values, reorder the list to
	 * sort formats that successfully parse the first value to the front of the list. This helps to
	 * lower the number of formats that will be tried.
	 * @param candidates The list of candidate matches
	 * @param fieldValues The set of field values
	 * @return The reordered list
	 */
	private static List<TimestampConceptMatch> reorderCandidates(List<TimestampConceptMatch> candidates,
			Set<String> fieldValues) {
		// Only one value is probed: whichever the set's iterator yields first. With an unordered
		// set, which value that is, and so the tie-breaking order, can change between sets.
		String value = fieldValues.iterator().next();
		List<TimestampConceptMatch> matched = new ArrayList<TimestampConceptMatch>();
		List<TimestampConceptMatch> unmatched = new ArrayList<TimestampConceptMatch>();
		for (TimestampConceptMatch c : candidates) {
			try {
				c.formatter.parse(value);
				matched.add(c);
			} catch (Exception e) {
				unmatched.add(c);
			}
		}
		// The split is stable. Formats that parse the probed value come first, and both groups
		// keep their listed order.
		matched.addAll(unmatched);
		return matched;
	}

	/**
	 * Given a formatter and a set of field values, determine which values (if any) do
	 * not match the formatter. Note that we have a limit on how large the returned set
	 * can be; the purpose is not to find the full set of mismatches, only a set whose
	 * size is smaller than the size of the set we already have.
	 * @param formatter The formatter to use in the match
	 * @param fieldValues The set of field values
	 * @param limit The maximum size of the returned set; if this size is reached, return
	 * set with the size of limit
	 * @return The set of bad values, if any, found by the formatter
	 */
	private static Set<String> getUnmatchedValues(DateTimeFormatter formatter, Set<String> fieldValues, int limit) {
		Set<String> unmatched = new HashSet<String>();
		for (String v : fieldValues) {
			try {
				formatter.parse(v);
			} catch (DateTimeParseException e) {
				unmatched.add(v);
				// When the scan stops early, the set's size equals limit. match rejects that size,
				// since it needs strictly fewer than the best so far. For example, with a best of
				// 3 mismatches, a candidate stops at its third mismatch and is skipped.
				if (unmatched.size() >= limit) {
					//We already have a better match, so stop looking
					break;
				}
			}
		}
		return unmatched;
	}

	private static final TimestampConceptMatch FIXED_DATE_PATTERN = new TimestampConceptMatch("yyyy-MM-dd", TimeConcept.DATE);
	/**
	 * The fixed-width form needs two-digit month and day. "2021-3-7" parses only with this looser
	 * "y-M-d" form, which accepts one or two digits.
	 */
	private static final TimestampConceptMatch DATE_PATTERN = new TimestampConceptMatch("y-M-d", TimeConcept.DATE);

	private static final TimestampConceptMatch FIXED_DATE_SLASH_PATTERN = new TimestampConceptMatch("MM/dd/yyyy", TimeConcept.DATE);
	private static final TimestampConceptMatch DATE_SLASH_PATTERN = new TimestampConceptMatch("M/d/y", TimeConcept.DATE);
	
	private static final TimestampConceptMatch FIXED_DATE_PATTERN_REVERSED = new TimestampConceptMatch("MM-dd-yyyy", TimeConcept.DATE);

	private static final TimestampConceptMatch FIXED_DATETIME_PATTERN_REVERSED = new TimestampConceptMatch("MM-dd-yyyy HH:mm:ss", TimeConcept.DATETIME);
	
	private static final TimestampConceptMatch FIXED_DATETIME_SLASH_PATTERN_REVERSED = new TimestampConceptMatch("yyyy/MM/dd HH:mm:ss", TimeConcept.DATETIME);
	
	private static final TimestampConceptMatch FIXED_DATE_SLASH_PATTERN_REVERSED = new TimestampConceptMatch("yyyy/MM/dd", TimeConcept.DATE);
	
	private static final TimestampConceptMatch FIXED_DATETIME_PATTERN = new TimestampConceptMatch("yyyy-MM-dd HH:mm:ss", TimeConcept.DATETIME);
	private static final TimestampConceptMatch DATETIME_PATTERN = new TimestampConceptMatch("y-M-d HH:mm:ss", TimeConcept.DATETIME);

	private static final TimestampConceptMatch FIXED_DATETIME_PATTERN_T = new TimestampConceptMatch("yyyy-MM-dd'T'HH:mm:ss", TimeConcept.DATETIME);
	private static final TimestampConceptMatch DATETIME_PATTERN_T = new TimestampConceptMatch("y-M-d'T'H:m:s", TimeConcept.DATETIME);

	private static final TimestampConceptMatch FIXED_DATETIME_SLASH_PATTERN = new TimestampConceptMatch("MM/dd/yyyy HH:mm:ss", TimeConcept.DATETIME);
	private static final TimestampConceptMatch DATETIME_SLASH_PATTERN = new TimestampConceptMatch("M/d/y HH:mm:ss", TimeConcept.DATETIME);
	
	/**
	 * XXX reads an offset such as "+05:30", or "Z" for zero offset, after the seconds.
	 */
	private static final TimestampConceptMatch FIXED_DATETIME_PATTERN_T_TZ = new TimestampConceptMatch("yyyy-MM-dd'T'HH:mm:ssXXX", TimeConcept.DATETIME);
	private static final TimestampConceptMatch DATETIME_PATTERN_T_TZ = new TimestampConceptMatch("y-M-d'T'H:m:sXXX", TimeConcept.DATETIME);
	
	private static final TimestampConceptMatch FIXED_DATETIME_PATTERN_T_MS = new TimestampConceptMatch("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeConcept.DATETIME);
	private static final TimestampConceptMatch DATETIME_PATTERN_T_MS = new TimestampConceptMatch("y-M-d'T'H:m:s.S", TimeConcept.DATETIME);
	
	private static final TimestampConceptMatch FIXED_DATETIME_PATTERN_T_MS_TZ = new TimestampConceptMatch("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", TimeConcept.DATETIME);
	private static final TimestampConceptMatch DATETIME_PATTERN_T_MS_TZ = new TimestampConceptMatch("y-M-d'T'H:m:s.SXXX", TimeConcept.DATETIME);

	private static final TimestampConceptMatch TIME_PATTERN = new TimestampConceptMatch("HH:mm:ss", TimeConcept.TIME);
	private static final TimestampConceptMatch TIME_PATTERN_MS = new TimestampConceptMatch("HH:mm:ss.SSS", TimeConcept.TIME);

	private static final TimestampConceptMatch FIXED_YEAR_MONTH_PATTERN = new TimestampConceptMatch("yyyy-MM", TimeConcept.YEAR_MONTH);
	private static final TimestampConceptMatch FIXED_YEAR_MONTH_PATTERN_REVERSED = new TimestampConceptMatch("MM-yyyy", TimeConcept.YEAR_MONTH);

	private static final TimestampConceptMatch YEAR_MONTH_PATTERN = new TimestampConceptMatch("y-M", TimeConcept.YEAR_MONTH);

	private static final TimestampConceptMatch FIXED_YEAR_MONTH_SLASH_PATTERN = new TimestampConceptMatch("MM/yyyy", TimeConcept.YEAR_MONTH);
	private static final TimestampConceptMatch YEAR_MONTH_SLASH_PATTERN = new TimestampConceptMatch("M/y", TimeConcept.YEAR_MONTH);

	/**
	 * The quoted Q is a literal letter and the bare Q is the quarter number, so this reads values
	 * like "2021-Q3". The space and reversed forms read "2021 Q3", "Q3-2021" and "Q3 2021".
	 */
	private static final TimestampConceptMatch YEAR_QUARTER_PATTERN = new TimestampConceptMatch("y-'Q'Q", TimeConcept.YEAR_QUARTER);
	private static final TimestampConceptMatch YEAR_QUARTER_SPACE_PATTERN = new TimestampConceptMatch("y 'Q'Q", TimeConcept.YEAR_QUARTER);
	private static final TimestampConceptMatch QUARTER_YEAR_SPACE_PATTERN = new TimestampConceptMatch("'Q'Q y", TimeConcept.YEAR_QUARTER);
	private static final TimestampConceptMatch QUARTER_YEAR_PATTERN = new TimestampConceptMatch("'Q'Q-y", TimeConcept.YEAR_QUARTER);

	/**
	 * These take a lowercase literal, as in "2021-q3".
	 */
	private static final TimestampConceptMatch LOWER_YEAR_QUARTER_PATTERN = new TimestampConceptMatch("y-'q'Q", TimeConcept.YEAR_QUARTER);
	private static final TimestampConceptMatch LOWER_YEAR_QUARTER_SPACE_PATTERN = new TimestampConceptMatch("y 'q'Q", TimeConcept.YEAR_QUARTER);
	private static final TimestampConceptMatch LOWER_QUARTER_YEAR_SPACE_PATTERN = new TimestampConceptMatch("'q'Q y", TimeConcept.YEAR_QUARTER);
	private static final TimestampConceptMatch LOWER_QUARTER_YEAR_PATTERN = new TimestampConceptMatch("'q'Q-y", TimeConcept.YEAR_QUARTER);

	private static final EnumMap<TimeConcept, List<TimestampConceptMatch>> TIMESTAMP_PATTERNS = new EnumMap<TimeConcept, List<TimestampConceptMatch>>(TimeConcept.class);
	static {
		//Note: the ordering of candidates for each time concept is deliberate: we try
		//all forms of date (hyphen/slash) before trying dateTime, and we try all forms of
		//date+time (hyphen/slash) before trying simple date (so, fairly stupidly, we may be
		//trying a bunch of date/time combinations before trying one of the simple dates).
		//The simple date in combination with time is less restrictive than the others,
		//so trying it first might produce an incorrect match (if MM/dd/yyyy was correct,
		//but we found a match with M/d/y+HH:mm:ss instead, we might infer a time for
		//each date that does not actually exist in the data). On the flip side, we prefer
		//the more restrictive matches to assist in finding a date format to go with a valid
		//forecasting DATE time concept, even if there is no actual time information in the data.
		TIMESTAMP_PATTERNS.put(TimeConcept.UNKNOWN, Arrays.asList(
				FIXED_DATE_PATTERN, FIXED_DATE_SLASH_PATTERN, FIXED_DATE_SLASH_PATTERN_REVERSED, FIXED_DATE_PATTERN_REVERSED,
				FIXED_DATETIME_PATTERN, FIXED_DATETIME_PATTERN_T, FIXED_DATETIME_PATTERN_T_TZ, FIXED_DATETIME_PATTERN_T_MS,
				FIXED_DATETIME_PATTERN_T_MS_TZ, FIXED_DATETIME_SLASH_PATTERN, FIXED_DATETIME_SLASH_PATTERN_REVERSED, FIXED_DATETIME_PATTERN_REVERSED, DATE_PATTERN, DATE_SLASH_PATTERN,
				DATETIME_PATTERN, DATETIME_PATTERN_T, DATETIME_PATTERN_T_TZ, DATETIME_PATTERN_T_MS, DATETIME_PATTERN_T_MS_TZ, DATETIME_SLASH_PATTERN,
				TIME_PATTERN, TIME_PATTERN_MS));
		// The DATE list is the same as UNKNOWN. It includes date-time and time-only formats, so a
		// DATE field can still be matched when its values carry a time.
		TIMESTAMP_PATTERNS.put(TimeConcept.DATE, Arrays.asList(
				FIXED_DATE_PATTERN, FIXED_DATE_SLASH_PATTERN, FIXED_DATE_SLASH_PATTERN_REVERSED, FIXED_DATE_PATTERN_REVERSED,
				FIXED_DATETIME_PATTERN, FIXED_DATETIME_PATTERN_T, FIXED_DATETIME_PATTERN_T_TZ, FIXED_DATETIME_PATTERN_T_MS,
				FIXED_DATETIME_PATTERN_T_MS_TZ, FIXED_DATETIME_SLASH_PATTERN, FIXED_DATETIME_SLASH_PATTERN_REVERSED, FIXED_DATETIME_PATTERN_REVERSED, DATE_PATTERN, DATE_SLASH_PATTERN,
				DATETIME_PATTERN, DATETIME_PATTERN_T, DATETIME_PATTERN_T_TZ, DATETIME_PATTERN_T_MS, DATETIME_PATTERN_T_MS_TZ, DATETIME_SLASH_PATTERN,
				TIME_PATTERN, TIME_PATTERN_MS));
		// Date-only formats come last, so they are tried only after every date-time format has
		// been tried.
		TIMESTAMP_PATTERNS.put(TimeConcept.DATETIME, Arrays.asList(
				FIXED_DATETIME_PATTERN, FIXED_DATETIME_PATTERN_T, FIXED_DATETIME_PATTERN_T_TZ, FIXED_DATETIME_PATTERN_T_MS, FIXED_DATETIME_PATTERN_T_MS_TZ,
				FIXED_DATETIME_SLASH_PATTERN, FIXED_DATETIME_SLASH_PATTERN_REVERSED, FIXED_DATETIME_PATTERN_REVERSED,
				DATETIME_PATTERN, DATETIME_PATTERN_T, DATETIME_PATTERN_T_TZ, DATETIME_PATTERN_T_MS, DATETIME_PATTERN_T_MS_TZ, DATETIME_SLASH_PATTERN,
				FIXED_DATE_PATTERN, FIXED_DATE_SLASH_PATTERN, FIXED_DATE_PATTERN_REVERSED, FIXED_DATE_SLASH_PATTERN_REVERSED, DATE_PATTERN, DATE_SLASH_PATTERN));
		// TIME accepts only these two fixed formats, with two-digit hours, minutes and seconds.
		TIMESTAMP_PATTERNS.put(TimeConcept.TIME, Arrays.asList(TIME_PATTERN, TIME_PATTERN_MS));
		TIMESTAMP_PATTERNS.put(TimeConcept.YEAR_MONTH, Arrays.asList(
				FIXED_YEAR_MONTH_PATTERN, FIXED_YEAR_MONTH_SLASH_PATTERN, FIXED_YEAR_MONTH_PATTERN_REVERSED, YEAR_MONTH_PATTERN,
				YEAR_MONTH_SLASH_PATTERN));
		TIMESTAMP_PATTERNS.put(TimeConcept.YEAR_QUARTER, Arrays.asList(YEAR_QUARTER_PATTERN, YEAR_QUARTER_SPACE_PATTERN,
				QUARTER_YEAR_PATTERN, QUARTER_YEAR_SPACE_PATTERN, LOWER_YEAR_QUARTER_PATTERN,
				LOWER_YEAR_QUARTER_SPACE_PATTERN, LOWER_QUARTER_YEAR_PATTERN, LOWER_QUARTER_YEAR_SPACE_PATTERN));
	}

}
