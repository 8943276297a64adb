/*
 * Finds the lowest and highest response values across explanatory categories with a RangeFinder.
 * The finder is built in preUpdate, fed each row by update and finished by postUpdate; preUpdate
 * has to come first because the finder stays null until then. getResults phrases the range
 * according to the response field's aggregation. Sum, average and no aggregation report both ends,
 * while minimum and maximum report only their own end with its categories.
 */
package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.math.Range;
import com.ibm.bi.predict.explore.nlt.math.RangeFinder;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;

import java.util.Collections;
import java.util.List;

/**
 * An InsightsOperation that determines the range of a response value under a set of explanatory variables.
 */
public class RangeOperation extends InsightsOperation {

	/**
	 * Each aggregation has a plain key and a _WITH_EXPLANATORY key; the second is used when
	 * exactly one explanatory field is present.
	 */
	public static final String INSIGHT_RANGE = "INSIGHT_RANGE";
	public static final String RANGEOPERATION_NONE = "RANGEOPERATION_NONE";
	public static final String RANGEOPERATION_SUM = "RANGEOPERATION_SUM";
	public static final String RANGEOPERATION_AVERAGE = "RANGEOPERATION_AVERAGE";
	public static final String RANGEOPERATION_MIN = "RANGEOPERATION_MIN";
	public static final String RANGEOPERATION_MAX = "RANGEOPERATION_MAX";
	public static final String RANGEOPERATION_NONE_WITH_EXPLANATORY = "RANGEOPERATION_NONE_WITH_EXPLANATORY";
	public static final String RANGEOPERATION_SUM_WITH_EXPLANATORY = "RANGEOPERATION_SUM_WITH_EXPLANATORY";
	public static final String RANGEOPERATION_AVERAGE_WITH_EXPLANATORY = "RANGEOPERATION_AVERAGE_WITH_EXPLANATORY";
	public static final String RANGEOPERATION_MIN_WITH_EXPLANATORY = "RANGEOPERATION_MIN_WITH_EXPLANATORY";
	public static final String RANGEOPERATION_MAX_WITH_EXPLANATORY = "RANGEOPERATION_MAX_WITH_EXPLANATORY";

	/** the indices of the explanatory fields */
	final List<Integer> explanatoryFieldIndexes;

	/** the aggregation for the measure */
	private final AggregationType aggregation;

	/** finds the range. */
	RangeFinder finder;

	/**
	 * The aggregation is read once here, and it fixes both the semantics type and the message
	 * family that getResults chooses.
	 */
	public RangeOperation(Request request, int responseIndex, List<Integer> explanatoryFieldIndexes) {
		super(request, responseIndex, true);
		MetaData meta = request.get(DataAccessProvider.class).getMetaData();
		this.explanatoryFieldIndexes = explanatoryFieldIndexes;
		this.aggregation = meta.getFieldAggregation(responseIndex);
	}

	public int getResponseIndex() {
		return responseIndex;
	}

	/**
	 * This returns the caller's list itself, so changing it changes the fields this operation
	 * uses.
	 */
	public List<Integer> getInputIndexes() {
		return explanatoryFieldIndexes;
	}

	@Override
	protected InsightSemantics makeSemantics() {
		// Pairing the range base with the aggregation lets the semantics tell a range of sums from
		// a range of averages.
		OperationType functionType = new OperationType(OperationType.Base.range, aggregation);
		// The explanatory fields are description fields, and no calculation fields are listed.
		return makeSemanticsUsingIndices(request, functionType, responseIndex, Collections.emptyList(), explanatoryFieldIndexes);
	}

	// update methods

	@Override
	public InsightsOperation preUpdate() {
		// A new finder on every pass drops the data from any earlier pass; calling update before
		// this would dereference a null finder.
		finder = new RangeFinder(request.get(DataAccessProvider.class).getMetaData(), responseIndex, explanatoryFieldIndexes);
		return this;
	}

	@Override
	public InsightsOperation update(DataRow row) {
		finder.update(row);
		return this;
	}

	@Override
	public InsightsOperation postUpdate() {
		finder.postUpdate();
		return this;
	}

	// results

	@Override
	public List<ChartInsight> getResults() {
		// This reads the range that postUpdate finished.
		Range range = finder.getRange();
		ChartInsight insight = null;
		// no insight unless the minimum is strictly below the maximum
		if (!range.getMinValue().isPresent() || !(range.getMinValue().get() < range.getMaxValue().get())) {
			// No minimum, or equal ends (every category at 5.0, for example), gives an empty list.
			return insight == null ? Collections.emptyList() : Collections.singletonList(insight);
		}

		TextProvider textProvider = request.get(TextProvider.class);
		// NONE, SUM and AVERAGE report both ends, and MINIMUM and MAXIMUM report one end.
		switch (aggregation) {
			case NONE:
			case SUM:
			case AVERAGE:
				insight = makeNonExtremalInsight(textProvider, range);
				break;
			case MINIMUM:
			case MAXIMUM:
				insight = makeExtremalInsight(textProvider, range);
				break;
			// Any other aggregation leaves insight null, so the result is empty.
			default:
				break;
		}
		return insight == null ? Collections.emptyList() : Collections.singletonList(insight);
	}

	private ChartInsight makeNonExtremalInsight(TextProvider textProvider, Range range) {
		// With exactly one explanatory field the message names that field and the first category
		// at each end; with zero or several fields only the two values are given.
		if (explanatoryFieldIndexes.size() == 1) {
			// NONE reaches the last branch, because the switch sends only NONE, SUM or AVERAGE
			// here.
			String messageKey = (aggregation == AggregationType.SUM) ? RANGEOPERATION_SUM_WITH_EXPLANATORY : (aggregation == AggregationType.AVERAGE) ? RANGEOPERATION_AVERAGE_WITH_EXPLANATORY : RANGEOPERATION_NONE_WITH_EXPLANATORY;
			// The arguments run: response label, field label, minimum, its first category,
			// maximum, its first category.
			return textProvider.humanize(request, INSIGHT_RANGE, messageKey, new Object[] { responseLabel, fieldLabel(explanatoryFieldIndexes.get(0)), range.getMinValue().get(), range.getMinCategories().get(0), range.getMaxValue().get(), range.getMaxCategories().get(0) }, semantics());
		} else {
			String messageKey = (aggregation == AggregationType.SUM) ? RANGEOPERATION_SUM : (aggregation == AggregationType.AVERAGE) ? RANGEOPERATION_AVERAGE : RANGEOPERATION_NONE;
			return textProvider.humanize(request, INSIGHT_RANGE, messageKey, new Object[] { responseLabel, range.getMinValue().get(), range.getMaxValue().get() }, semantics());
		}
	}

	private ChartInsight makeExtremalInsight(TextProvider textProvider, Range range) {
		// These defaults stay only for aggregations other than MINIMUM or MAXIMUM, which the
		// switch never sends here.
		double value = 0.0;
		List<String> cats = Collections.emptyList();
		if (aggregation == AggregationType.MINIMUM) {
			value = range.getMinValue().get();
			cats = range.getMinCategories();
		} else if (aggregation == AggregationType.MAXIMUM) {
			value = range.getMaxValue().get();
			cats = range.getMaxCategories();
		}

		// A single explanatory field names only the first category of the extreme; several fields
		// hand the whole category list to humanizeWithList instead.
		if (explanatoryFieldIndexes.size() == 1) {
			String messageKey = (aggregation == AggregationType.MINIMUM) ? RANGEOPERATION_MIN_WITH_EXPLANATORY : RANGEOPERATION_MAX_WITH_EXPLANATORY;
			return textProvider.humanize(request, INSIGHT_RANGE, messageKey, new Object[] { responseLabel, value, fieldLabel(explanatoryFieldIndexes.get(0)), cats.get(0) }, semantics());
		} else {
			String messageKey = (aggregation == AggregationType.MINIMUM) ? RANGEOPERATION_MIN : RANGEOPERATION_MAX;
			return textProvider.humanizeWithList(request, INSIGHT_RANGE, messageKey, cats, new Object[] { responseLabel, value }, semantics());
		}
	}

}
