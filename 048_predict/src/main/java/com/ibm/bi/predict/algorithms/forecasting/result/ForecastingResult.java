/*
 * Packages the series results, keyed by series id, together with their time dimension as the
 * content of an execution result with a status.
 */
package com.ibm.bi.predict.algorithms.forecasting.result;

import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.StatusCode;

import java.util.Map;

public class ForecastingResult extends ExecutionResult<ForecastingResultData> {

    public ForecastingResult(final StatusCode status,
                             final Map<String, SeriesResult> content,
                             final TimeDimension timeDimension) {
        // The map and the time dimension are stored as given in one data object.
        super(status, new ForecastingResultData(content, timeDimension));
    }
}
