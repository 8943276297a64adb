package com.ibm.bi.predict.algorithms.forecasting.time;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;

import java.util.Calendar;

/**
 * As cyclical time concepts don't always have the same cycle length, based on other concepts limits of
 * time concepts might increase/decrease (for example DAY_OF_MONTH depends on MONTH and in some cases
 * YEAR).  This class defines the logic of this as well as all methods that return such limits
 */
public class TimeLimits {
  private static final int DAYS_IN_YEAR = 365;
  private static final int DAYS_IN_LEAP_YEAR = 366;

  private TimeLimits() {
  }

  /**
   * For the given concept return a limit that is not constant.  Finds which method to call based on the time
   * concept.
   * @param conceptIndex for which time concept a limit should be returned
   * @param carryOver {@link TimeDelta} on which values are possible carry-over increase this limit
   * @param time the dimension on which the given {@code conceptIndex} lays
   * @param prevLabelIndex the index of the previous at which we observed a non-zero value at the given time
   * concept
   * @return the changing limit or -1 if no limit exists
   */
  public static int getLimit(int conceptIndex, TimeDelta carryOver, TimeDimension time, int prevLabelIndex) {
    // prevLabelIndex is a position in the row order and is mapped here to the underlying row.
    int firstLabelPosition = time.getRowOrder()[prevLabelIndex];
    TimeConcept concept = time.concept(conceptIndex);
    int limit = -1;

    if (!ConceptUtils.hasVariableLimits(concept, conceptIndex)) {
      return limit;
    }

    double[] labelValues = time.getLabelValues(firstLabelPosition);

    if (ConceptUtils.isCyclical(conceptIndex)) {
      int parentIndex = conceptIndex - 1;
      TimeConcept parentConcept = time.concept(parentIndex);

      if (concept == TimeConcept.DAY_OF_MONTH && ConceptUtils.isMonth(parentConcept)) {
        // Categorical months do not fix a calendar month, so the fixed cycle length is used.
        if (time.isTreatAsCategorical(parentIndex)) {
          return time.concept(conceptIndex).getCycleLength();
        }

        double monthIndex = time.getDoubleComponentValueForRow(conceptIndex - 1, firstLabelPosition);
        return getMonthLimit(conceptIndex, carryOver, (int) monthIndex, labelValues, time);
      } else if (concept == TimeConcept.DAY_OF_YEAR && ConceptUtils.isYear(parentConcept)) {
        return getYearLimit(parentConcept, conceptIndex, carryOver, labelValues);
      }
    }

    return limit;
  }

  private static int getMonthLimit(int conceptIndex, TimeDelta carryOver, int monthIndex, double[] labelValues, TimeDimension timeDim) {
    TimeConcept parentConcept = timeDim.concept(conceptIndex - 1);
    // A carry in the month unit moves the lookup to a later month.
    if (carryOver.getUnit() == parentConcept.getUnit()) {
      monthIndex += carryOver.getSteps();
    }

    // Without a year concept the current year decides February's length. Day 1 is set first so
    // that the month change cannot roll a day like the 31st into the next month.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_MONTH, 1);
    // Calendar.MONTH is zero-based, so one-based month components are shifted down by 1.
    if (timeDim.isComponentZeroIndexed(conceptIndex - 1)) {
      cal.set(Calendar.MONTH, monthIndex);
    } else {
      cal.set(Calendar.MONTH, monthIndex - 1);
    }

    int grandparentIndex = conceptIndex - 2;
    if (grandparentIndex >= 0) { //to check that prev concept is not 1st one
      TimeConcept grandparentConcept = timeDim.concept(grandparentIndex);
      if (ConceptUtils.isYear(grandparentConcept)) {
        cal.set(Calendar.YEAR, (int) labelValues[grandparentIndex]);
      }
    }
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  private static int getYearLimit(TimeConcept parentConcept, int conceptIndex, TimeDelta carryOver, double[] labelValues) {
    int year = (int) labelValues[conceptIndex - 1];
    if (carryOver.getUnit() == parentConcept.getUnit()) {
      year += carryOver.getSteps();
    }
    if (isLeapYear(year)) {
      return DAYS_IN_LEAP_YEAR;
    }
    return DAYS_IN_YEAR;
  }

  public static boolean isLeapYear(int year) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year);
    // Leap years are decided by the default Calendar's day-of-year maximum.
    return cal.getActualMaximum(Calendar.DAY_OF_YEAR) >= DAYS_IN_LEAP_YEAR;
  }
}
