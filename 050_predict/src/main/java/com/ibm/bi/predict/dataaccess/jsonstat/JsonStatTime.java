/*
 * Converts between a flat position and one category index per dimension, treating the dimensions
 * as digits where the last one varies fastest.
 */
package com.ibm.bi.predict.dataaccess.jsonstat;

/**
 * Describes relationship between a time field and covarying fields (such as geography)
 */
public class JsonStatTime {
	private final JsonStatDimension[] dims;
	private final int[] fieldIncrement;
	
	public JsonStatTime(JsonStatDimension[] dims) {
		this.dims = dims;
		fieldIncrement = new int[dims.length];
		
		// Each increment is the product of the category counts of all later dimensions, so counts
		// 3, 4, 5 give increments 20, 5, 1.
		for (int fieldIndex = 0; fieldIndex < dims.length; fieldIndex++) {
			fieldIncrement[fieldIndex] = 1;
			for (int j = fieldIndex+1; j < dims.length; j++) {
				fieldIncrement[fieldIndex] *= dims[j].getCategories().length;
			}
		}
	}
	
	public JsonStatDimension[] getDimensions() {
		return dims;
	}
	
	public JsonStatDimension getDimension(int timeIndex) {
		return dims[timeIndex];
	}
	
	/**
	 * With increments 20, 5, 1, indices 2, 1, 3 give 40 + 5 + 3 = 48.
	 */
	public int getValue(int[] indices) {
		int value = 0;
		for (int i=0; i < dims.length;i++) {
			value += indices[i] * fieldIncrement[i];
		}
		return value;
	}
	
	/**
	 * Reverses getValue: 48 gives 48/20 = 2 remainder 8, then 8/5 = 1 remainder 3, then 3/1 = 3.
	 */
	public int[] getIndices(int value) {
		int[] indices = new int[dims.length];	
		for (int i=0; i < dims.length;i++) {
			indices[i] = value / fieldIncrement[i];
			value = value % fieldIncrement[i];
		}
		return indices;
	}
}
