/*
 * Exposes one JSON input object through the DataAccessProvider interface. The row iterator, the
 * decorator and the metadata all work on the same JSONObject, and the iterator and metadata also
 * share one DataJsonParser, so rows added or reordered by a decorator are seen on the next
 * iteration. close drops the data and parser references, and isReleased reports that.
 */
package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class JsonDataAccessProvider implements DataAccessProvider {

	/**
	 * Built once in the constructor and kept after close, which clears only the other two fields.
	 */
	private final JsonMetaData metadata;

	private JSONObject inputData;

	private DataJsonParser parser;

	public JsonDataAccessProvider(JSONObject inputData) {
		// With no type overrides or concepts, both maps are empty and cannot be modified.
		this(inputData, Collections.<String, String> emptyMap(), Collections.<String, List<Tuple<String, Double>>> emptyMap());
	}

	public JsonDataAccessProvider(JSONObject inputData, Map<String, List<Tuple<String, Double>>> conceptsMap) {
		this(inputData, Collections.<String, String> emptyMap(), conceptsMap);
	}

	public JsonDataAccessProvider(JSONObject inputData, Map<String, String> fieldIdToDataType,
			Map<String, List<Tuple<String, Double>>> conceptsMap) {
		this.inputData = inputData;
		parser = new DataJsonParser(inputData);
		metadata = new JsonMetaData(parser, fieldIdToDataType, conceptsMap);
	}

	@Override
	public DataIterator getDataIterator() {
		try {
			// Reads the same "data" key as DataJsonParser.getRowsArray, but maps a missing key to
			// its own message.
			return new JsonDataIterator(inputData.getJSONArray("data"), parser);
		} catch (JSONException e) {
			throw new IllegalDataAccessRequest("Attempting to access non-existent iterator", e);
		}
	}

	@Override
	public Decorator getDecorator() {
		// A new decorator is made on each call, and every one writes into the same inputData.
		return new JsonDecorator(inputData);
	}

	@Override
	public MetaData getMetaData() {
		return metadata;
	}

	@Override
	public void close() {
		inputData = null;
		parser = null;
	}

	/**
	 * True only after close has run, because the constructor sets both fields.
	 */
	public boolean isReleased() {
		return ((inputData == null) && (parser == null));
	}
}
