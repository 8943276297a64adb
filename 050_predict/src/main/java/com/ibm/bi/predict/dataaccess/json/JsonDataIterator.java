package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A Json row iterator
 * 
 */
public class JsonDataIterator implements DataIterator {

	/**
	 * The corresponding row parser
	 */
	private final DataJsonParser parser;

	/**
	 * The encapsulated data
	 */
	private final JSONArray data;

	/**
	 * Encapsulated data iterator
	 */
	private Iterator<?> dataIterator;

	/**
	 * Constructs an iterator on the rows of the data.
	 * 
	 * @param data
	 *            input data
	 * @param parser
	 *            row parser
	 */
	public JsonDataIterator(JSONArray data, DataJsonParser parser) {
		this.parser = parser;
		this.data = data;
		// Starting through reset means a null array gives an empty iterator instead of failing on
		// the first hasNext.
		reset();
	}

	@Override
	public boolean hasNext() {
		return dataIterator.hasNext();
	}

	@Override
	public DataRow next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
        JSONArray rowArray = getNextRow();
        return new JsonDataRow(parser,rowArray);
	}

	/**
	 * Restarts from the first row. A null data array behaves as zero rows.
	 */
	@Override
	public void reset() {
		if (data != null) {
			dataIterator = data.iterator();
		} else {
			dataIterator = Collections.emptyIterator();
		}
	}

	/**
	 * retrieves the next row as a JSON array
	 * 
	 * @return
	 */
	private JSONArray getNextRow() {
		try {
			Object next = dataIterator.next();
			// Each row must be an object holding its cells under "pt". Anything else is rejected
			// with IllegalArgumentException, not IllegalDataAccessRequest.
			if (!(next instanceof JSONObject)) {
				throw new IllegalArgumentException("Expected JSON object");
			}
			JSONObject dataObj = JSONObject.class.cast(next);
			if (!dataObj.containsKey("pt")) {
				throw new IllegalArgumentException("Missing 'pt' key from data object");
			}
			return dataObj.getJSONArray("pt");

		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent row", e);
		}
	}
}
