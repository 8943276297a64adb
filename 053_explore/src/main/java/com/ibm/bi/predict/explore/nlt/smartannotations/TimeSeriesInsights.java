/*
 * Collects chart insights from a batch of execution results by scanning every annotation result
 * and handling only the time-series ones. A time-series result contributes only when it holds
 * exactly one series whose forecast succeeded. That series yields trend, outlier and seasonality
 * insights, appended in that order.
 */
package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.sa.execution.annotation.response.Message;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.ExecutionResult;
import com.ibm.bi.predict.sa.execution.annotation.result.TimeSeriesResult;

import java.util.ArrayList;
import java.util.List;

/**
 * TimeSeries insights
 * 
 */
public final class TimeSeriesInsights {

	private TimeSeriesInsights() {}
	
	/**
	 * Returns an empty list when no time-series result is present; insights from several results
	 * are concatenated in iteration order.
	 */
	public static List<ChartInsight> getInsights(Request params, Iterable<ExecutionResult> execResults, InsightSemantics semantics, Message message) {
		List<ChartInsight> insights = new ArrayList<>();

		for (ExecutionResult execResult : execResults) {
			for (AnnotationResult<?> annResult : execResult.getResults().values()) {
				if (annResult instanceof TimeSeriesResult) {
					insights.addAll(getTimeSeriesInsights((TimeSeriesResult) annResult, params, semantics, message));
				}
			}
		}

		return insights;
	}
	
	static List<ChartInsight> getTimeSeriesInsights(TimeSeriesResult tsRes, Request params, InsightSemantics semantics, Message message) {
		List<ChartInsight> insights = new ArrayList<>();
		// Results with zero or several series are skipped and give an empty list.
		if (tsRes.getResult().size() == 1) {
			SeriesResult sr = tsRes.getResult().get(0).seriesResult;
			// A failed forecast yields no insights at all rather than partial ones.
			if(sr.isForecastSuccessful()) {
				insights.addAll(TimeSeriesTrendInsights.getTrendInsights(sr, params, semantics, message));
				insights.addAll(TimeSeriesOutlierInsights.getOutlierInsights(sr, params, semantics, message));
				insights.addAll(TimeSeriesSeasonalityInsights.getSeasonalityInsights(sr, params, semantics, message));
			}
		}
		return insights;
	}
}
