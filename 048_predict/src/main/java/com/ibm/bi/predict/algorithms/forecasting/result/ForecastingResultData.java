package com.ibm.bi.predict.algorithms.forecasting.result;

import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;

import java.util.List;
import java.util.Map;

/**
 * The result of the forecasting component.
 */
public class ForecastingResultData {
    /**
     * Keyed by SeriesResult id, as built by ModelBuilder.fit.
     */
    private final Map<String, SeriesResult> seriesResults;
    private final TimeDimension timeDimension;

    /**
     * Construct this result.
     *
     * @param seriesResults map of series results
     * @param timeDimension the time dimension
     */
    public ForecastingResultData(final Map<String, SeriesResult> seriesResults, final TimeDimension timeDimension) {
        // The map is held by reference, so later changes to it show through getSeriesResults.
        this.seriesResults = seriesResults;
        this.timeDimension = timeDimension;
    }

    /**
     * Gets the map of series results
     *
     * @return series results
     */
    public Map<String, SeriesResult> getSeriesResults() {
        return seriesResults;
    }

    /**
     * Get the series results in hierarchical sort order.
     *
     * @return ordered list of series results
     */
    public List<SeriesResult> getOrderedSeriesResults() {
        // Sorted again on every call, using each result's id.
        return ResultSorter.getOrderedResults(seriesResults.values(), SeriesResult::id);
    }

    /**
     * Access the time dimension object
     *
     * @return a time dimension object
     */
    public TimeDimension getTimeDimension() {
        return timeDimension;
    }

    /**
     * Gets the time delta for this time series
     *
     * @return the time delta
     */
    public TimeDelta getTimeDelta() {
        // Requires a time dimension. With none set, this throws NullPointerException.
        return timeDimension.getTimeDelta();
    }
}
