package com.ibm.bi.predict.algorithms.forecasting.result;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class to sort SeriesResults by their series ids.
 */
public class ResultSorter {

  private static final Logger LOG = PredictLoggerFactory.getLogger(ResultSorter.class);

  private ResultSorter() {
  }

  /**
   * Sorts the given collection of forecasting results (e.g. {@link SeriesResult})
   * by a numeric parsing of their string based ids, and returns the results in a list.
   * @param results forecast results
   * @param idFunc function returning the id of a result
   * @return results as a list sorted by their numerically parsed ids
   */
  public static <T> List<T> getOrderedResults(final Collection<T> results, final Function<T, String> idFunc) {
    // Ordering is numeric, not lexicographic. Ids that do not parse count as 0. For example, ids
    // "10", "2" and "x" come out as "x", "2", "10". Stream sorting is stable, so equal keys keep
    // the collection's iteration order.
    return  results.stream()
                   .map(r -> Tuple.of(safeParse(idFunc.apply(r)), r))
                   .sorted((t1, t2) -> Integer.compare(t1._1, t2._1))
                   .map(t -> t._2)
                   .collect(Collectors.toList());
  }

  private static int safeParse(final String s) {
    try {
      // A null id, a non-numeric id and an id outside the int range all throw
      // NumberFormatException here, so they map to 0. Negative ids sort before them.
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      LOG.debug(() -> String.format("Series result sorting found unexpected key %s", s));
      return 0;
    }
  }

}
