/*
 * Checks one data row against a suggestion's target, explanatory fields and required target
 * statistics, and wraps the row when all of them are present. build returns either the index of
 * the first field whose value or required statistic is NaN, or an adapter. Annotations use the
 * adapter to read the target and explanatory values and statistics by position. The adapter also
 * keeps the row's position in the iterator.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.sa.execution.annotation.impl.math.StatisticsMap;
import com.ibm.bi.predict.sa.execution.utils.Either;

import java.util.List;
import java.util.Optional;

public class DataRowAdapter {

	private DataRow dataRow;
	private int targetIndex;
	private List<Integer> explanatoryIndexes;
	private int dataRowIndex;

	protected DataRowAdapter(DataRow dataRow, int targetIndex, List<Integer> explanatoryIndexes, int dataRowIndex) {
		this.dataRow = dataRow;
		this.targetIndex = targetIndex;
		this.explanatoryIndexes = explanatoryIndexes;
		this.dataRowIndex = dataRowIndex;
	}

	public static Either<Integer, DataRowAdapter> build(DataRow dataRow, SuggestedAnnotation annotationSuggestion, int dataRowIndex) {
		int targetIndex = annotationSuggestion.indexOfTarget;
		List<Integer> explanatoryIndices = annotationSuggestion.indexesOfExplanatoryFields;
		List<String> reqStats = annotationSuggestion.reqStats;
		
		Optional<Integer> invalidFieldIndex = isValidRow(dataRow, targetIndex, explanatoryIndices, reqStats);
		return invalidFieldIndex.isPresent() ?
				Either.left(invalidFieldIndex.get()) :
				Either.right(new DataRowAdapter(dataRow, targetIndex, explanatoryIndices, dataRowIndex));
	}

	/**
	 * Checks run in order: the target value, then the explanatory values in list order, then each
	 * required statistic of the target. For example, with target 2 and explanatory [0, 3], a NaN
	 * at field 3 and none at 2 or 0 gives 3; a NaN statistic always reports the target index 2.
	 */
	private static Optional<Integer> isValidRow(DataRow dataRow, int targetIndex,
			List<Integer> explanatoryIndices, List<String> reqStats) {
		double targetValue = dataRow.getValue(targetIndex);
		if (Double.isNaN(targetValue)) {
			return Optional.of(targetIndex);
		}
		for (int explIdx: explanatoryIndices) {
			if (Double.isNaN(dataRow.getValue(explIdx))) {
				return Optional.of(explIdx);
			}
		}
		for (String reqStat: reqStats) {
			if (!isValidStatistic(dataRow, reqStat, targetIndex)) {
				return Optional.of(targetIndex);
			}
		}
		return Optional.empty();
	}

	private static boolean isValidStatistic(DataRow dataRow, String reqStat, int targetIndex) {
		double statValue = dataRow.getStatistic(reqStat, targetIndex);
		return !Double.isNaN(statValue);
	}

	public double getTargetValue() {
		return dataRow.getValue(targetIndex);
	}

	/**
	 * Shorthand for the first explanatory field; getExplanatoryStatistic likewise reads only the
	 * first one.
	 */
	public double getExplanatoryValue() {
		return getExplanatoryValue(0);
	}

	/**
	 * explanatoryIndex is a position in the suggestion's explanatory list, not a field index in
	 * the row.
	 */
	public double getExplanatoryValue(int explanatoryIndex) {
		return dataRow.getValue(explanatoryIndexes.get(explanatoryIndex));
	}
	
	public double getTargetStatistic(String statName) {
		return dataRow.getStatistic(statName, targetIndex);
	}

	public double getTargetStatistic(StatisticsMap.StatisticName statName) {
		return getTargetStatistic(statName.toString());
	}

	public double getExplanatoryStatistic(String statName) {
		return dataRow.getStatistic(statName, explanatoryIndexes.get(0));
	}
	
	public double getFieldValueByIndex(int index) {
		return dataRow.getValue(index);
	}

	public int getDataRowIndex() {
		return dataRowIndex;
	}

}
