/*
 * Exposes a row count and a list of JsonStatField objects through the MetaData interface by
 * indexing into that list. Identifier, type, category count and category label lookups reject
 * column indices outside the list with IllegalDataAccessRequest. Concepts, aggregations and
 * statistic status return fixed answers that do not depend on the fields. Category labels are
 * served only for categorical or datetime fields, and only for indices below the field's category
 * count.
 */
package com.ibm.bi.predict.dataaccess.jsonstat;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link MetaData} interface to wrap Json.Stat metadata
 */
public class JsonStatMetaData implements MetaData {
	/**
	 * The row count is stored as given and is not checked against the fields.
	 */
	private int rowCount;
	private List<JsonStatField> fields;
	
	public JsonStatMetaData(int rowCount, List<JsonStatField> fields) {
		this.rowCount = rowCount;
		this.fields = fields;
	}

	@Override
	public int rowCount() {
		return rowCount;
	}

	@Override
	public int fieldCount() {
		return fields.size();
	}
	
	@Override
	public String getFieldIdentifier(int columnIndex) {
		// Uses the same bounds rule as checkColumnIndex, but throws without a message.
		if (columnIndex < 0 || columnIndex >= fields.size())
			throw new IllegalDataAccessRequest();
		return fields.get(columnIndex).getId();
	}

	@Override
	public FieldType getFieldType(int columnIndex) {
		if (columnIndex < 0 || columnIndex >= fields.size())
			throw new IllegalDataAccessRequest();
		return fields.get(columnIndex).getType();
	}
	
	@Override
	public List<Tuple<String, Double>> getConcepts(int columnIndex) {
		// Only column 0 gets a concept, with weight 1.0; every other index, in range or not, gets
		// an empty list.
		if (columnIndex == 0) {
			return Arrays.asList(new Tuple<>("http://www.ibm.com/ontologies/waca/domain/common#Season", 1.0)); 
		}
		return Collections.emptyList();
	}

	@Override
	public int getFieldCategories(int columnIndex) {
		if (columnIndex < 0 || columnIndex >= fields.size())
			throw new IllegalDataAccessRequest();
		return fields.get(columnIndex).getCategories();
	}

	@Override
	public StatisticStatus getStatisticStatus(String statisticName, int columnIndex) {
		// Every call throws, whatever the arguments.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<AggregationType> getFieldCategoryAggregations(int columnIndex, int categoryIndex) {
		return Collections.emptyList();
	}

	@Override
	public String getFieldCategoryLabel(int columnIndex, int categoryIndex) {
		checkColumnIndex(columnIndex);
		JsonStatField field = fields.get(columnIndex);
		if (field.getType() != FieldType.CATEGORICAL && field.getType() != FieldType.DATETIME) 
			throw new IllegalDataAccessRequest("Requested category label when field was not categorical: " + field.getId());
		// Valid category indices run from 0 to the category count minus one, so a field with 3
		// categories accepts 0, 1 and 2.
		if (!(categoryIndex >= 0 && categoryIndex < field.getCategories()))
			throw new IllegalDataAccessRequest("Illegal category index requested: " + categoryIndex);
		return field.getCategoryValue(categoryIndex);
	}

	@Override
	public AggregationType getFieldAggregation(int columnIndex) {
		return AggregationType.NONE;
	}

	@Override
	public String getFieldDisplayLabel(int columnIndex) {
		checkColumnIndex(columnIndex);
		// The label is the field id plus a suffix, so id geo gives geo_label.
		return String.format("%s_label", fields.get(columnIndex).getId());
	}
	
	private void checkColumnIndex(int columnIndex) {
		if (!(columnIndex >= 0 && columnIndex < fields.size()))
			throw new IllegalDataAccessRequest("Illegal column index requested: " + columnIndex);
	}
}
