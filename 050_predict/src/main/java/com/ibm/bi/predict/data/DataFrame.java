/*
 * Holds prepared columns as one DataArray per field, with matching metadata and category counts,
 * and puts the target at index 0 when present, as DataPrep.makeFrame builds it. Accessors read
 * straight from the columns by field and row index. Iteration yields whole rows from a row-major
 * copy that is built on demand and kept behind a SoftReference, so the collector can reclaim it.
 */
package com.ibm.bi.predict.data;

import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

public class DataFrame implements Iterable<double[]> {

	/**
	 * This array runs parallel to fieldMeta and fieldCategories: position i in each describes the
	 * same field.
	 */
	private final DataArray[] columns;
	private final List<Integer> fieldCategories;
	private final List<DataColumn.ColumnMeta> fieldMeta;
	private final boolean hasTarget;
	/**
	 * This starts empty and iterator fills it; the collector may clear it at any time, which only
	 * causes a rebuild.
	 */
	private SoftReference<double[][]> records;

	public DataFrame(List<DataColumn.ColumnMeta> fieldMeta, List<Integer> fieldCategories, DataArray[] columns, boolean hasTarget) {
		this.columns = columns;
		this.fieldCategories = fieldCategories;
		this.fieldMeta = fieldMeta;
		this.hasTarget = hasTarget;
		records = new SoftReference<>(null);
	}

	public int getNumFields() {
		return fieldMeta.size();
	}

	public int getNumRows() {
		// The row count is taken from the first column, so all columns are expected to share one
		// length; with no columns it is 0.
		return columns.length > 0 ? columns[0].size() : 0;
	}

	public int[] getDriversIndexes() {
		// With a target, the drivers are every position after 0, so 4 fields give [1, 2, 3];
		// without one, every field is a driver, giving [0, 1, 2, 3].
		return hasTarget ? IntStream.range(1, fieldMeta.size()).toArray() : IntStream.range(0, fieldMeta.size()).toArray();
	}

	public int getFieldCategories(int i) {
		return fieldCategories.get(i);
	}

	public String getFieldName(int i) {
		return fieldMeta.get(i).getId();
	}

	public FieldType getFieldType(int i) {
		return fieldMeta.get(i).getType();
	}

	public AggregationType getAggregationType(int i) {
		return fieldMeta.get(i).getAggregationType();
	}

	public double getValue(int fieldIndex, int rowIndex) {
		return columns[fieldIndex].value(rowIndex);
	}

	public String getFieldLabel(int i) {
		return fieldMeta.get(i).getLabel();
	}

	public String getTargetFieldName() {
		return hasTarget ? getFieldName(getTargetIndex()) : null;
	}

	public int getTargetIndex() {
		return hasTarget ? 0 : -1;
	}

	public FieldType getTargetType() {
		return getFieldType(getTargetIndex());
	}

	@Override
	public Iterator<double[]> iterator() {
		// The cached matrix is read once into a local, so a collection between the null check and
		// the use cannot null it.
		double[][] rows = records.get();
		if(rows == null) {
			rows = new double[getNumRows()][getNumFields()];
			for(int i = 0; i < rows.length; i++) {
				for(int j = 0; j < rows[i].length; j++) {
					rows[i][j] = columns[j].value(i);
				}
			}
			records = new SoftReference<>(rows);
		}
		// The iterator hands out the cached row arrays themselves, so writing into a returned row
		// changes later iterations until the cache is dropped.
		return Arrays.asList(rows).iterator();
	}

}
