/*
 * Tests one column's metadata against the field type and aggregate constraints that a rule pattern
 * sets for its target or for a driver. fromJSON reads both constraints as optional strings. A
 * missing constraint is null and accepts any value, but a column whose own type or aggregation is
 * null never matches.
 */
package com.ibm.bi.predict.explore.visrecommender.rules;

import com.ibm.bi.predict.data.DataColumn.ColumnMeta;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.utils.JsonUtils;

import org.apache.commons.json.JSONObject;

/**
 * The match requirements for the target or any driver in the recommender pattern matching object
 */
public class VisRecommenderMetadata
{
	static final String FIELDTYPE_KEY = "fieldType";
	static final String AGGREGATE_KEY = "aggregate";

	final String fieldType;
	final String aggregate;

	VisRecommenderMetadata(String fieldType, String aggregate)
	{
		this.fieldType = fieldType;
		this.aggregate = aggregate;
	}

	boolean matches(ColumnMeta meta)
	{
		return fieldMatches(meta.getType()) && aggregateMatches(meta.getAggregationType());
	}

	private boolean fieldMatches(FieldType t)
	{
		return t != null && (fieldType == null || fieldType.equalsIgnoreCase(t.toString()));
	}

	private boolean aggregateMatches(AggregationType t)
	{
		// The comparison ignores case against the enum's string form, and the last clause also
		// lets "none" match AggregationType.NONE.
		return t != null &&
				(aggregate == null || aggregate.equalsIgnoreCase(t.toString()) ||
						t == AggregationType.NONE && "none".equalsIgnoreCase(aggregate));
	}


	static VisRecommenderMetadata fromJSON(JSONObject obj)
	{
		String fieldType = JsonUtils.getOptionalString(obj, FIELDTYPE_KEY);
		String aggregate = JsonUtils.getOptionalString(obj, AGGREGATE_KEY);

		return new VisRecommenderMetadata(fieldType, aggregate);
	}


}
