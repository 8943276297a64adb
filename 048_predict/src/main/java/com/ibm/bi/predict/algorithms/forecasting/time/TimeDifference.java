/*
 * Breaks the gap between two consecutive time points into a table of differences per unit, built
 * either from two zoned date-times or from two label-value arrays of a TimeDimension. Both
 * constructors reject a later point that sorts before the earlier one, fill the table, replace the
 * month count when both points are month ends, and then cache the largest unit with a non-zero
 * entry. TimeDelta builds one instance per neighbouring pair, reads units through getValueOfUnit,
 * and for period data rewrites a value and nestedIndex through the setters.
 */
package com.ibm.bi.predict.algorithms.forecasting.time;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.exception.UnsortedDataException;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.algorithms.forecasting.util.EndOfMonthUtils;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class TimeDifference {

  /**
   * Insertion-ordered map seeded by initMap; units never put into it read as 0 through
   * getValueOfUnit.
   */
  private final Map<TimeUnit, Long> unitDifferences;
  /**
   * Computed once at construction; setValueOfUnit does not refresh it.
   */
  private final Optional<TimeUnit> largestNonZeroUnit;
  /**
   * Index of the first period component with a non-zero difference; it stays -1 for date input or
   * when no period component changed.
   */
  private int nestedIndex = -1;

  public TimeDifference(ZonedDateTime prev, ZonedDateTime now) {
    if (now.isBefore(prev)) {
      throw new UnsortedDataException("Data has to be sorted to compute time delta");
    }
    unitDifferences = initMap();
    // A unit keeps its count only when the gap is a whole number of that unit. For 2001-01-01 to
    // 2001-01-03, DAY gets 2 and HOUR gets 48. MONTH and YEAR give 0 whole units, and prev plus 0
    // is not now, so they stay 0.
    for (TimeUnit unit : unitDifferences.keySet()) {
      Long until = prev.until(now, unit.getChronoUnit());
      ZonedDateTime next = prev.plus(until, unit.getChronoUnit());
      if (next.equals(now)) {
        unitDifferences.put(unit, until);
      }
    }
    // Month ends differ in length, so whole-month stepping misses them: 2001-01-31 to 2001-02-28
    // gives 0 whole months, and the override sets MONTH to 2 - 1 + 0*12 = 1.
    if (EndOfMonthUtils.isLastDayOfMonth(prev) && EndOfMonthUtils.isLastDayOfMonth(now))
      setDateMonthDifference(prev, now);
    largestNonZeroUnit = findLargestNonZeroUnit();
  }

  private void setDateMonthDifference(ZonedDateTime prev, ZonedDateTime now) {
    int yearDiff = now.getYear() - prev.getYear();
    long monthDiff = (now.getMonthValue() - prev.getMonthValue() + yearDiff * 12);
    unitDifferences.put(TimeUnit.MONTH, monthDiff);
  }

  private void setNonDateMonthDifference(double[] prev, double[] now) {
    long monthDiff = (long) ((int) now[0] - prev[0]);
    unitDifferences.put(TimeUnit.MONTH, monthDiff);
  }

  private Map<TimeUnit, Long> initMap() {
    Map<TimeUnit, Long> unitMap = new LinkedHashMap<>();
    unitMap.put(TimeUnit.MILLISECOND, 0L);
    unitMap.put(TimeUnit.SECOND, 0L);
    unitMap.put(TimeUnit.MINUTE, 0L);
    unitMap.put(TimeUnit.HOUR, 0L);
    unitMap.put(TimeUnit.DAY, 0L);
    unitMap.put(TimeUnit.MONTH, 0L);
    unitMap.put(TimeUnit.YEAR, 0L);
    return unitMap;
  }

  public TimeDifference(int prevLabelIndex, double[] prev, double[] now, TimeDimension time) {
    TimeConcept[] concepts = time.allConcepts();
    unitDifferences = initMap();
    // Subtracts prev from now like multi-digit subtraction, starting at the last, least
    // significant component and borrowing one from the next component whenever a digit goes
    // negative. With a month cycle of 12, [2001, 12] to [2002, 1] gives 1 - 12 = -11, plus 12 = 1
    // with a borrow, then 2002 - 2001 - 1 = 0, so the result is [0, 1].
    if (prevIsSmallerOrEqual(prev, now)) {
      double[] result = new double[prev.length];
      int carry = 0;
      int diff;
      for (int i = prev.length - 1; i >= 0; --i) {
        diff = (int) (now[i] - prev[i] - carry);
        if (diff < 0) {
          diff += getCycleLength(prevLabelIndex, i, time);
          carry = 1;
        } else {
          carry = 0;
        }
        result[i] = diff;
      }
      result = shiftDifferences(result, prevLabelIndex, time);
      // Non-period components write their unit directly; among period components only the first
      // non-zero one is stored, and it fixes nestedIndex.
      for (int i = 0; i < concepts.length; i++) {
        if (concepts[i] != TimeConcept.PERIOD) {
          unitDifferences.put(concepts[i].getUnit(), (long) result[i]);
        } else if (result[i] != 0 && nestedIndex == -1) {
          unitDifferences.put(concepts[i].getUnit(), (long) result[i]);
          nestedIndex = i;
        }
      }

      if (ConceptUtils.isTime(concepts[concepts.length - 1])) {
        adjustHoursAndMinutesFromSeconds();
      }

      if (EndOfMonthUtils.isLastDayOfMonth(prevLabelIndex, prev, time)
              && EndOfMonthUtils.isLastDayOfMonth(prevLabelIndex + 1, now, time)) {
        setNonDateMonthDifference(prev, now);
      }
      largestNonZeroUnit = findLargestNonZeroUnit();
    } else {
      throw new UnsortedDataException("Data has to be sorted to compute time delta");
    }
  }

  /**
   * Folds each component whose more significant neighbour is positive into itself by its cycle
   * length, cascading downward. It then zeroes every entry above the last component that was
   * already non-zero before folding. With cycle 12, [1, 2] becomes [1, 14] and then [0, 14]; [1,
   * 0] becomes [1, 12] and keeps both, since the month was zero.
   */
  private double[] shiftDifferences(double[] diffs, int prevLabelIndex, TimeDimension time) {
    int highestNonZero = 0;
    for (int i = 1; i < diffs.length; i++) {
      if (!(diffs[i - 1] <= 0)) {
        if (diffs[i] != 0) {
          highestNonZero = i;
        }
        shiftDifference(diffs, i, prevLabelIndex, time);
      }
    }

    for (int j = 0; j < highestNonZero; j++) {
      diffs[j] = 0.0;
    }
    return diffs;
  }

  private void shiftDifference(double[] diffs, int diffIdx, int prevLabelIndex, TimeDimension time) {
    // When the first concept is a quarter, the second component is never folded.
    if (diffIdx == 1 && ConceptUtils.isQuarter(time.concept(0))) return;
    diffs[diffIdx] += getCycleLength(prevLabelIndex, diffIdx, time) * diffs[diffIdx - 1];
  }

  private void adjustHoursAndMinutesFromSeconds() {
    if (!unitDifferences.containsKey(TimeUnit.SECOND)) return;
    long seconds = unitDifferences.get(TimeUnit.SECOND);
    final int SECONDS_PER_HOUR = 3600;
    final int SECONDS_PER_MINUTE = 60;

    extractTimeUnit(TimeUnit.HOUR, seconds, SECONDS_PER_HOUR);
    extractTimeUnit(TimeUnit.MINUTE, seconds, SECONDS_PER_MINUTE);
  }

  /**
   * Adds only when the seconds divide evenly: 7200 seconds adds 2 to HOUR and 120 to MINUTE, while
   * 90 seconds adds to neither.
   */
  private void extractTimeUnit(TimeUnit timeUnit, long seconds, int secondsInTimeUnit) {
    if (seconds % secondsInTimeUnit == 0) {
      final long units = (seconds / secondsInTimeUnit)
              + unitDifferences.getOrDefault(timeUnit, 0L);
      unitDifferences.put(timeUnit, units);
    }
  }

  /**
   * Number of values a component runs through before it carries. For a period column this is its
   * category count. Otherwise it is the variable limit from TimeLimits for the previous row, with
   * a zero-step carry-over, and it falls back to the concept's fixed cycle length when that limit
   * is -1 and the index is cyclical.
   */
  private int getCycleLength(int prevLabelIndex, int conceptIndex, TimeDimension time) {
    TimeConcept concept = time.concept(conceptIndex);
    if (concept == TimeConcept.PERIOD) {
      return time.getDataColumn(conceptIndex).getCategoryCount();
    }
    TimeDelta carryOver = new TimeDelta(0, TimeUnit.UNKNOWN);
    int limit = TimeLimits.getLimit(conceptIndex, carryOver, time, prevLabelIndex);
    if (limit == -1 && ConceptUtils.isCyclical(conceptIndex)) {
      return concept.getCycleLength();
    }
    return limit;
  }

  /**
   * Compares lexicographically from index 0; identical arrays count as sorted, so a zero gap
   * passes.
   */
  private boolean prevIsSmallerOrEqual(double[] prev, double[] now) {
    if (prev.length != now.length) {
      throw new IllegalArgumentException("Time should have the same number of units");
    }
    for (int i = 0; i < prev.length; ++i) {
      if (now[i] > prev[i]) {
        return true;
      } else if (prev[i] > now[i]) {
        return false;
      }
    }
    return true;
  }

  public long getValueOfUnit(TimeUnit unit) {
    return unitDifferences.getOrDefault(unit, 0L);
  }

  /**
   * Used to rescale a period difference onto a common nesting level; largestNonZeroUnit is left as
   * it was.
   */
  public void setValueOfUnit(TimeUnit unit, long value) {
    unitDifferences.put(unit, value);
  }

  public Optional<TimeUnit> getLargestNonZeroUnit() {
    return largestNonZeroUnit;
  }

  public int getNestedIndex() {
    return nestedIndex;
  }

  public void setNestedIndex(Integer nestedIndex) {
    this.nestedIndex = nestedIndex;
  }

  /**
   * Walks the units in reverse of TimeUnit's natural order and returns the first one with a
   * non-zero count; the result is empty when every entry is zero.
   */
  private Optional<TimeUnit> findLargestNonZeroUnit() {
    return unitDifferences.keySet()
            .stream()
            .sorted(Collections.reverseOrder())
            .filter(u -> unitDifferences.containsKey(u))
            .filter(u -> unitDifferences.get(u) != 0)
            .findFirst();
  }
}
