/*
 * Turns version 2 data cells into rows. Each cell's pt array holds one category index per edge,
 * followed by an object whose v is the value. The single edge holding the response-role data item
 * is the measures edge. Cells that point at dropped items are skipped, and the rest are grouped by
 * the combined index of their non-measures coordinates. The first cell of a group creates the row,
 * and later cells either set a rowCount/sumSqr statistic or append another measure value.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.utils.Tuple;
import com.ibm.bi.predict.utils.Tuple3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * Parses V2 data format
 * 
 */
public class V2DataParser {
	
	private final JSONArray data;
	private final List<V2Edge> edges;
	private final List<V2Column> columns;
	private final List<String> dataItemIds;
	private final List<String> dataItemRoles;
	private final int measuresEdgeIdx;
	
	public V2DataParser(JSONArray dataRows, List<V2Edge> edges, List<V2Column> columns, JSONObject dictionary) {
		this.data = dataRows;
		this.edges = edges;
		this.columns = columns;
		this.dataItemIds = JsonHelpers.getStringList(dictionary, "dataItems");
		this.dataItemRoles = JsonHelpers.getStringList(dictionary, "roles");
		// Must run after dataItemIds and dataItemRoles are set, since the lookup reads both; it
		// throws unless exactly one edge holds response items.
		this.measuresEdgeIdx = measuresEdgeIndex();
	}
	
	public List<V2DataRow> parseRows() {
		// A LinkedHashMap keeps the rows in the order in which their first cell appears.
		Map<Integer, V2DataRow> rows = new LinkedHashMap<>();
		List<Integer> sizesOfFields = sizesOfFields();
		
		for (int i = 0; i < data.size(); i++) {
			JSONArray row = JsonHelpers.getArray(JsonHelpers.getObjFromArray(data, i), "pt");
			if(isNonLeafLevelRow(row)) {
				continue;
			}
			
			int masterIdx = getRowIndex(row, sizesOfFields);
			// Whichever cell comes first for a combination builds the row, so later cells only
			// extend it.
			if (!rows.containsKey(masterIdx)) {
				rows.put(masterIdx, new V2DataRow(valuesForRow(row)));
			} else if(isStatsRow(row, measuresEdgeIdx)) {
				Tuple3<Integer, String, Double> statValue = statisticValueForRow(row);
				rows.get(masterIdx).setStatistic(statValue._1, statValue._2, statValue._3);
			} else {
				double val = getValue(row);
				rows.get(masterIdx).addValue(val);
			}
		}
		
		return new ArrayList<>(rows.values());
	}
	
	/**
	 * Stops before the final value object. The measures position contributes the cell value, and
	 * each other position contributes its category index, remapped through its edge, as a double.
	 * With measures edge 1, pt [3, 0, {v:5.0}] yields [mapIndex(3), 5.0].
	 */
	private List<Double> valuesForRow(JSONArray row) {
		List<Double> values = new ArrayList<>();
		for(int j = 0; j < row.size() - 1; j++) {
			if(j == measuresEdgeIdx) {
				double val = getValue(row);
				values.add(val);
			} else {
				int catIdx = (Integer) row.get(j); 
				catIdx = edges.get(j).mapIndex(catIdx);
				values.add((double) catIdx);
			}
		}
		return values;
	}
	
	/**
	 * From a statistic field such as sumSqr:Sales it takes Sales, finds the first column
	 * containing that field, and returns that column index with the prefix and the cell value; it
	 * throws when no column holds the measure.
	 */
	private Tuple3<Integer, String, Double> statisticValueForRow(JSONArray row) {
		int statCatIdx = (int)row.get(measuresEdgeIdx);
		V2Item item = edges.get(measuresEdgeIdx).itemByIndex(statCatIdx);
		V2ItemClass itemClass = edges.get(measuresEdgeIdx).getItemClassById(item.itemClassId());
		String statId = itemClass.fields().get(0).id();
		String measureId = statId.split(":")[1];
		
		int fieldIdx = IntStream.range(0, columns.size())
				.filter(i -> columns.get(i).containsField(measureId))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Couldn't find ID of the measure field"));
		
		Tuple<String, Double> statValue = getStatisticValue(row, measuresEdgeIdx, statCatIdx);
		return Tuple3.of(fieldIdx, statValue._1, statValue._2);
	}
	
	/**
	 * True only when the item's class has exactly one field and that field starts with rowCount:
	 * or sumSqr:.
	 */
	private boolean isStatsRow(JSONArray row, int measuresIdx) {
		int catIdx = (int)row.get(measuresIdx);
		V2Item item = edges.get(measuresIdx).itemByIndex(catIdx);
		int itemClassId = item.itemClassId();
		V2ItemClass itemClass = edges.get(measuresIdx).getItemClassById(itemClassId);
		if(itemClass.fields().size() != 1) {
			return false;
		}
		String fieldId = itemClass.fields().get(0).id();
		return fieldId.startsWith("rowCount:")
				|| fieldId.startsWith("sumSqr:");
	}
	
	/**
	 * Reads the last element of the pt array and takes its v key.
	 */
	private double getValue(JSONArray arr) {
		JSONObject valObj = JsonHelpers.getObjFromArray(arr, arr.size() - 1);
		
		return JsonHelpers.getDouble(valObj, "v");
	}
	
	/**
	 * Decides if row represents non-leaf level value.
	 * This is the case when a category index is unknown to its edge, or its item class
	 * has no fields or has a field that is not a known data item (or a statistic of one).
	 */
	private boolean isNonLeafLevelRow(JSONArray row) {
		for(int i = 0; i < row.size() - 1; i++) {
			int catIdx = (int)row.get(i);
			if(!edges.get(i).hasItem(catIdx)) {
				return true;
			}
			
			V2Item item = edges.get(i).itemByIndex(catIdx);
			List<V2Field> itemClassFields = edges.get(i).itemClasses()
					.stream()
					.filter(ic -> ic.itemClassId() == item.itemClassId())
					.map(V2ItemClass::fields)
					.findFirst()
					.orElse(Collections.emptyList());
			if(itemClassFields.isEmpty()) {
				return true;
			}
			for (V2Field field: itemClassFields) {
				String fieldId = field.id();
				// Statistic fields are checked by the measure id after the colon.
				if(fieldId.startsWith("rowCount:")
						|| fieldId.startsWith("sumSqr:")) {
					fieldId = fieldId.split(":")[1];
				}
				if(!dataItemIds.contains(fieldId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts the items on each non-measures edge, in edge order; these counts are the radixes
	 * getRowIndex uses.
	 */
	private List<Integer> sizesOfFields() {
		List<Integer> sizesOfItems = new ArrayList<>();
		for (int edgeIdx: nonResponseIndices()) {
			sizesOfItems.add(edges.get(edgeIdx).items().size());
		}
		return sizesOfItems;
	}
	
	private int getRowIndex(JSONArray row, List<Integer> sizesOfFields ) {
		List<Integer> rowIndices = new ArrayList<>();
		for (int edgeIdx: nonResponseIndices()) {
			int catIdx = (int)row.get(edgeIdx);
			rowIndices.add(catIdx);
		}
		return indicesToIndex(rowIndices, sizesOfFields);
	}
	
	/**
	 * Mixed-radix encoding with the first index least significant, where each index is multiplied
	 * by the product of the sizes before it. Indices [2, 1] with sizes [3, 4] give 2*1 + 1*3 = 5,
	 * and the last size is never used.
	 */
	private static int indicesToIndex(List<Integer> indices, List<Integer> sizes) {
		int idx = 0;
		for (int i = indices.size() - 1; i >= 0; i--) {
			int mult = 1;
			for (int j = 0; j < i; j++) {
				mult *= sizes.get(j);
			}
			idx += indices.get(i)*mult;
		}
		return idx;
	}
	
	private List<Integer> nonResponseIndices() {
		return IntStream.range(0, edges.size())
				.filter(i -> i != measuresEdgeIdx)
				.boxed()
				.collect(Collectors.toList());
	}
	
	private int measuresEdgeIndex() {
		List<Integer> responseIndices = edgeIndicesByRole("response");
		if (responseIndices.size() != 1) {
			throw new IllegalStateException("Expected to find single measures edge. Found: " + responseIndices.size());
		}
		return responseIndices.get(0);
	}
	
	/**
	 * Roles and dataItems are paired by position; the LinkedHashSet stops an edge that holds
	 * several items of the role from being counted twice.
	 */
	private List<Integer> edgeIndicesByRole(String role) {
		List<String> dataItemIdsByRole = IntStream.range(0, dataItemRoles.size())
				.filter(roleIndex -> role.equals(dataItemRoles.get(roleIndex)))
				.mapToObj(dataItemIds::get)
				.collect(Collectors.toList());
		
		Set<Integer> edgeIndices = new LinkedHashSet<>();
		for (String id: dataItemIdsByRole) {
			for (int i = 0; i < edges.size(); i++) {
				if (edgeContainsDataItem(edges.get(i), id)) {
					edgeIndices.add(i);
				}
			}
		}
		
		return new ArrayList<>(edgeIndices);
	}
	
	/**
	 * Matches field ids exactly, so a statistic field like rowCount:Sales does not count as Sales.
	 */
	private boolean edgeContainsDataItem(V2Edge edge, String dataItemId) {
		for (V2ItemClass itemClass: edge.itemClasses()) {
			for (V2Field field: itemClass.fields()) {
				if (dataItemId.equals(field.id())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the statistic prefix, such as rowCount, together with the cell value.
	 */
	private Tuple<String, Double> getStatisticValue(JSONArray row, int edgeIdx, int catIdx) {
		double statValue = getValue(row);
		V2Item item = edges.get(edgeIdx).itemByIndex(catIdx);
		int itemClassId = item.itemClassId();
		V2ItemClass itemClass = edges.get(edgeIdx).getItemClassById(itemClassId);
		if(itemClass.fields().size() != 1) {
			throw new IllegalStateException("Expected statistics item class to have one field");
		}
		String fieldId = itemClass.fields().get(0).id();
		String[] parts = fieldId.split(":");
		
		return Tuple.of(parts[0], statValue);
		
	}
}
