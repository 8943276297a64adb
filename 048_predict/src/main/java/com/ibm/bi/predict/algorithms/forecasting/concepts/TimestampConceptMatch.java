/*
 * Pairs a date-time pattern string with a time concept and the formatter compiled from it, along
 * with the values the pattern did not match. The public constructor compiles the pattern and
 * starts with an empty set, while makeResult copies an existing match's pattern, concept and
 * formatter and attaches a given set.
 */
package com.ibm.bi.predict.algorithms.forecasting.concepts;

import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Set;

/**
 * A timestamp format pattern matched to a time concept, with the values it did not match.
 */
public class TimestampConceptMatch {

  public final String formatString;

  public final TimeConcept concept;
  public final DateTimeFormatter formatter;
  public final Set<String> unmatchedValues;

  private TimestampConceptMatch(String formatString, TimeConcept concept,
      DateTimeFormatter formatter, Set<String> unmatchedValues) {

    this.formatString = formatString;
    this.concept = concept;
    this.formatter = formatter;
    this.unmatchedValues = unmatchedValues;
  }

  public TimestampConceptMatch(String formatString, TimeConcept concept) {
    // DateTimeFormatter.ofPattern throws IllegalArgumentException for an invalid pattern, so a bad
    // format string fails here.
    this(formatString, concept, DateTimeFormatter.ofPattern(formatString), Collections.emptySet());
  }

  /**
   * Reuses the already built formatter instead of compiling the pattern again; the given set is
   * stored as passed.
   */
  public static TimestampConceptMatch makeResult(TimestampConceptMatch pattern, Set<String> unmatchedValues) {
    return new TimestampConceptMatch(pattern.formatString,
                                     pattern.concept, pattern.formatter, unmatchedValues);
  }
}
