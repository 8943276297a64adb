/*
 * Turns an Endor version 2 JSON result set into a DataAccessProvider. The ids and labels in
 * params.dictionary decide what is kept. Each edge keeps only the item classes whose every header
 * names a known data item, or a rowCount:/sumSqr: statistic of one, and only the items of those
 * classes. The kept item classes become columns, and V2DataParser then turns the data cells into
 * rows using the edges, the columns and the dictionary.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * Parses JSON version 2 of Endor result set. Note that this parser can parse
 * only a subset of results provided in version 2 JSON: item classes whose
 * fields are not known data items (or statistics of them) are skipped.
 */
public class EndorResultSetV2Parser {
	private final JSONObject dataJson;
	/**
	 * Must hold a dictionary object with dataItems and dataItemLabels lists, which every id and
	 * label lookup reads.
	 */
	private final JSONObject params;
	
	/**
	 * Accepts either the bare data object or a wrapper holding both data and params, which is
	 * unwrapped first; it returns true only when data and edges exist and version is the string
	 * "2", and false for null input.
	 */
	public static boolean isV2Data(JSONObject inputJson) {
        if (inputJson == null) {
            return false;
        }

        if (inputJson.containsKey("data") && inputJson.containsKey("params")) {
            inputJson = JsonHelpers.getObject(inputJson, "data");
        }

        return inputJson.containsKey("data")
                && inputJson.containsKey("edges")
                && JsonHelpers.optString(inputJson, "version").filter(value -> "2".equals(value)).isPresent();
    }
	
	/**
	 * Creates parser that will load data and params from the provided json. 
	 * @param json - json that contains data and params keys at the root level
	 */
	public EndorResultSetV2Parser(JSONObject json) {
		this.params = JsonHelpers.getObject(json, "params");
		this.dataJson = JsonHelpers.getObject(json, "data");		
	}
	
	/**
	 * Creates parser that will load data from dataJson and params from params
	 * @param dataJson - json with data. It should contain data, edges and version keys at the root level
	 * @param params
	 */
	public EndorResultSetV2Parser(JSONObject dataJson, JSONObject params) {
		this.dataJson = dataJson;
		this.params = params;
	}
	
	/**
	 * Steps run in dependency order: columns are built from the edges, and rows need both. The row
	 * list is built once, and each getDataIterator call wraps that same list in a fresh iterator,
	 * so repeated passes never parse the JSON again.
	 */
	public DataAccessProvider toDataAccessProvider() {
		JSONObject dictionary = JsonHelpers.getObject(params, "dictionary");
		List<V2Edge> edges = getEdges(dataJson);
		List<V2Column> columns = edgesToColumns(edges);
		List<V2DataRow> rows = getRows(dataJson, edges, columns, dictionary);
		return new V2DataAccessProvider(new V2MetaData(rows.size(), dictionary, columns), 
				() -> new V2DataIterator(rows));
	}
	
	private List<V2Edge> getEdges(JSONObject dataJson) {
		JSONArray edgesJson = JsonHelpers.getArray(dataJson, "edges");
		return getEdges(edgesJson);
	}
	
	/**
	 * The last argument receives the dictionary object, despite its name.
	 */
	private List<V2DataRow> getRows(JSONObject dataJson, List<V2Edge> edges, List<V2Column> columns, JSONObject params) {
		JSONArray rowsJson = JsonHelpers.getArray(dataJson, "data");
		
		return new V2DataParser(rowsJson, edges, columns, params)
				.parseRows();
	}
	
	private List<V2Edge> getEdges(JSONArray edgesJson) {
		Map<String, String> dataItemIdToLabel = getIdsAndLabels();
		
		List<V2Edge> edges = new ArrayList<>();
		for (int i = 0; i < edgesJson.size(); i++) {
			edges.add(getEdge(JsonHelpers.getObjFromArray(edgesJson, i), dataItemIdToLabel));
		}
		return edges;
	}
	
	/**
	 * Item classes are filtered before items because an item is kept only when its class survived.
	 */
	private V2Edge getEdge(JSONObject edge, Map<String, String> dataItemIdToLabel) {
		Map<String, V2Identifier> ids = parseIdentifiers(JsonHelpers.getObject(edge, "identifiers"));
		List<V2ItemClass> itemClasses = parseItemClassesContainingKnownDataItems(edge, dataItemIdToLabel);
		
		Tuple<List<V2Item>, Map<Integer, Integer>> items = parseKnownItems(JsonHelpers.getArray(edge, "items"), itemClasses, ids);
		return new V2Edge(new ArrayList<>(ids.values()), itemClasses, items);
	}
	
	private Map<String, V2Identifier> parseIdentifiers(JSONObject identifiersJson) {
		List<String> idKeys = JsonHelpers.keys(identifiersJson);
		// Keys are the identifier entry names, which itemIdentifiers later looks up by the decimal
		// string of an rId; the u value falls back to d when absent.
		return idKeys.stream()
				.collect(Collectors.toMap(Function.identity(), 
						key -> {
							JSONObject idJson = JsonHelpers.getObject(identifiersJson, key);
							return new V2Identifier(key, 
									JsonHelpers.getInt(idJson, "ihId"), 
									JsonHelpers.getString(idJson, "d"), 
									JsonHelpers.optString(idJson, "u").orElse(JsonHelpers.getString(idJson, "d")));
						})
				);
	}
	
	/**
	 * Drops an item class whenever parseKnownFields returns an empty list, both when its h array
	 * is empty and when any of its headers is unknown.
	 */
	private List<V2ItemClass> parseItemClassesContainingKnownDataItems(JSONObject edge,
													Map<String, String> dataItemIdToLabel) {
		JSONArray itemClassesJson = JsonHelpers.getArray(edge, "itemClasses");
		List<V2ItemClass> itemClasses = new ArrayList<>();
		for(int i = 0; i < itemClassesJson.size(); i++) {
			JSONObject itemClassJson = JsonHelpers.getObjFromArray(itemClassesJson, i);
			int itemClassId = JsonHelpers.getInt(itemClassJson, "icId");
			JSONArray headersJson = JsonHelpers.getArray(itemClassJson, "h");
			
			List<V2Field> fields = parseKnownFields(headersJson, dataItemIdToLabel);
			if(!fields.isEmpty()) {
				itemClasses.add(new V2ItemClass(itemClassId, fields));
			}
		}
		
		return itemClasses;
	}
	
	private List<V2Field> parseKnownFields(JSONArray headersJson, 
			Map<String, String> dataItemIdToLabel) {
		List<V2Field> fields = new ArrayList<>();
		
		for (int i = 0; i < headersJson.size(); i++) {
			JSONObject headerJson = JsonHelpers.getObjFromArray(headersJson, i);
			String dataItemId = JsonHelpers.getString(headerJson, "di");
			
			if (!dataItemIdToLabel.containsKey(dataItemId)
						&& !isComputedStatisticId(dataItemId, dataItemIdToLabel)) {
				return Collections.emptyList();
			}
			
			// For statistic ids such as rowCount:Sales the map holds only the plain id, so the
			// label stored here is null.
			fields.add(new V2Field(dataItemId, dataItemIdToLabel.get(dataItemId), getAggregationType(headerJson)));
		}
		
		return fields;
	}
	
	/**
	 * Also returns a map from each kept item's position in the JSON items array to its position in
	 * the kept list. For item classes [A, B, A] with B dropped, the map is {0→0, 2→1}. The map is
	 * handed to V2Edge along with the items.
	 */
	private Tuple<List<V2Item>, Map<Integer, Integer>> parseKnownItems(JSONArray itemsJson,
					List<V2ItemClass> itemClasses, 
					Map<String, V2Identifier> identifiers) {
		Map<Integer, Integer> indicesMapping = new HashMap<>();
		List<V2Item> items = new ArrayList<>();
		
		List<Integer> itemClassIds = itemClasses.stream()
				.map(V2ItemClass::itemClassId)
				.collect(Collectors.toList());
		
		int remappedItemIndex = 0;
		for (int i = 0; i < itemsJson.size(); i++) {
			JSONObject itemJson = JsonHelpers.getObjFromArray(itemsJson, i);
			int itemClassId = JsonHelpers.getInt(itemJson, "icId");
			if (itemClassIds.contains(itemClassId)) {
				JSONArray idsJson = JsonHelpers.getArray(itemJson, "t");
				items.add(new V2Item(itemClassId, itemIdentifiers(idsJson, identifiers)));
				indicesMapping.put(i, remappedItemIndex++);
			}
		}
		
		return Tuple.of(items, indicesMapping);
	}
	
	private List<V2Identifier> itemIdentifiers(JSONArray idsJson, Map<String, V2Identifier> identifiers) {
		List<V2Identifier> ids = new ArrayList<>();
		for(int k = 0; k < idsJson.size(); k++) {
			int id = JsonHelpers.getInt(JsonHelpers.getObjFromArray(idsJson, k), "rId");
			ids.add(identifiers.get(Integer.toString(id)));
		}
		return ids;
	}
	
	
	/**
	 * Only ids of the form prefix:id qualify, and only when the part after the colon is a known
	 * data item. rowCount:Sales passes if Sales is known, while sumSqr:a:b fails because splitting
	 * gives three parts.
	 */
	private boolean isComputedStatisticId(String dataItemId, Map<String, String> dataItemIdToLabel) {
		if(dataItemId.startsWith("rowCount:") || dataItemId.startsWith("sumSqr:")) {
			String[] parts = dataItemId.split(":");
			if(parts.length != 2) {
				return false;
			}
			return dataItemIdToLabel.containsKey(parts[1]);
		}
		return false;
	}
	
	/**
	 * Yields one column per kept item class, in edge order and then class order, each holding that
	 * class's items as its categories; V2DataParser's search for a measure's column follows this
	 * order.
	 */
	private List<V2Column> edgesToColumns(List<V2Edge> edges) {
		List<V2Column> columns = new ArrayList<>();
		for (V2Edge edge: edges) {
			List<V2ItemClass> itemClasses = edge.itemClasses();
			for (V2ItemClass itemClass: itemClasses) {
				List<V2Item> items = edge.items().stream()
							.filter(item -> item.itemClassId() == itemClass.itemClassId())
							.collect(Collectors.toList());
				columns.add(new V2Column(itemClass.fields(), items));
			}
		}
		return columns;
	}
	
	/**
	 * A missing aggregate key means NONE, total maps to SUM, and any unrecognized string maps to
	 * UNKNOWN instead of failing.
	 */
	private AggregationType getAggregationType(JSONObject headerJson) {
		if (!headerJson.containsKey("aggregate")){
			return AggregationType.NONE;
		}
		String aggType = JsonHelpers.getString(headerJson, "aggregate");
		switch(aggType) {
			case "none":
				return AggregationType.NONE;
			case "total":
				return AggregationType.SUM;
			case "average":
				return AggregationType.AVERAGE;
			case "minimum": 
				return AggregationType.MINIMUM;
			case "maximum":
				return AggregationType.MAXIMUM;
			case "count": 
				return AggregationType.COUNT;
			case "countDistinct":
				return AggregationType.COUNT_DISTINCT;
			default:
				return AggregationType.UNKNOWN;
		}
	}
	
	/**
	 * Pairs ids and labels by position while iterating over the labels, so dataItems needs at
	 * least as many entries as dataItemLabels; a repeated id keeps its last label.
	 */
	private Map<String, String> getIdsAndLabels() {
		JSONObject dict = JsonHelpers.getObject(params, "dictionary");
		List<String> dataItemIds = JsonHelpers.getStringList(dict, "dataItems");
		List<String> dataItemLabels = JsonHelpers.getStringList(dict, "dataItemLabels");
		
		Map<String, String> dataItemIdToLabel = new LinkedHashMap<>();
		for (int i = 0; i < dataItemLabels.size(); i++) {
			dataItemIdToLabel.put(dataItemIds.get(i), dataItemLabels.get(i));
		}
		return dataItemIdToLabel;
	}
	
}
