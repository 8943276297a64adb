package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Operation;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * An Operation that generates ChartInsights.
 */
public abstract class InsightsOperation extends Operation<ChartInsight> {
	/** The metadata about incoming data */
	protected final MetaData meta;
	/** The locale */
	protected final Locale locale;
	/** the index of the response field */
	protected final int responseIndex;
	/** the label of the response field */
	protected final String responseLabel;
	/** if true, rowCount statistic is used to weight responses */
	private final boolean hasRowCount;
	/** the semantics for this operation */
	private InsightSemantics semantics;

	/** 
	 * Constructor to track input and response.  If responseIndex is < 0 (there is no measure), rowCount is forced to false. 
	 */
	protected InsightsOperation(Request request, int responseIndex, boolean needsDataAccess) {
		// meta is null when the request has no DataAccessProvider. That is allowed only when
		// needsDataAccess is false, and fieldLabel and fieldIdentifier need meta.
		super(request);
		meta = request.getOpt(DataAccessProvider.class).map(DataAccessProvider::getMetaData).orElse(null);
		if (needsDataAccess && meta == null) {
			throw new IllegalStateException("This InsightsOperation needs to access data");
		}

		// A Locale is required even for operations that do not read data.
		locale = request.getOpt(Locale.class).orElseThrow(() -> new IllegalArgumentException("Locale is required"));
		this.responseIndex = responseIndex;
		// A negative responseIndex means there is no measure, so responseLabel stays null.
		responseLabel = (responseIndex >= 0) ? fieldLabel(responseIndex) : null;
		// The order of the conditions matters. needsDataAccess guarantees meta is non-null, and a
		// negative index skips the lookup. Weighting is on only when the rowCount statistic is
		// AVAILABLE for the response field.
		hasRowCount = needsDataAccess && (responseIndex >= 0) && (meta.getStatisticStatus("rowCount", responseIndex) == StatisticStatus.AVAILABLE);
	}

	/**
	 * @return InsightSemantics for this operation.
	 */
	public final InsightSemantics semantics() {
		// Built on the first call and cached after that. If makeSemantics returns null,
		// validateSemantics throws and the field stays null, so the next call builds it again.
		if (semantics == null) {
			semantics = makeSemantics();
			validateSemantics();
		}
		return semantics;
	}

	/**
	 * @param row
	 *            a DataRow (record).
	 * @return The rowCount for the row, or 1 if this Operation ignores the rowCount.
	 */
	public double rowCount(DataRow row) {
		// With no weighting every row counts as 1.0. Otherwise the statistic is returned as is,
		// including NaN.
		return hasRowCount ? row.getStatistic("rowCount", responseIndex) : 1.0;
	}

	/**
	 * Throws an IllegalStateException if the semantics are missing or refer to fields not in the request.
	 */
	private void validateSemantics() {
		if (semantics == null) {
			throw new IllegalStateException("Each InsightsOperation must define semantics");
		}
		// Field identifiers are checked only when a DataAccessProvider is present. Without one,
		// only the null check applies.
		request.getOpt(DataAccessProvider.class).map(DataAccessProvider::getMetaData).ifPresent(metaData -> {

			// 0..fieldCount()-1 -> fieldIdentifier(i)
			Set<String> fieldIDs = IntStream.range(0, metaData.fieldCount()).mapToObj(metaData::getFieldIdentifier).collect(Collectors.toSet());
			// A null response field is accepted, for example when there is no measure.
			if ((semantics.responseField() != null) && !fieldIDs.contains(semantics.responseField())) {
				throw new IllegalStateException("Semantics response was not found in the request");
			}
			if (!fieldIDs.containsAll(semantics.fieldsUsedInCalculation())) {
				throw new IllegalStateException("Semantics calculation fields were not all found in the request");
			}
			if (!fieldIDs.containsAll(semantics.fieldsUsedInDescription())) {
				throw new IllegalStateException("Semantics description fields were not all found in the request");
			}
		});
	}

	/**
	 * @return InsightSemantics for this operation.
	 */
	protected abstract InsightSemantics makeSemantics();

	/**
	 * utility to make an InsightSemantics, using field identifiers from the metadata given field indices.
	 */
	protected static InsightSemantics makeSemanticsUsingIndices(Request request, OperationType func, int response, List<Integer> used, List<Integer> descr) {
		// Needs a DataAccessProvider in the request. The index-based builders cannot be used by
		// operations without data access.
		MetaData meta = request.get(DataAccessProvider.class).getMetaData();
		String responseID = meta.getFieldIdentifier(response);
		String[] usedIDs = used.stream().map(meta::getFieldIdentifier).toArray(String[]::new);
		String[] describedIDs = descr.stream().map(meta::getFieldIdentifier).toArray(String[]::new);
		return InsightSemantics.makeFor(func, responseID, usedIDs, describedIDs);
	}

	/**
	 * Overload with no description fields.
	 */
	protected static InsightSemantics makeSemanticsUsingIndices(Request request, OperationType func, int response, List<Integer> used) {
		// Description fields are left empty.
		return makeSemanticsUsingIndices(request, func, response, used, Collections.emptyList());
	}

	/**
	 * @param fieldIndex
	 *            the index to a field
	 * @return its label.
	 */
	protected String fieldLabel(int fieldIndex) {
		return meta.getFieldDisplayLabel(fieldIndex);
	}

	/**
	 * @param fieldIndices
	 *            a list of field indices
	 * @return a list of their labels.
	 */
	protected List<String> fieldLabels(List<Integer> fieldIndices) {
		return fieldIndices.stream().map(this::fieldLabel).collect(Collectors.toList());
	}

	/**
	 * @param fieldIndex
	 *            the index to a field
	 * @return its identifier.
	 */
	protected String fieldIdentifier(int fieldIndex) {
		return meta.getFieldIdentifier(fieldIndex);
	}

	@Override
	public String toString() {
		// This calls semantics(), so printing the operation can build and validate it and throw
		// IllegalStateException.
		return getClass().getSimpleName() + "[" + semantics() + "]";
	}
}
