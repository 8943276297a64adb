/*
 * Reads values from one JSON input object: an array of column descriptors under "dataItems", an
 * array of rows under "data", and an optional boolean "hasNext" flag. Each accessor looks its key
 * up again on every call instead of caching the result. Any JSONException from a lookup is
 * rethrown as IllegalDataAccessRequest, with a message naming what was sought.
 */
package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Parser for the Json input
 *
 */
public class DataJsonParser {

	/**
	 * Key of the array of column descriptor objects; the position in this array is the column
	 * index used by the other methods.
	 */
	private static final String COLUMNS_ARRAY_KEY = "dataItems";

	private static final String ROWS_ARRAY_KEY = "data";

	// key referencing id of the column
	private static final String COLUMN_DATA_KEY = "itemClass";

	// key referencing whether the input data is clipped
	private static final String CLIPPED_DATA_KEY = "hasNext";

	/**
	 * Container for the input data
	 */
	private final JSONObject inputData;

	/**
	 * The parser only keeps the reference and reads from it; it never checks the object here.
	 */
	public DataJsonParser(JSONObject inputData) {
		this.inputData = inputData;
	}

	public JSONArray getColumnsArray() {
		try {
			return inputData.getJSONArray(COLUMNS_ARRAY_KEY);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent columns array", e);
		}
	}

	/**
	 * Fetches the columns array again on each call, then picks the descriptor at fieldIdx.
	 */
	public JSONObject getColumnObject(int fieldIdx) {
		try {
			return getColumnsArray().getJSONObject(fieldIdx);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent column", e);
		}
	}

	/**
	 * The id is nested two levels deep, so {"itemClass":{"id":"age"}} at index 0 gives "age"; a
	 * missing "itemClass" or "id" raises IllegalDataAccessRequest.
	 */
	public String getColumnId(int columnIdx) {
		try {
			JSONObject field = getColumnObject(columnIdx);
			JSONObject itemClass = field.getJSONObject(COLUMN_DATA_KEY);
			return itemClass.getString("id");
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent column id", e);
		}
	}

	public JSONArray getRowsArray() {
		try {
			return inputData.getJSONArray(ROWS_ARRAY_KEY);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent rows array", e);
		}
	}

	/**
	 * A missing "hasNext" key means the data is not clipped, so only a present key whose value
	 * cannot be read as a boolean raises an error.
	 */
	public boolean isClippedData() {
		try {
			boolean existsClippedData = inputData.containsKey(CLIPPED_DATA_KEY);
			if (!existsClippedData) {
				return false;
			}
			return inputData.getBoolean(CLIPPED_DATA_KEY);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent clipped data", e);
		}
	}
}
