/*
 * Enumerates the time concepts a time dimension can hold. Each constant carries an id, a base
 * unit, a cycle length within a parent unit, index bounds, and flags for zero indexing, timestamps
 * and string representation. The constructor derives two cycle ranges and an index range from
 * those arguments, and the getters return the stored fields. A map built once at class load
 * resolves each constant's own id and several extra cyclical ids back to a constant, which
 * idToConcept and containsKey then query.
 */
package com.ibm.bi.predict.algorithms.forecasting.concepts;

import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.data.Range;
import com.ibm.bi.predict.types.Identifiable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * All time concepts which Predict can recognize as part of a time dimension.
 */
public enum TimeConcept implements Identifiable {

  /**
   * Arguments run: id, unit, zero-indexed flag, cycle length, parent unit, timestamp flag, index
   * lower bound, index upper bound, string-representation flag; note that the zero-indexed flag
   * comes before the cycle length, unlike the field order.
   */
  UNKNOWN("", TimeUnit.UNKNOWN, false, 0, TimeUnit.UNKNOWN, true, 0, 0, false),
  DATE("http://www.ibm.com/ontologies/waca/domain/common#Date", TimeUnit.DAY,
      false, 0, TimeUnit.UNKNOWN, true, 0, 0, false),                                /* Date */
  DATETIME("http://www.ibm.com/ontologies/waca/domain/common#DateTime", TimeUnit.SECOND,
      false, 0, TimeUnit.UNKNOWN, true, 0, 0, false),
  /**
   * TIME is the only timestamp concept with a non-zero cycle: it is zero-indexed and cycles
   * through 24 * 3600 = 86400 seconds per DAY.
   */
  TIME("http://www.ibm.com/ontologies/waca/domain/common#Time", TimeUnit.SECOND,
      true, 24 * 3600, TimeUnit.DAY, true, 0, 0, false),    /* Time */
  YEAR_MONTH("http://www.ibm.com/ontologies/waca/domain/common#YearMonth", TimeUnit.MONTH,
      false, 0, TimeUnit.UNKNOWN, true, 0, 0, false),
  YEAR_QUARTER("http://www.ibm.com/ontologies/waca/domain/common#YearQuarter", TimeUnit.QUARTER,
      false, 0, TimeUnit.UNKNOWN, true, 0, 0, false),
  /**
   * YEAR and the concepts below it are not timestamps and, apart from SEASON and PERIOD, set a
   * real cycle, e.g. YEAR repeats 100 times per CENTURY; the other timestamp concepts above leave
   * cycle length 0 and parent UNKNOWN.
   */
  YEAR("http://www.ibm.com/ontologies/waca/domain/common#Year", TimeUnit.YEAR,
      false, 100, TimeUnit.CENTURY, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  QUARTER("http://www.ibm.com/ontologies/waca/domain/common#Quarter", TimeUnit.QUARTER,
      false, 4, TimeUnit.YEAR, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  /**
   * MONTH and DAY_OF_WEEK are the only constants flagged with a string representation, and both
   * take index bounds from 0 to Integer.MAX_VALUE.
   */
  MONTH("http://www.ibm.com/ontologies/waca/domain/common#Month", TimeUnit.MONTH,
      false, 12, TimeUnit.YEAR, false, 0, Integer.MAX_VALUE, true),
  WEEK("http://www.ibm.com/ontologies/waca/domain/common#Week", TimeUnit.WEEK,
      false, 53, TimeUnit.YEAR, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  DAY_OF_YEAR("http://www.ibm.com/ontologies/waca/domain/common#DayOfYear", TimeUnit.DAY,
      false, 366, TimeUnit.YEAR, false, 0, Integer.MAX_VALUE, false),
  DAY_OF_MONTH("http://www.ibm.com/ontologies/waca/domain/common#DayOfMonth", TimeUnit.DAY,
      false, 31, TimeUnit.MONTH, false, 0, Integer.MAX_VALUE, false),
  DAY_OF_WEEK("http://www.ibm.com/ontologies/waca/domain/common#DayOfWeek", TimeUnit.DAY,
      false, 7, TimeUnit.WEEK, false, 0, Integer.MAX_VALUE, true),
  HOUR("http://www.ibm.com/ontologies/waca/domain/common#Hour", TimeUnit.HOUR,
      true, 24, TimeUnit.DAY, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  MINUTE("http://www.ibm.com/ontologies/waca/domain/common#Minute", TimeUnit.MINUTE,
      true, 60, TimeUnit.HOUR, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  SECOND("http://www.ibm.com/ontologies/waca/domain/common#Second", TimeUnit.SECOND,
      true, 60, TimeUnit.MINUTE, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  SECOND_MINUTE("http://www.ibm.com/ontologies/waca/domain/common#SecondMinute", TimeUnit.SECOND,
      true, 60, TimeUnit.MINUTE, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  SEASON("http://www.ibm.com/ontologies/waca/domain/common#Season", TimeUnit.UNKNOWN,
      false, 0, TimeUnit.UNKNOWN, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false),
  /**
   * PERIOD uses PERIOD as both its unit and its parent unit, with cycle length 0.
   */
  PERIOD("http://www.ibm.com/ontologies/waca/domain/common#Period", TimeUnit.PERIOD,
      false, 0, TimeUnit.PERIOD, false, Integer.MIN_VALUE, Integer.MAX_VALUE, false);

  private final String conceptID;
  private final TimeUnit unit;
  private final TimeUnit parentTimeUnit;
  private final int cycleLength;
  private final boolean isZeroIndexed;
  private final boolean isTimestamp;
  private final Range cycleRange0;
  private final Range cycleRange1;
  private final Range indexRange;
  private final boolean hasStringRepr; // if true, concept has a string representation (e.g. day of week)

  TimeConcept(String conceptID, TimeUnit unit, boolean isZeroIndexed, int cycleLength,
              TimeUnit parentTimeUnit, boolean isTimestamp,
              int indexLowerBound, int indexUpperBound, boolean hasStringRepr) {
    this.conceptID = conceptID;
    this.cycleLength = cycleLength;
    this.isZeroIndexed = isZeroIndexed;
    this.unit = unit;
    this.parentTimeUnit = parentTimeUnit;
    this.isTimestamp = isTimestamp;
    this.hasStringRepr = hasStringRepr;
    // For MONTH, with cycleLength 12, cycleRange0 is built from 0.0 and 12 and cycleRange1 from
    // 1.0 and 13.0, the same span shifted by one; concepts with cycle length 0 get 0..0 and 1..1.
    cycleRange0 = new Range(0.0, cycleLength);
    cycleRange1 = new Range(1.0, cycleLength + 1.0);
    // The raw bound arguments go straight in, so timestamp concepts get 0..0, while YEAR, QUARTER,
    // WEEK, HOUR, MINUTE, SECOND, SECOND_MINUTE, SEASON and PERIOD span the full int range.
    indexRange = new Range(indexLowerBound, indexUpperBound);
  }

  @Override
  public String id() {
    return conceptID;
  }

  @Override
  public String toString() {
    // Only the id is printed, not the constant name.
    return String.format("[conceptID: %s]", conceptID);
  }

  public TimeUnit getUnit() {
    return unit;
  }

  public boolean isZeroIndexed() {
    return isZeroIndexed;
  }

  public int getCycleLength() {
    return cycleLength;
  }

  public TimeUnit getParentTimeUnit() {
    return parentTimeUnit;
  }

  public Range getCycleRange0() {
    return cycleRange0;
  }

  public Range getCycleRange1() {
    return cycleRange1;
  }

  public Range getIndexRange() {
    return indexRange;
  }

  /**
   * Flag representing whether a concept has a string representation, which is mapped to its corresponding value
   * during time series vectorization.
   * @return boolean value representing whether a concept has a string representation
   */
  public boolean hasStringRepr() {
    return hasStringRepr;
  }

  /**
   * Flag representing whether the concept is a timestamp and should not be enumerated
   */
  public boolean isTimestamp() {
    return isTimestamp;
  }

  public boolean isNonTimestamp() {
    return !isTimestamp;
  }

  /**
   * Filled in the static block below, which runs after all constants exist, so values() is
   * complete there; Collectors.toMap throws IllegalStateException on a duplicate key, so a new
   * constant reusing an existing id makes class initialization fail.
   */
  private static Map<String, TimeConcept> CONCEPT_IDS = new HashMap<>();

  static {
    //map all concepts by their id
    CONCEPT_IDS.putAll(Arrays.stream(TimeConcept.values())
        .collect(Collectors.toMap(t -> t.id(), t -> t))
    );

    //map ambiguous cyclic concepts
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#TimeCyclical", TIME);
    // Each extra id maps to an existing constant, so idToConcept resolves it, but id() on the
    // result still returns the constant's own id; a put with an already present key would
    // overwrite the earlier mapping.
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#PeriodCyclical", PERIOD);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#YearCyclical", YEAR);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#QuarterCyclical", QUARTER);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#MonthCyclical", MONTH);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#WeekCyclical", WEEK);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#DayOfYearCyclical", DAY_OF_YEAR);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#DayOfMonthCyclical", DAY_OF_MONTH);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#DayOfWeekCyclical", DAY_OF_WEEK);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#HourCyclical", HOUR);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#MinuteCyclical", MINUTE);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#SecondCyclical", SECOND);
    CONCEPT_IDS.put("http://www.ibm.com/ontologies/waca/application#SecondMinuteCyclical", SECOND_MINUTE);
  }

  /**
   * Returns null for any id not in the map, so callers can check containsKey first.
   */
  public static TimeConcept idToConcept(String conceptId) {
    return CONCEPT_IDS.get(conceptId);
  }

  /**
   * Takes Object, as Map.containsKey does; a non-String key or null yields false.
   */
  public static boolean containsKey(Object key) {
    return CONCEPT_IDS.containsKey(key);
  }

}
