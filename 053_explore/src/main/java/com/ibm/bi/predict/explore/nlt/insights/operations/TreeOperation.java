package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.exceptions.InvalidDataException;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Operation to compute insights from query operions that invoke a fast predictive decision tree
 * (FPD), that is, predictive analysis queries.
 * <p>
 * Examples of the insights are<br/>
 * {@code [36.78%] of Total Sales can be explained by Country, Deal ID, and Partner}<br/>
 * {@code [46.06%] of Total Opportunity Size can be explained by Deal ID, Opportunity ID, Stage 2 Probability, Stage 2 Requested Units and Win Probability}.
 * <p>
 * There are three variations on this message depending on whether the insights find the most or least
 * important fields and, if the most important, then certain characteristics of that result.
 * <p>
 * {@code [12.76%] of Total Sales can be explained by Country, and Partner}<br/>
 * {@code Win Probability can explain [77.91%] of your prediction for Total Sales.}<br/>
 * {@code Total Sales cannot be explained by Country or Deal ID.}<br/>
 */
public class TreeOperation extends InsightsOperation
{

	private static final Logger LOGGER = PredictLoggerFactory.getLogger(TreeOperation.class);

	/**
	 * Key to a string that lists the fields that explain the target variable.
	 */
	public static final String INSIGHT_TREE_FIELDS = "INSIGHT_TREE_FIELDS";
	/**
	 * A quoted string that contains a Java Format string that provisions the
	 * list of fields that explain the target, the target field and the accuracy.
	 */
	public static final String TREE_FIELDS = "TREE_FIELDS";

	/**
	 * Key to a string that identifies the most important field that explains
	 * the target variable. The message refers in the message to the target.
	 */
	public static final String INSIGHT_TREE_MOST_IMPORTANT_FIELD = "INSIGHT_TREE_MOST_IMPORTANT_FIELD";
	/**
	 * A quoted string that contains a Java Format string that provisions two
	 * parameters: the best explanatory field and the target field. The key
	 * used reflects how much more important the best explanatory field is.
	 */
	public static final String TREE_MOST_IMPORTANT_FIELD_TWO = "TREE_MOST_IMPORTANT_FIELD_TWO";
	public static final String TREE_MOST_IMPORTANT_FIELD_THREE = "TREE_MOST_IMPORTANT_FIELD_THREE";
	public static final String TREE_MOST_IMPORTANT_FIELD_FOUR = "TREE_MOST_IMPORTANT_FIELD_FOUR";
	public static final String TREE_MOST_IMPORTANT_FIELD_FIVE = "TREE_MOST_IMPORTANT_FIELD_FIVE";
	public static final String TREE_MOST_IMPORTANT_FIELD_EIGHT = "TREE_MOST_IMPORTANT_FIELD_EIGHT";
	public static final String TREE_MOST_IMPORTANT_FIELD_TEN = "TREE_MOST_IMPORTANT_FIELD_TEN";

	/**
	 * Key to a string identifying a field that is not important in explanatory
	 * tree.
	 */
	public static final String INSIGHT_TREE_LEAST_IMPORTANT_FIELD = "INSIGHT_TREE_LEAST_IMPORTANT_FIELD";
	/**
	 * A quoted string that contains a Java Format string that provisions three
	 * parameters: a small set of fields that are not important, the target
	 * field, and the measure of their importance.
	 */
	public static final String TREE_LEAST_IMPORTANT_FIELD = "TREE_LEAST_IMPORTANT_FIELD";

	private static final String LABEL = "label";
	private static final String IMPORTANCE = "importance";

	/**
	 * These fields are filled by preUpdate and read by makeSemantics and getResults.
	 */
	private final JSONObject tree;
	private Optional<String> targetLabel;
	private double accuracy;
	private List<String> inputFieldLabels;
	private Optional<String> mostImportantLabel;
	private double mostImportantMultiplier;
	private Optional<String> leastImportantLabel;
	private double leastImportantImprovement;

	/**
	 * Initialize insights for the specified request
	 *
	 * @param request Request for which insights are computed
	 * @param tree    JSON tree document.
	 */
	public TreeOperation(Request request, JSONObject tree) {
		super(request, -1, false);
		this.tree = tree;
		targetLabel = Optional.empty();
		accuracy = 0.0d;
		inputFieldLabels = new ArrayList<String>();
		mostImportantLabel = Optional.empty();
		mostImportantMultiplier = 0.0d;
		leastImportantLabel = Optional.empty();
		leastImportantImprovement = 0.0d;
	}

	/**
	 * @return The JSON tree document the insights are computed from.
	 */
	public JSONObject getTree() {
		return tree;
	}

	@Override
	public InsightsOperation preUpdate() {
		LOGGER.debug("Generating tree insights");
		// targetLabel is set last in the block below. getResults therefore emits nothing unless
		// every step of the parse completed.
		targetLabel = Optional.empty();
		try {
			// Expects fields.inputs to be an array of objects with label and importance,
			// fields.target.label, and a top-level accuracy. Input 0 is treated as the most
			// important field and the last input as the least important.
			JSONObject fields = tree.getJSONObject("fields");
			JSONArray inputs = fields.getJSONArray("inputs");
			getInputFields(inputs);
			getMostImportantInsightInformation(inputs);
			getLeastImportantInsightInformation(inputs);
			getAccuracyAndTargetLabel(fields);
		} catch (JSONException e) {
			LOGGER.warn("Exception processing FPD tree result for insights", e);
			// JSON errors are logged and then rethrown as InvalidDataException, so callers see a
			// data error rather than an empty result.
			throw new InvalidDataException("Exception processing FPD tree result for insights", e);
		}
		return this;
	}

	private void getInputFields(JSONArray inputs) throws JSONException {
		final int n = inputs.size();
		for (int i = 0; i < n; ++i) {
			inputFieldLabels.add(inputs.getJSONObject(i).getString(LABEL));
		}
	}

	/**
	 * Builds the semantics
	 * @return insight semantics for a tree message 
	 */
	@Override
	protected InsightSemantics makeSemantics() {
	    // Keeps the input order of the tree.
	    String[] explanatoryLabels = inputFieldLabels.toArray(new String[inputFieldLabels.size()]); 
        return InsightSemantics.makeFor(OperationType.UNIQUE, targetLabel.orElse(null), explanatoryLabels);
	}

	private void getMostImportantInsightInformation(JSONArray inputs) throws JSONException {
		if (inputs.size() > 1) {
			// We can only compute ratio between most important and second important
			// when more than one input was chosen. Of course, we also need the label
			// of the most important to complete the message, so we only make a label
			// if the other criterion - the ratio between most and second - exceeds
			// our threshold.
			JSONObject first = inputs.getJSONObject(0);
			double mostImportantAccuracy = first.getDouble(IMPORTANCE);
			double secondMostImportantAccuracy = inputs.getJSONObject(1).getDouble(IMPORTANCE);
			// For example, 0.6 / 0.2 = 3.0, which selects TREE_MOST_IMPORTANT_FIELD_THREE. A
			// second importance of 0 gives Infinity, which passes the threshold; if both are 0 the
			// result is NaN, which does not.
			mostImportantMultiplier = mostImportantAccuracy / secondMostImportantAccuracy;
			// A ratio of 2.0 is the floor matched by the TREE_MOST_IMPORTANT_FIELD_TWO fallback in
			// getMultiplierMessage.
			if (mostImportantMultiplier >= 2.0d) {
				mostImportantLabel = Optional.of(first.getString(LABEL));
			}
		}
	}

	private void getLeastImportantInsightInformation(JSONArray inputs) throws JSONException {
		if (inputs.size() > 1) {
			// The last input is the least important one; its label is only kept
			// when its importance falls below the threshold.
			JSONObject lastInput = inputs.getJSONObject(inputs.size() - 1);
			leastImportantImprovement = lastInput.getDouble(IMPORTANCE);
			// Below 0.001, which is 0.1 percent. asPercent therefore always renders this value in
			// its "<" form.
			if (leastImportantImprovement < 0.001d) {
				leastImportantLabel = Optional.of(lastInput.getString(LABEL));
			}
		}
	}

	private void getAccuracyAndTargetLabel(JSONObject fields) throws JSONException {
		// Accuracy is read from the top level of the tree, not from fields.
		accuracy = tree.getDouble("accuracy");
		targetLabel = Optional.of(fields.getJSONObject("target").getString(LABEL));
	}

	@Override
	public List<ChartInsight> getResults() {
		final List<ChartInsight> result = new ArrayList<ChartInsight>();
		// No target label means preUpdate did not complete, and no insights are produced.
		if (targetLabel.isPresent()) {
			final TextProvider textProvider = request.get(TextProvider.class);
			if (!inputFieldLabels.isEmpty()) {
				// Accuracy is a fraction. For example, 0.3678 is shown as 36.78 percent.
				String percent = asPercent(locale, accuracy);
				result.add(textProvider.humanizeWithList(request, INSIGHT_TREE_FIELDS, TREE_FIELDS, inputFieldLabels,
						new Object[]{targetLabel.get(), percent},semantics()));
			}
			if (mostImportantLabel.isPresent()) {
				result.add(textProvider.humanize(request, INSIGHT_TREE_MOST_IMPORTANT_FIELD, getMultiplierMessage(),
						new Object[]{mostImportantLabel.get(), targetLabel.get()},semantics()));
			}
			if (leastImportantLabel.isPresent()) {
				String percent = asPercent(locale, leastImportantImprovement);
				result.add(textProvider.humanize(request, INSIGHT_TREE_LEAST_IMPORTANT_FIELD, TREE_LEAST_IMPORTANT_FIELD,
						new Object[]{leastImportantLabel.get(), targetLabel.get(), percent},semantics()));
			}			
		}
		return result;
	}

	/**
	 * Takes a fraction and formats it as a percentage. Anything under 0.1 percent is shown as "<"
	 * followed by 0.1 percent. For example, 0.0004 gives p = 0.04, which is shown as the "<" form.
	 */
	static String asPercent(Locale locale, double v) {
		double p = v * 100.0d;
		if (p < 0.1d) {
			return "<" + NumberFormatter.formatAsPercent(locale, 0.1);
		}
		return NumberFormatter.formatAsPercent(locale, p);
	}

	/**
	 * Thresholds are tested from the highest down, so the largest matching bucket wins. For
	 * example, 4.5 gives FOUR. This is only reached when the ratio is at least 2.0.
	 */
	private String getMultiplierMessage() {
		if (mostImportantMultiplier >= 10.0d) {
			return TREE_MOST_IMPORTANT_FIELD_TEN;
		}
		if (mostImportantMultiplier >= 8.0d) {
			return TREE_MOST_IMPORTANT_FIELD_EIGHT;
		}
		if (mostImportantMultiplier >= 5.0d) {
			return TREE_MOST_IMPORTANT_FIELD_FIVE;
		}
		if (mostImportantMultiplier >= 4.0d) {
			return TREE_MOST_IMPORTANT_FIELD_FOUR;
		}
		if (mostImportantMultiplier >= 3.0d) {
			return TREE_MOST_IMPORTANT_FIELD_THREE;
		}
		return TREE_MOST_IMPORTANT_FIELD_TWO;
	}

}
