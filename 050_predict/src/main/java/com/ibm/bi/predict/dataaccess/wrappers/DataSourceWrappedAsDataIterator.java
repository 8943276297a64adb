package com.ibm.bi.predict.dataaccess.wrappers;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnRelationship;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.source.builder.SourceFromEndorResultSet;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONObject;

/**
 * Wrapper for row iterator built from DataSource
 */
public class DataSourceWrappedAsDataIterator implements DataIterator {
	private DataSource source;
	private Iterator<Row> sourceIterator;
	private final Map<Integer, BiMap<Double, List<Double>>> groupMappings;

	public static DataIterator parse(JSONObject dataset, Map<String, RoleType> rolesMap, Map<String, List<Tuple<String, Double>>> conceptsMap) {
		DataSource source = SourceFromEndorResultSet.parse(dataset, rolesMap, conceptsMap);
		return new DataSourceWrappedAsDataIterator(source);
	}
	
	/**
	 * sourceIterator must be set before createGroupMappings, which drains it.
	 */
	public DataSourceWrappedAsDataIterator(DataSource source) {
		this.source = source;
		sourceIterator = source.rowIterator();
		groupMappings = createGroupMappings();

	}

	@Override
	public boolean hasNext() {
		return sourceIterator.hasNext();
	}

	@Override
	public DataRow next() {
		Row r = sourceIterator.next();
		// Rebuilt from the source metadata for every row.
		Map<Tuple<String,Integer>, Integer> statsMap = buildStatsMap(source);
		return new DataSourceWrappedAsDataRow(r, source, statsMap, groupMappings);
	}
	
	@Override
	public void reset() {
		sourceIterator = source.rowIterator();
	}
	
	/**
	 * This method uses the values of the grouped columns to provide a unique label for the grouped columns. This unique label maps to the values of the grouped columns by using a BiMap.
	 * @return the Map containing the group number, and a BiMap that maps between a unique label and the values of the grouped columns.
	 */
	private Map<Integer, BiMap<Double, List<Double>>> createGroupMappings() {
		
		// Reads every row once to collect the group labels. A row met later that was not seen here
		// has no label.
		Map<Integer, BiMap<Double, List<Double>>> groupMap = new HashMap<Integer, BiMap<Double, List<Double>>>();
		int groups = source.groups().size();
		int[] columnsPerGroup = getColumnsPerGroup(groups);

		//initialize groupMap map
		for (int i = 0; i < groups; i++) {
			groupMap.put(i, HashBiMap.<Double, List<Double>>create());
		}
		
		while (sourceIterator.hasNext()) {
			Row row = sourceIterator.next();
			groupMap = addRowToMap(row, columnsPerGroup, groupMap);
		}
		// Without this reset, hasNext would be false right after construction.
		reset();
		return groupMap;
	}
	
	/**
	 * This method converts the rows into a map containing a label for each of the grouped columns. For the grouped columns where there are more than one value within the group, the columns are mapped to an arrayList.
	 * 
	 * @param row which is the current row that is being processed. This row contains all the column values, regardless of whether the values are within the same group
	 * @param columnsPerGroup which is an integer array that contains the number of columns for each group.
	 * @param groupMap which contains the BiMap of the unique label for the group to an arrayList that contains the values for the grouped columns
	 * @return the groupMap contains the BiMap of the results for the row
	 */
	private Map<Integer, BiMap<Double, List<Double>>> addRowToMap(Row row, int[] columnsPerGroup, Map<Integer, BiMap<Double, List<Double>>> groupMap) {
		// rowIndex is the column offset of group i, which assumes groups occupy consecutive
		// columns in group order.
		int rowIndex = 0;
		for (int i = 0; i < columnsPerGroup.length; i++) {
			ArrayList<Double> listValues = new ArrayList<Double>();
			if (columnsPerGroup[i] == 1) {
				listValues.add(row.valueAt(rowIndex));
				// A single-column group uses the value itself as its label. The same value always
				// maps to the same key, so re-putting it never clashes in the BiMap.
				groupMap.get(i).put(row.valueAt(rowIndex), listValues);
			} else {
				//there are more than one column in the group, so the values are inserted sequentially into arrayList
				for (int j = 0; j < columnsPerGroup[i]; j++) {
					listValues.add(row.valueAt(rowIndex + j));
				}
				//the groupMap only contains unique combinations of the values for the group
				int new_index = groupMap.get(i).size();
				if (!groupMap.get(i).containsKey((double) new_index) && !groupMap.get(i).containsValue(listValues)) {
					groupMap.get(i).put((double) new_index, listValues);
				}
			}
			rowIndex += columnsPerGroup[i];
		}
		return groupMap;
	}
	
	/**
	 * This method creates an array that contains the number of columns contained for each of the groups. This allows the iteration of a row to the correct index when a group has more than one column.
	 * @param groups which is the number of total groups
	 * @return an integer array containing the number of columns contained for each group. 
	 */
	private int[] getColumnsPerGroup(int groups) {
		int[] columnsPerGroup = new int[groups];
		// The cast assumes every entry of groups() is a ColumnGroup.
		IntStream.range(0, groups).forEach(i -> columnsPerGroup[i] = source.groups().get(i).columns().size());
		return columnsPerGroup;
	}
	
	private static Map<Tuple<String,Integer>,Integer> buildStatsMap(DataSource source) {
		Map<Tuple<String,Integer>,Integer> result = new HashMap<Tuple<String,Integer>,Integer>();
		for (ColumnRelationship r : source.meta().relationships()) {
			if (r.relationship().startsWith("statistic:")) {
				// E.g. relationship "statistic:mean" from column 2 to column 7 stores ("mean", 2)
				// → 7. A later entry with the same key overwrites the earlier one.
				result.put(Tuple.of(r.relationship().substring(("statistic:").length()), r.A().index()), r.B().index());
			}
		}
		return result;
	}
}
