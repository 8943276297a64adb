package com.ibm.bi.predict.algorithms.forecasting.time;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.exception.IrregularDataException;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.utils.Tuple;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * TimeDelta is responsible for the time resolution of a {@link TimeDimension} or the distance of two dates.
 * There are two areas it can work with.  The first one is when the values are based on standard java.util.Date.  Here
 * {@link #getDateDistance(Date[]) getDateDistance(Date[] dates)} should be used.  The second area is when values are
 * based on a TimeDimension.  TimeDimension gives values back as a list of doubles with TimeDimension/TimeConcept
 * defining what these values are.  Calling {@link #getNonDateDistance(double[][], TimeDimension) getNonDateDistance}
 * will return a TimeDelta object with the {@link TimeUnit} (i.e. DAY, HOUR etc.) with the smallest unit that contains
 * a difference and the distance between two dates.  For example, we provide day, month and year as units.  If the
 * difference between all dates is 2 days we don't want to return that our {@link #getSteps()} is 2 years because two
 * of the days are in different years.  We want {@link #getSteps()} to return two days with the associated {@link
 * #getUnit()}.  This also scales up.  2 hours would be 2 hours and not 0.0038 years.
 * <p>
 * <p>
 * This object is immutable.
 */
public class TimeDelta {

  /**
   * Differences are computed in UTC so that daylight-saving changes in the default zone cannot
   * turn a one-day step into 23 or 25 hours.
   */
  private static final ZoneId ZONE_ID = TimeZone.getTimeZone("UTC").toZoneId();

  /**
   * The divisibility check starts at a step of 2, because a smallest step of 1 divides every other
   * step and could never fail.
   */
  private static final int minimumDeltaForIrregularity = 2;

  private final long steps;
  private final TimeUnit unit;
  /**
   * This is -1 for non-periodic deltas. Otherwise it is the index of the PERIOD concept in which
   * the steps are counted.
   */
  private final int nestedIndex;

  private TimeDelta(long steps, TimeUnit unit, int nestedIndex) {
    this.steps = steps;
    this.unit = unit;
    this.nestedIndex = nestedIndex;
  }

  public TimeDelta(long steps, TimeUnit unit) {
    this(steps, unit, -1);
  }

  public TimeDelta(long steps, TimeConcept concept) {
    this(steps, concept.getUnit());
  }

  public TimeDelta(long steps, int nestedIndex) {
    this(steps, TimeUnit.PERIOD, nestedIndex);
  }

  /**
   * @return the number of {@link TimeUnit}s in the difference between two dates.
   */
  public long getSteps() {
    return steps;
  }

  public TimeUnit getUnit() {
    return unit;
  }

  public int getNestedIndex() {
    return nestedIndex;
  }

  public boolean isPeriodic() {
    return unit == TimeUnit.PERIOD;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof TimeDelta)) return false;

    final TimeDelta timeDelta = (TimeDelta) o;

    return this.steps == timeDelta.steps
            && this.unit.equals(timeDelta.unit)
            && this.nestedIndex == timeDelta.nestedIndex;
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
            .append(steps)
            .append(unit)
            .append(nestedIndex)
            .toHashCode();
  }

  /**
   * Steps are summed only when both units match, and the result keeps this delta's nested index. A
   * delta in another unit is ignored, and this instance is returned unchanged.
   */
  public TimeDelta add(TimeDelta that) {
    if (this.getUnit() == that.getUnit()) {
      return new TimeDelta(this.steps + that.steps, this.getUnit(), this.nestedIndex);
    }
    return this;
  }

  /**
   * The dates come back in the order given by getRowOrder, because getDateDistance expects them
   * ascending.
   */
  private static Date[] getDatesFromColumn(TimeDimension dimension) {
    Date[] dates = new Date[dimension.rowCount()];
    int rows[] = dimension.getRowOrder();

    for (int i = 0; i < dimension.rowCount(); i++) {
      dates[i] = dimension.getDate(rows[i]);
    }
    return dates;
  }

  /**
   * At least two ascending dates are required, and a descending pair makes TimeDifference throw
   * UnsortedDataException. Equal neighbours give zero differences. The result has 0 steps only
   * when every date is equal.
   */
  public static TimeDelta getDateDistance(Date[] sortedDates) {
    if (sortedDates.length < 2) {
      throw new ForecastingParametersException("Cannot compute Time Delta for less than 2 dates",
              ForecastingParametersExceptionKey.INSUFFICIENT_DATA);
    }
    TimeDifference[] differencesArray = new TimeDifference[sortedDates.length - 1];
    for (int i = 0; i < sortedDates.length - 1; ++i) {
      ZonedDateTime prev = ZonedDateTime.ofInstant(sortedDates[i].toInstant(), ZONE_ID);
      ZonedDateTime now = ZonedDateTime.ofInstant(sortedDates[i + 1].toInstant(), ZONE_ID);
      differencesArray[i] = new TimeDifference(prev, now);
    }
    return buildTimeDelta(differencesArray);
  }

  public static TimeDelta getNonDateDistance(double[][] sortedLabels, TimeDimension time) {
    if (sortedLabels.length < 2) {
      throw new ForecastingParametersException("Cannot compute Time Delta for less than 2 dates",
              ForecastingParametersExceptionKey.INSUFFICIENT_DATA);
    }
    TimeDifference[] differencesArray = new TimeDifference[sortedLabels.length - 1];
    for (int i = 0; i < sortedLabels.length - 1; ++i) {
      double[] prev = sortedLabels[i];
      double[] now = sortedLabels[i + 1];
      differencesArray[i] = new TimeDifference(i, prev, now, time);
    }
    // Only concept 0 decides whether the label is handled as periodic.
    if (time.concept(0) == TimeConcept.PERIOD) {
      return buildPeriodTimeDelta(differencesArray, time);
    }
    return buildTimeDelta(differencesArray);
  }

  private static TimeDelta buildTimeDelta(TimeDifference[] differencesArray) {
    TimeUnit unit = findUnitForAll(differencesArray);
    // The unit is fixed first, and every difference is then measured in it. For example, gaps of 2
    // days and 1 month (31 days) give DAY. The smallest step is 2, and the irregularity check then
    // rejects 31.
    long steps = findSmallestDelta(differencesArray, unit);
    return new TimeDelta(steps, unit);
  }

  /**
   * Returns the smallest non-zero step in the unit, or 0 when every difference is zero. Steps {2,
   * 4, 6} give 2, and {2, 3} throws IrregularDataException. Steps {1, 3} give 1 without any check.
   */
  public static long findSmallestDelta(TimeDifference[] differencesArray, TimeUnit unit) {
    Tuple<Set<Long>, Long> minimumDelta = findMinimumDelta(differencesArray, unit);
    Set<Long> differencesByValue = minimumDelta._1;
    if (differencesByValue.isEmpty()) {
      // case where all times are the same
      return 0L;
    }
    long minValue = minimumDelta._2;

    checkForIrregularity(differencesByValue, minValue);
    return minValue;
  }

  private static Tuple<Set<Long>, Long> findMinimumDelta(TimeDifference[] differencesArray, TimeUnit unit) {
    Set<Long> differencesByValue = new HashSet<>();
    // Long.MAX_VALUE survives only when the set is empty, and the caller tests for that before
    // using the minimum.
    long minValue = Long.MAX_VALUE;
    for (int i = 0; i < differencesArray.length; i++) {
      long value = differencesArray[i].getValueOfUnit(unit);
      // Zero steps from repeated times are skipped, so they can neither become the minimum nor
      // fail the multiple check.
      if (value != 0) {
        differencesByValue.add(value);
        if (value < minValue) {
          minValue = value;
        }
      }
    }
    return Tuple.of(differencesByValue, minValue);
  }

  private static void checkForIrregularity(Set<Long> differencesByValue, long minValue) {
    if (minValue >= minimumDeltaForIrregularity) {
      List<Long> irregularList = differencesByValue.stream()
              .filter(delta -> delta % minValue != 0)
              .collect(Collectors.toList());
      if (!irregularList.isEmpty()) {
        throw new IrregularDataException("Irregular data");
      }
    }
  }

  /**
   * Finds the smallest "greatest non-zero" {@link TimeUnit}.  For example if we have difference dates of {@code
   * [2001/01/01, 2001/01/03, 2001/01/05]} the smallest unit would be DAY because:
   * <ul>
   * <li> The biggest difference between all the dates is 2 days.</li>
   * <li> YEAR == MONTH == 2001, so not the smallest difference</li>
   * </ul>
   */
  private static TimeUnit findUnitForAll(TimeDifference[] allDifferences) {
    TimeUnit minimumUnit = TimeUnit.YEAR;
    for (TimeDifference diffs : allDifferences) {
      Optional<TimeUnit> currUnit = diffs.getLargestNonZeroUnit();
      // Differences with no non-zero unit are ignored. If all of them are zero, YEAR is kept.
      if (currUnit.isPresent() && currUnit.get().compareTo(minimumUnit) < 0) {
        minimumUnit = currUnit.get();
      }
    }
    return minimumUnit;
  }

  private static TimeDelta getTimeDeltaForDate(TimeDimension dimension) {
    Date[] orderedDates = getDatesFromColumn(dimension);
    return getDateDistance(orderedDates);
  }

  private static TimeDelta getTimeDeltaForNonDate(TimeDimension time) {
    double[][] sortedLabelValues = new double[time.rowCount()][];
    int rows[] = time.getRowOrder();
    for (int i = 0; i < rows.length; i++) {
      sortedLabelValues[i] = time.getLabelValues(rows[i]);
    }
    return getNonDateDistance(sortedLabelValues, time);
  }

  public static TimeDelta getTimeDelta(TimeDimension dimension) {
    TimeDelta timeDelta;
    if (dimension.isFullDate()) {
      timeDelta = getTimeDeltaForDate(dimension);
    } else {
      timeDelta = getTimeDeltaForNonDate(dimension);
    }

    // Zero steps mean no neighbouring rows differed in the chosen unit, so there is no resolution
    // to forecast with.
    if (timeDelta.steps == 0) {
      throw new ForecastingParametersException("All given times are equal, cannot compute time delta",
              ForecastingParametersExceptionKey.INSUFFICIENT_DATA);
    }

    return timeDelta;
  }

  public Tuple<Long, ChronoUnit> getStepsAsChronoUnits() {
    long distance = steps;
    if (unit == TimeUnit.QUARTER) {
      // A quarter is counted as three of its ChronoUnit, so 2 quarters give 6.
      distance = 3 * distance;
    }
    return Tuple.of(distance, unit.getChronoUnit());
  }

  public static TimeDelta buildPeriodTimeDelta(TimeDifference[] differencesArray, TimeDimension timeDimension) {
    // Every difference is rescaled to the deepest PERIOD level that any of them reached, so their
    // steps become comparable.
    int nestedIndex = findLargestNestedIndex(differencesArray);
    shiftPeriodDifferences(differencesArray, timeDimension, nestedIndex);
    long steps = findSmallestDelta(differencesArray, TimeUnit.PERIOD);
    return new TimeDelta(steps, nestedIndex);
  }

  /**
   * Rescales the array in place. A step counted at a shallower level is multiplied by the category
   * count of each deeper level down to nestedIndex. For example, 1 step at index 0 with 4
   * categories at index 1 becomes 4 steps at index 1.
   */
  private static void shiftPeriodDifferences(TimeDifference[] differencesArray, TimeDimension timeDimension, int nestedIndex) {
    for (int i = 0; i < differencesArray.length; i++) {
      TimeDifference difference = differencesArray[i];
      int differenceIndex = difference.getNestedIndex();
      if (differenceIndex != nestedIndex) {
        long accumulator = difference.getValueOfUnit(TimeUnit.PERIOD);
        for (int j = differenceIndex + 1; j <= nestedIndex; j++) {
          accumulator *= timeDimension.getDataColumn(j).getCategoryCount(); //discrete value count
        }
        differencesArray[i].setValueOfUnit(TimeUnit.PERIOD, accumulator);
        differencesArray[i].setNestedIndex(nestedIndex);
      }
    }
  }

  private static int findLargestNestedIndex(TimeDifference[] differencesArray) {
    // The array must be non-empty, which getNonDateDistance ensures by requiring two labels.
    int largestIndex = differencesArray[0].getNestedIndex();
    for (TimeDifference diff : differencesArray) {
      largestIndex = (diff.getNestedIndex() > largestIndex)? diff.getNestedIndex() : largestIndex;
    }
    return largestIndex;
  }
}
