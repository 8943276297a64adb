/*
 * Computes the chronological order of a TimeDimension's rows as an array of row indices, either by
 * sorting actual dates or by sorting integer date keys.
 */
package com.ibm.bi.predict.algorithms.forecasting.time;

import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

public class TimeSorter {

  private TimeSorter() {
  }

  /**
   * Rows without a date are set aside and appended after the sorted dated rows in their original
   * order; stream sorting is stable, so equal dates keep their row order.
   */
  private static int[] sortFullDate(TimeDimension timeDimension) {
    List<Date> dates = new ArrayList<>();
    List<Integer> rollOverIndices = new ArrayList<>();
    List<Integer> dateIndices = new ArrayList<>();

    for (int i = 0; i < timeDimension.rowCount(); i++) {
      Date date = timeDimension.getDate(i);
      if (date != null) {
        dates.add(date);
        dateIndices.add(i);
      } else {
        rollOverIndices.add(i);
      }
    }

    // Sorts positions in the dates list and maps each back to its row. Rows 0 null, 1 March and 2
    // January give dates [March, January] and dateIndices [1, 2]. The sorted positions [1, 0]
    // become rows [2, 1], and adding the null row gives [2, 1, 0].
    int[] sortedDates = IntStream
      .range(0, dates.size())
      .boxed()
      .sorted(Comparator.comparing(dates::get))
      .mapToInt(dateIndices::get).toArray();
    return combineOrders(sortedDates, rollOverIndices);
  }

  private static int[] combineOrders(int[] sortedDates, List<Integer> rollOverIndices) {
    int[] rowOrder = new int[sortedDates.length + rollOverIndices.size()];
    IntStream.range(0, sortedDates.length).forEach(i -> rowOrder[i] = sortedDates[i]);
    IntStream.range(0, rollOverIndices.size())
      .forEach(i -> rowOrder[sortedDates.length + i] = rollOverIndices.get(i));
    return rowOrder;
  }

  private static int[] sortDateKey(TimeDimension timeDimension) {
    List<IntegerArray> dateKeys = new ArrayList<>();

    for (int i = 0; i < timeDimension.rowCount(); i++) {
      int[] intArray = timeDimension.getDateKey(i);
      dateKeys.add(new IntegerArray(intArray));
    }
    return IntStream
      .range(0, dateKeys.size())
      .boxed()
      .sorted(Comparator.comparing(dateKeys::get))
      .mapToInt(ele -> ele).toArray();
  }

  public static int[] findRowOrder(TimeDimension timeDimension) {
    if (timeDimension.isFullDate())
      return sortFullDate(timeDimension);
    else
      return sortDateKey(timeDimension);
  }

  /**
   * Wraps a date key so that keys sort lexicographically, most significant component first.
   */
  static class IntegerArray implements Comparable<IntegerArray> {

    private int[] intArray;

    IntegerArray(int[] intArray) {
      this.intArray = intArray;
    }

    @Override
    public int compareTo(IntegerArray other) {
      int cmp = 0;
      // Returns the first non-zero element difference, so [2001, 3] against [2001, 5] gives -2;
      // equal keys give 0. The loop runs over this array's length, so the other key must be at
      // least as long.
      for (int i = 0; i < intArray.length; i++) {
        cmp = intArray[i] - other.intArray[i];
        if (cmp != 0) {
          break;
        }
      }
      return cmp;
    }
  }

}
