/*
 * Holds one or more JsonStatDimension objects, with the first dimension supplying the id,
 * categories and child map for the whole group.
 */
package com.ibm.bi.predict.dataaccess.jsonstat;

import java.util.List;
import java.util.Map;

public class JsonStatSeriesHierarchy {
	private final JsonStatDimension[] dims;
	/**
	 * Captured from the first dimension at construction, whereas getChildMap asks that dimension
	 * again on each call.
	 */
	Map<String, List<String>> childMap;
	
	/**
	 * The array must hold at least one dimension, because element 0 is read here.
	 */
	public JsonStatSeriesHierarchy(JsonStatDimension [] dims) {
		this.dims = dims;
		childMap = dims[0].getChildMap();
	}
	
	public JsonStatSeriesHierarchy(JsonStatDimension dim) {
		dims = new JsonStatDimension[1];
		dims[0] = dim;
		childMap = dims[0].getChildMap();
	}
	
	public Map<String, List<String>> childMap() {
		return childMap;
	}
	   
	public JsonStatDimension[] getDims() {
		return dims;
	}
	
	public JsonStatDimension getDim(int i) {
		return dims[i];
	}

	public String getId() {
		return dims[0].getId();
	}

	public String[] getCategories() {
		return dims[0].getCategories();
	}

	public Map<String, List<String>> getChildMap() {
		return dims[0].getChildMap();
	}
	   

}
