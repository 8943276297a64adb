/*
 * Writes results back into the JSON input object in place: decoration values under a "deco" object
 * on a row, on a column descriptor or at the top level, new data rows, new category items, and a
 * reordering of one column's category items. Each typed overload wraps its value into a one-key
 * object, turning arrays into JSONArray, and hands it to doDecorateCell, doDecorateColumn or
 * doDecorateGlobal. These pick the target object, and makeOrAddDecoration then merges the object
 * into it. reorderRows first permutes the column's "items" and then rewrites the matching category
 * index in every data row, so both stay consistent.
 */
package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A decorator to a Json row
 * 
 */
public class JsonDecorator implements Decorator {

	/**
	 * The encapsulated data
	 */
	private JSONObject inputData;

	/**
	 * the decoration key
	 */
	private static final String DECORATION_KEY = "deco";

	/**
	 * Shared message for the cell overloads that build arrays; the column and global overloads use
	 * their own messages.
	 */
	private static final String CANNOT_DECORATE_MSG = "Cannot decorate cell";

	/**
	 * Key of a column descriptor's array of category items; category indices in data rows point
	 * into it.
	 */
	private static final String ITEMS_KEY = "items";

	private static final String DATAITEMS_KEY = "dataItems";

	private static final String DATA_KEY = "data";

	private static final String PT_KEY = "pt";

	/**
	 * Only the reference is kept; every method mutates this object directly.
	 */
	public JsonDecorator(JSONObject inputData) {
		this.inputData = inputData;
	}

	@Override
	public void decorateCell(int columnIdx,
			int rowIdx,
			String key,
			Boolean value) {
		// The decoration is a one-key object such as {"flag": true}, merged into the row's "deco".
		JSONObject deco = JsonHelpers.makeObj(key, value);
		doDecorateCell(columnIdx, rowIdx, deco);
	}

	@Override
	public void decorateCell(int columnIdx,
			int rowIdx,
			String key,
			String value) {
		JSONObject deco = JsonHelpers.makeObj(key, value);
		doDecorateCell(columnIdx, rowIdx, deco);
	}

	@Override
	public void decorateCell(int columnIdx,
			int rowIdx,
			String key,
			String[] value) {
		try {
			JSONObject deco = JsonHelpers.makeObj(key, new JSONArray(Arrays.asList(value)));
			doDecorateCell(columnIdx, rowIdx, deco);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest(CANNOT_DECORATE_MSG, e);
		}

	}

	@Override
	public void decorateCell(int columnIdx,
			int rowIdx,
			String key,
			String[][] value) {
		try {
			// Each inner array becomes its own JSONArray, so {{"a","b"},{"c"}} is stored as
			// [["a","b"],["c"]].
			JSONArray arrayArray = new JSONArray();
			for (String[] array : value) {
				arrayArray.add(new JSONArray(Arrays.asList(array)));
			}
			JSONObject deco = JsonHelpers.makeObj(key, arrayArray);
			doDecorateCell(columnIdx, rowIdx, deco);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest(CANNOT_DECORATE_MSG, e);
		}

	}

	@Override
	public void decorateCell(int columnIdx,
			int rowIdx,
			String key,
			Number value) {
		JSONObject deco = JsonHelpers.makeObj(key, value);
		doDecorateCell(columnIdx, rowIdx, deco);
	}

	@Override
	public void decorateCell(int columnIdx,
			int rowIdx,
			String key,
			Number[] value) {
		try {
			JSONObject deco = JsonHelpers.makeObj(key, new JSONArray(Arrays.asList(value)));
			doDecorateCell(columnIdx, rowIdx, deco);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest(CANNOT_DECORATE_MSG, e);
		}
	}

	@Override
	public void decorateColumn(int columnIdx,
			String key,
			Boolean value) {
		// Column decorations land in the "deco" object of the descriptor at columnIdx in
		// "dataItems".
		JSONObject deco = JsonHelpers.makeObj(key, value);
		doDecorateColumn(columnIdx, deco);
	}

	@Override
	public void decorateColumn(int columnIdx,
			String key,
			String value) {
		JSONObject deco = JsonHelpers.makeObj(key, value);
		doDecorateColumn(columnIdx, deco);
	}

	@Override
	public void decorateColumn(int columnIdx,
			String key,
			String[] value) {
		try {
			JSONObject deco = JsonHelpers.makeObj(key, new JSONArray(Arrays.asList(value)));
			doDecorateColumn(columnIdx, deco);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Cannot decorate column", e);
		}

	}

	@Override
	public void decorateColumn(int columnIdx,
			String key,
			Number value) {
		JSONObject deco = JsonHelpers.makeObj(key, value);
		doDecorateColumn(columnIdx, deco);
	}

	@Override
	public void decorateColumn(int columnIdx,
			String key,
			Number[] array) {
		try {
			JSONObject deco = JsonHelpers.makeObj(key, new JSONArray(Arrays.asList(array)));
			doDecorateColumn(columnIdx, deco);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Cannot decorate column", e);
		}
	}

	@Override
	public void decorateGlobal(String key,
			Boolean value) {
		// The global path passes key and value on unwrapped, because doDecorateGlobal builds the
		// one-key object itself.
		doDecorateGlobal(key, value);
	}

	@Override
	public void decorateGlobal(String key,
			String value) {
		doDecorateGlobal(key, value);
	}

	@Override
	public void decorateGlobal(String key,
			String[] array) {
		try {
			doDecorateGlobal(key, new JSONArray(Arrays.asList(array)));
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Cannot decorate global", e);
		}
	}

	@Override
	public void decorateGlobal(String key,
			Number value) {
		doDecorateGlobal(key, value);
	}

	@Override
	public void decorateGlobal(String key,
			Number[] array) {
		try {
			doDecorateGlobal(key, new JSONArray(Arrays.asList(array)));
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Cannot decorate global", e);
		}
	}

	@Override
	public int addDataRow(Number[] data) {
		try {
			// Integers stay bare as category indices and Doubles are wrapped as {"v": value},
			// which is the same form JsonDataRow reads back. So [2, 3.5] becomes
			// {"pt":[2,{"v":3.5}]}, and a Long or Float is rejected.
			JSONArray newRow = new JSONArray();
			for (Number val : data) {
				if (val instanceof Integer) { // categorical index
					newRow.add(val);
				} else if (val instanceof Double) { // continuous
					JSONObject valueObject = JsonHelpers.makeObj("v", val);
					newRow.add(valueObject);
				} else {
					throw new IllegalArgumentException("Found invalid type in data array");
				}

			}
			JSONObject rowObj = JsonHelpers.makeObj(PT_KEY, newRow);
			JSONArray dataArray = inputData.getJSONArray(DATA_KEY);
			dataArray.add(rowObj);
			// The row was appended, so its index is the last position: with 4 rows before the
			// call, the result is 4.
			return dataArray.size() - 1; // the new row index
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent array", e);
		}
	}

	@Override
	public void addCategory(int columnIndex, String[] displayLabels, String[] uniqueIds) {
		try {
			// The two arrays are checked first, so nothing is appended when their lengths differ.
			if (displayLabels.length != uniqueIds.length) {
				throw new IllegalArgumentException("Found displaylabel and uniqueId arrays not the same size");
			}

			// The new item goes at the end of that column's "items", so its category index is the
			// old item count.
			JSONArray dataItems = inputData.getJSONArray(DATAITEMS_KEY).getJSONObject(columnIndex).getJSONArray(ITEMS_KEY);

			dataItems.add(JsonHelpers.makeDataItemObject(displayLabels, uniqueIds));

		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent array", e);
		}
	}

	@Override
	public boolean reorderRows(int columnIdx, int[] rowOrder) {
		// An identity order, including an empty one, changes nothing and returns false without
		// touching the data.
		if (isOrdered(rowOrder)) {
			return false;
		}

		try {
			// The items are replaced before the data rows are remapped. Both steps use the same
			// rowOrder, and the length check in sortRows runs before any write.
			JSONArray sortedRows = sortRows(columnRows(columnIdx), rowOrder);
			column(columnIdx).put(ITEMS_KEY, sortedRows);
			updateDataRowIndices(columnIdx, rowOrder);
			return true; // something has changed
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to sort column", e);
		}
	}

	/**
	 * Checks whether the given order is the identity order
	 * 
	 * @param rowOrder
	 * @return
	 */
	private boolean isOrdered(int[] rowOrder) {
		// For example, [0,1,2] is the identity, but [0,2,1] is not.
		return IntStream.range(0, rowOrder.length).allMatch(i -> rowOrder[i] == i);
	}

	/**
	 * Updates the row indices of the data rows obtained from the provided order array
	 * 
	 * @param columnIdx
	 * @param rowOrder
	 * @throws JSONException
	 */
	private void updateDataRowIndices(int columnIdx, int[] rowOrder) throws JSONException {
		// With rowOrder [2,0,1], the map is {2:0, 0:1, 1:2}, so a row that held category 2 now
		// holds 0.
		Map<Integer, Integer> indexMap = makeRowIndexMap(rowOrder);
		JSONArray dataArray = inputData.getJSONArray(DATA_KEY);
		for (int i = 0; i < dataArray.size(); i++) {
			JSONArray dataPoint = dataArray.getJSONObject(i).getJSONArray(PT_KEY);
			// The stored value at columnIdx is the key into the map, and it is replaced by that
			// item's new position.
			dataPoint.set(columnIdx, indexMap.get(dataPoint.get(columnIdx)));
		}
	}

	private Map<Integer, Integer> makeRowIndexMap(int[] rowOrder) {
		Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
		for (int i = 0; i < rowOrder.length; i++) {
			// Maps each old index to its new position, which inverts rowOrder.
			indexMap.put(rowOrder[i], i);
		}
		return indexMap;
	}

	/**
	 * Sorts the array in the specified order
	 * 
	 * @param rows
	 * @param rowOrder
	 * @return
	 */
	private JSONArray sortRows(JSONArray rows, int[] rowOrder) {
		// The lengths must match exactly; otherwise items would be dropped or the lookup would run
		// past the array.
		if (rowOrder.length != rows.length()) {
			throw new IllegalArgumentException("Unexpected discrepancy during sorting, row order and row lengths do not match.");
		}

		JSONArray sortedRows = new JSONArray();
		for (int i = 0; i < rowOrder.length; i++) {
			// New position i takes the old item at rowOrder[i]; the items themselves are moved,
			// not copied.
			sortedRows.add(rows.get(rowOrder[i]));
		}
		return sortedRows;
	}

	private JSONObject column(int columnIdx) throws JSONException {
		return inputData.getJSONArray(DATAITEMS_KEY).getJSONObject(columnIdx);
	}

	private JSONArray columnRows(int columnIdx) throws JSONException {
		return column(columnIdx).getJSONArray(ITEMS_KEY);
	}

	/**
	 * decorates the cell at the specified column and row indexes.
	 * 
	 * @param columnIdx
	 * @param rowIdx
	 * @param deco
	 */
	private void doDecorateCell(int columnIdx, int rowIdx, JSONObject deco) {
		try {
			// The target is the whole row object at rowIdx in "data", and the decoration sits
			// beside its "pt" array.
			JSONObject target = inputData.getJSONArray(DATA_KEY).getJSONObject(rowIdx);
			makeOrAddDecoration(target, deco);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent cell", e);
		}
	}

	/**
	 * decorates the column at specified column indexes.
	 * 
	 * @param columnIdx
	 * @param deco
	 */
	private void doDecorateColumn(int columnIdx, JSONObject deco) {
		try {
			// Same lookup as column(), but it maps failure to its own message.
			JSONObject target = inputData.getJSONArray(DATAITEMS_KEY).getJSONObject(columnIdx);
			makeOrAddDecoration(target, deco);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent column", e);
		}
	}

	/**
	 * decorates the global object of the data.
	 * 
	 * @param key
	 * @param value
	 */
	private void doDecorateGlobal(String key, Object value) {
		// The top-level input object is the target, so global decorations share one "deco" with
		// nothing else.
		JSONObject deco = JsonHelpers.makeObj(key, value);
		makeOrAddDecoration(inputData, deco);
	}

	/**
	 * append a decoration object to the target object.
	 * 
	 * @param target
	 * @param deco
	 */
	private void makeOrAddDecoration(JSONObject target, JSONObject deco) {
		try {
			// The first decoration stores the given object itself as "deco". Later ones copy its
			// entries into the existing object, and a repeated key takes the newer value.
			boolean existsDeco = target.containsKey(DECORATION_KEY);
			if (!existsDeco) {
				target.put(DECORATION_KEY, deco);
			} else {
				JSONObject object = target.getJSONObject(DECORATION_KEY);
				// The entries of deco are copied into a typed set before being put into the
				// existing decoration object.
				Set<Map.Entry<String, Object>> entrySet = new HashSet<Map.Entry<String, Object>>();
				for (Object o : deco.entrySet()) {
					entrySet.add((Map.Entry<String, Object>) o);
				}
				for (Map.Entry<String, Object> e : entrySet) {
					object.put(e.getKey(), e.getValue());
				}
			}
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Cannot make or add decoration", e);
		}

	}
}
