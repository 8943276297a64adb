package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.ibm.bi.predict.explore.Tag;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.sa.execution.annotation.response.Message;
import com.ibm.bi.predict.sa.execution.annotation.result.ExecutionResult;
import com.ibm.bi.predict.sa.execution.api.ExecutionResponse;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.json.JSONObject;

/**
 * Process the Response from Annotation execution.
 *
 * The algorithms contains only a series of results, which includes a partial
 * human readable string associated with the particular algorithm.
 *
 * This class describes however how these responses should be pieced together in
 * order to create a humanized feedback. This should mostly occur within chart
 * insights when multiple hits to the same algorithm occur.
 *
 */
public class ExecutionResponseProcessor {

	/**
	 * These algo responses should not be added to the humanized message.
	 */
	private enum UselessResponse {
		/**
		 * The constant name can differ from its key. Only the key is compared, as a message key in
		 * the smart-annotation bundle.
		 */
		TOO_FEW_CATEGORIES("TOO_FEW_CATEGORIES"),
		TOO_FEW_RECORDS("TOO_FEW_RECORDS"),
		NONE_FOUND("MEANINGFUL_DIFFERENCES_SHORT_NO_RESULTS"),
		NO_PREDICTIVE_RELATIONSHIP("PREDICTIVE_STRENGTH_SHORT_NO_RESULTS"),
		CLIPPED_DATA("CLIPPED_DATA"),
		INVALID_DATA_RECORD("INVALID_DATA_RECORD"),
		INVALID_DATA_RECORD_WARNING("INVALID_DATA_RECORD_WARNING"),
		INVALID_INPUT("VALUES_ABOVE_THRESHOLD"),
		INVALID_FIELD("INVALID_FIELD"),
		NO_DATA("EMPTY_DATA_OBJECT");

		private final String key;

		UselessResponse(String key) {
			this.key = key;
		}

		public static boolean contains(String response, Messages messages) {
			for(UselessResponse uselessResponse : values()) {
				// This compares the localized short text, not a key. The bundle's locale must
				// therefore match the one the responses were produced in. Every constant is looked
				// up on each call.
				if(messages.get(uselessResponse.key).equals(response)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Create a list of {@link ChartInsight}s for the algorithm executions in
	 * smart annotations in the executionResponse. Each useful long message becomes
	 * its own ChartInsight.
	 *
	 * @param params             The initial request object.
	 * @param executionResponse  Output of executing smart annotations. Includes semantics, messages.
	 * @param execResults        A list of execution results. Describes individual hits to algorithms.
	 * @param semantics          The chart's semantics.
	 * @return list of chart insights for the chart.
	 */
	public List<ChartInsight> createChartInsights(Request params, ExecutionResponse executionResponse,
			List<ExecutionResult> execResults, InsightSemantics semantics) {

		List<ChartInsight> chartInsights = new ArrayList<>();
		// The bundle locale comes from the request contents and is used only to recognise the
		// short messages to skip.
		Messages messages = Messages.getMessagesFor("Predict_Smart_Annotations", (Locale)params.getContents().get(Locale.class));

		List<Message> executionMessages = executionResponse.getStatus().getMessages();

		for(Message message: executionMessages) {
			// Don't add feedback titled "Average" or "Mode"
			if ("AVERAGE".equalsIgnoreCase(message.type) || "MODE".equalsIgnoreCase(message.type)) {
				continue;
			}
			// process the time-series insights separately
			if ("TIME_SERIES".equalsIgnoreCase(message.type)) {
				// Time-series messages build their own insights from the raw results and skip the
				// short/long loop below.
				List<ChartInsight> timeSeriesInsights = TimeSeriesInsights.getInsights(params, execResults, semantics, message);
				chartInsights.addAll(timeSeriesInsights);
				continue;
			}
			//get the tags
			Set<Tag> tags = Tag.getTags(message.type);
			for(Tuple<String,String> tuple : message.shortAndLongMessages) {
				// The short message decides whether to skip; only the long message becomes insight
				// text.
				if(!UselessResponse.contains(tuple._1, messages)){ //if it's not one of the short messages like "No results found" etc., then ...
					String longMessage = tuple._2;
					ChartInsight insight = new ChartInsight(params, longMessage, new JSONObject(), tags, message.type, semantics);
					chartInsights.add(insight);
				}
			}

		}

		return chartInsights;

	}

}
