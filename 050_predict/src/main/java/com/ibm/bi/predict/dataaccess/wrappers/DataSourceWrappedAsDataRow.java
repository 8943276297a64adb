package com.ibm.bi.predict.dataaccess.wrappers;

import com.google.common.collect.BiMap;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Wrapper for a row built from a DataSource
 */
public class DataSourceWrappedAsDataRow implements DataRow {
	private final Row row;
	private final DataSource source;
	private final Map<Tuple<String,Integer>, Integer> statsMap;
	private final Map<Integer, BiMap<Double, List<Double>>> groupMappings;
	private double[] convertedValues;

	public DataSourceWrappedAsDataRow(Row row, DataSource source, Map<Tuple<String,Integer>, Integer> statsMap, Map<Integer, BiMap<Double, List<Double>>> groupMappings) {
		this.row = row;
		this.source = source;
		this.statsMap = statsMap;
		this.groupMappings = groupMappings;
		// groupMappings must be assigned before this call, which reads it.
		this.convertedValues = convertRowValues(row);
	}

	/**
	 * The index is a group index: the array holds one label per group, not one value per column.
	 */
	@Override
	public double getValue(int columnIndex) {
		return convertedValues[columnIndex];
	}
	
	/**
	 * This method converts the rows into an array of values for each of the grouped columns.
	 * 
	 * @param row which is the current row that is being processed. This row contains all the column values, regardless of whether the values are within the same group
	 * @return the array containing the converted results for the row
	 */
	private double[] convertRowValues(Row row) {
		int groups = source.groups().size();
		int[] columnsPerGroup = getColumnsPerGroup(groups);
		double[] convertedValues = new double[groups];
		int rowIndex = 0;

		for (int i = 0; i < groups; i++) {
			ArrayList<Double> listValues = new ArrayList<Double>();
			if (columnsPerGroup[i] > 1) {
				//there are more than one column in the group, so the values are inserted sequentially into arrayList
				for (int j = 0; j < columnsPerGroup[i]; j++) {
					listValues.add(row.valueAt(rowIndex + j));
				}
			} else {
				listValues.add(row.valueAt(rowIndex));
			}

			BiMap<Double, List<Double>> currGroupMap = groupMappings.get(i);
			BiMap<List<Double>, Double> inverseMap = currGroupMap.inverse();

			// The combination must already be in the group's BiMap, or get returns null and
			// unboxing throws NullPointerException. Lists compare element-wise, so this list must
			// match the one the iterator stored.
			convertedValues[i] = inverseMap.get(listValues);

			rowIndex += columnsPerGroup[i];
		}
		return convertedValues;
	}

	/**
	 * This method creates an array that contains the number of columns contained for each of the groups. This allows the iteration of a row to the correct index when a group has more than one column.
	 * @param groups which is the number of total groups
	 * @return an integer array containing the number of columns contained for each group. 
	 */
	private int[] getColumnsPerGroup(int groups) {
		int[] columnsPerGroup = new int[groups];
		IntStream.range(0, groups).forEach(i -> columnsPerGroup[i] = source.groups().get(i).columns().size());
		return columnsPerGroup;
	}
	
	@Override
	public double getStatistic(String statisticName, int columnIndex) {
		Tuple<String,Integer> key = Tuple.of(statisticName, columnIndex);
		if (statsMap.containsKey(key)) {
			int statsIndex = statsMap.get(key);
			// Reads the raw row value at the statistic's column, not a group label.
			return row.valueAt(statsIndex);
		}
		// A statistic with no mapping yields 0 rather than an error.
		return 0;
	}
}
