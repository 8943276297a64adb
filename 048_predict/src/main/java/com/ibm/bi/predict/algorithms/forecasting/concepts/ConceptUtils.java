package com.ibm.bi.predict.algorithms.forecasting.concepts;

import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;

/**
 * Utilities class for Time Dimension concepts, as well as generic utilities for
 * types related to Time Dimension concepts.
 */
public class ConceptUtils {
  /**
   * Position 0 of a time dimension is the indexing concept and every later position is cyclical. A
   * negative index is neither.
   */
  public static boolean isIndexing(int indexInTimeDimension) {
    return indexInTimeDimension == 0;
  }

  public static boolean isCyclical(int indexInTimeDimension) {
    return indexInTimeDimension > 0;
  }

  public static boolean isDayOfWeek(TimeConcept concept) {
    return concept == TimeConcept.DAY_OF_WEEK;
  }

  public static boolean isMonth(TimeConcept concept) {
    return concept == TimeConcept.MONTH;
  }

  public static boolean isYear(TimeConcept concept) {
    return concept == TimeConcept.YEAR;
  }

  public static boolean isQuarter(TimeConcept concept) {
    return concept == TimeConcept.QUARTER;
  }


  /**
   * Returns true if the time unit represents a cyclical concept with an arbitrary
   * cycleLength. e.g. days_of_year or days_of_month. returns false otherwise.
   *
   * @param concept A time unit
   */
  public static boolean hasVariableLimits(TimeConcept concept, int indexInTimeDimension) {
    // Only day of month (28 to 31 days) and day of year (365 or 366 days) vary in cycle length.
    // This counts only when the concept is in a cyclical position.
    return isCyclical(indexInTimeDimension)
        && (concept == TimeConcept.DAY_OF_MONTH || concept == TimeConcept.DAY_OF_YEAR);
  }

  public static boolean isTextIndexingConcept(TimeConcept concept, int indexInTimeDimension) {
    // By the enum flags, only MONTH and DAY_OF_WEEK have a string representation, so only they can
    // be text indexing concepts at position 0.
    return isIndexing(indexInTimeDimension) && concept.hasStringRepr();
  }

  /**
   * Used to determine whether the concept is the time of day concept.
   */
  public static boolean isTime(TimeConcept concept) {
    return concept == TimeConcept.TIME;
  }

  public static boolean isWeekConcept(TimeConcept concept) {
      return concept == TimeConcept.WEEK;
  }

  public static boolean isPeriodConcept(TimeConcept concept) {
      return concept == TimeConcept.PERIOD;
  }

  /**
   * DATE is excluded because its unit is a whole day.
   */
  public static boolean includesTime(TimeConcept concept) {
    return concept == TimeConcept.TIME
            || concept == TimeConcept.DATETIME
            || concept == TimeConcept.HOUR
            || concept == TimeConcept.MINUTE
            || concept == TimeConcept.SECOND
            || concept == TimeConcept.SECOND_MINUTE;
  }

  private ConceptUtils() {
  }

  /**
   * @param timeDimension selected time dimension
   * @param conceptIndex  selected concept index
   * @return true if there is a month concept after a quarter concept
   */
  public static boolean isQuarterMonthConcepts(TimeDimension timeDimension, int conceptIndex) {
    // Requiring index 1 means the quarter check always reads position 0 and never a negative
    // index.
    return conceptIndex == 1 && isMonth(timeDimension.concept(conceptIndex))
        && isQuarter(timeDimension.concept(conceptIndex - 1));
  }

  /**
   * Returns true if the data contains a week concept
   *
   * @param timeDimension time dimension for a given time series
   * @return true if data contains the Week concept
   */
  public static boolean isWeekConceptPresent(TimeDimension timeDimension) {
    // Scans the indexing position as well as the cyclical ones.
    TimeConcept[] concepts = timeDimension.allConcepts();
    for (TimeConcept concept : concepts) {
      if (isWeekConcept(concept)) {
        return true;
      }
    }
    return false;
  }
}
