/*
 * Turns the outliers of one forecast series into localized insights. Outliers at missing points
 * are dropped, and a min-heap keeps the five that rank highest by their natural ordering. The
 * remaining count and the high/low mix of the kept five choose a message key, whose arguments are
 * the column label, the kept outliers' times and, above five, the total. A second insight is added
 * when the last observed point is itself an outlier.
 */
package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.ibm.bi.predict.algorithms.forecasting.result.Outlier;
import com.ibm.bi.predict.algorithms.forecasting.result.OutlierType;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.Tag;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.sa.execution.annotation.response.Message;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.commons.json.JSONObject;

/**
 * Generates insights for Time series outliers
 * 
 */
public final class TimeSeriesOutlierInsights {

	private static final Logger LOG = PredictLoggerFactory.getLogger(TimeSeriesOutlierInsights.class);
	private static final int TOP_N_OUTLIERS = 5;

	private static final String OUTLIER_MSG_PREFIX = "TIME_SERIES_OUTLIERS_";

	private static final String LAST_POINT_IS_OUTLIER_MSG_KEY = OUTLIER_MSG_PREFIX + "LAST_TIME_POINT_ALERT"; 
	
	private TimeSeriesOutlierInsights() {}

	static List<ChartInsight> getOutlierInsights(SeriesResult sr, Request params, InsightSemantics semantics, Message message) {
		Outlier[] outliers = sr.getOutliers();
		if (outliers.length == 0) {
			return Collections.emptyList();
		}
		
		Outlier lastObservedPoint = null;
		// Natural ordering puts the lowest-ranked outlier at the head, so comparing against the
		// head keeps the top five seen so far.
		Queue<Outlier> topOutliers = new PriorityQueue<>(TOP_N_OUTLIERS);
		int invalidOutliers = 0;
		for (Outlier outlier : outliers) {
			if (isInterpolatedPoint(sr, outlier)) {
				invalidOutliers++;
				continue;
			}

			if (topOutliers.size() < TOP_N_OUTLIERS) {
				topOutliers.add(outlier);

			} else if ((topOutliers.peek().compareTo(outlier)) < 0) {
				// The head is evicted before adding so the heap never exceeds five entries.
				topOutliers.remove();
				topOutliers.add(outlier);
			}

			// Recorded even when this outlier did not make the top five; only interpolated points
			// are excluded.
			if (outlier.isLastObservedPoint()) {
				lastObservedPoint = outlier;
			}
		}

		// Reached when every outlier fell on a missing point.
		if (topOutliers.isEmpty()) {
			return Collections.emptyList();
		}
		
		// Any type other than low counts as high, so a mixed set clears both flags.
		boolean allHigh = true;
		boolean allLow = true;
		for (Outlier outlier : topOutliers) {
			if (outlier.getType() == OutlierType.low) {
				allHigh = false;
			} else {
				allLow = false;
			}
		}
		
		Locale locale = extractLocale(params);
		String columnLabel = getColumnLabel(params);
		// Excludes interpolated points: 8 outliers with 2 interpolated gives 6, which selects the
		// MORE_THAN_FIVE_ key.
		int outlierCount = outliers.length - invalidOutliers;
		
		String genOutlierMessageKey  = OUTLIER_MSG_PREFIX + getMsgKeySuffix(outlierCount, allHigh, allLow);
		String genOutlierMessage = Messages.getMessagesFor("Predict_Insights", locale).get(
			genOutlierMessageKey, getMsgArgs(columnLabel, outlierCount, topOutliers));
		
		 return createInsights(lastObservedPoint, genOutlierMessage,
					genOutlierMessageKey, columnLabel, params, message, semantics);
	}

	static boolean isInterpolatedPoint(SeriesResult sr, Outlier outlier) {
		int[] rowOrder = sr.getTimeDimension().getRowOrder();
		// The outlier index is mapped through the time dimension's row order before checking the
		// missing-value set.
		return sr.getMissingValueIndices().contains(rowOrder[outlier.getIndex()]);
	}

	static List<ChartInsight> createInsights(Outlier lastObservedPoint, String genOutlierMessage,
			String genOutlierMessageKey, String fieldLabel, Request params, Message message, InsightSemantics semantics) {
		List<ChartInsight> insights = new ArrayList<>();
		insights.add(new ChartInsight(params,
				genOutlierMessage,
				new JSONObject(),
				Tag.getTags(message.type),
				genOutlierMessageKey,
				semantics));
		
		if (lastObservedPoint != null) {
			Messages messageBundle = Messages.getMessagesFor("Predict_Insights", extractLocale(params));
			insights.add(new ChartInsight(params,
					messageBundle.get(LAST_POINT_IS_OUTLIER_MSG_KEY,
							new Object[] {fieldLabel, String.join("|",lastObservedPoint.getTime().getValues())}),
					new JSONObject(),
					Tag.getTags(message.type),
					LAST_POINT_IS_OUTLIER_MSG_KEY,
					semantics));	
		}
		return insights;
	}

	static Object[] getMsgArgs(String fieldName, int outliersCount, Queue<Outlier> topOutliers) {
		// Label plus one time per outlier, and one extra slot for the total above five: a count of
		// 3 gives 4 slots, a count of 7 gives 7.
		Object[] msgArgs = new String[outliersCount > TOP_N_OUTLIERS ? TOP_N_OUTLIERS + 2 : outliersCount + 1];
		msgArgs[0] = fieldName;
		// Polling returns ascending order, so filling from the last slot puts the highest-ranked
		// outlier first; this drains the caller's queue.
		for (int i = topOutliers.size()-1; i >= 0; i--) {
			msgArgs[i+1] = String.join("|",topOutliers.poll().getTime().getValues());
		}	
		if(outliersCount > TOP_N_OUTLIERS) {
			msgArgs[msgArgs.length-1] = Integer.toString(outliersCount);
		}
		return msgArgs;
	}

	static String getMsgKeySuffix(int outliersCount, boolean allHigh, boolean allLow) {
		String msgKeySuffix = "";
		// Counts 1 to 5 get their own word and every other count falls to the default; for example
		// 7 with mixed types yields MORE_THAN_FIVE_LOW_AND_HIGH.
		switch(outliersCount) {
		case 1: 
			msgKeySuffix = "ONE_";
			break;
		case 2: 
			msgKeySuffix = "TWO_";
			break;
		case 3: 
			msgKeySuffix = "THREE_";
			break;
		case 4: 
			msgKeySuffix = "FOUR_";
			break;
		case 5: 
			msgKeySuffix = "FIVE_";
			break;
		default:
			msgKeySuffix = "MORE_THAN_FIVE_";
			break;
		}
		
		if (allHigh) {
			msgKeySuffix += "HIGH";
		} else if (allLow) {
			msgKeySuffix += "LOW";
		} else {
			msgKeySuffix += "LOW_AND_HIGH";
		}
		
		return msgKeySuffix;
	}
	
	private static Locale extractLocale(Request params) {
		Locale locale;
		try {
			// Any failure reading the locale falls back to the JVM default instead of aborting the
			// insight.
			locale = params.get(Locale.class);
		} catch (Exception e) {
			LOG.warn("Failed to get Locale from request. Continuing with default.", e);
			locale = Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Uses the first numerical field's display label, or an empty string when no field is
	 * numerical.
	 */
	static String getColumnLabel(Request params) {
		// Get the name of the first numeric field.
		MetaData md = params.get(DataAccessProvider.class).getMetaData();
		for (int i = 0; i < md.fieldCount(); i++) {
			if (md.getFieldType(i) == FieldType.NUMERICAL) {
				return md.getFieldDisplayLabel(i);
			}
		}
		return "";
	}
}
