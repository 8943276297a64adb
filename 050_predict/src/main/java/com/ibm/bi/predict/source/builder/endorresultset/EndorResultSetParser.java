package com.ibm.bi.predict.source.builder.endorresultset;

import com.ibm.bi.predict.source.ColumnRelationship;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.source.SourceMetaData;
import com.ibm.bi.predict.source.SourceProperty;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.utils.Tuple;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Class for parsing an Endor format result set into rows and metadata suitable
 * for use by Predict.
 *
 */
public class EndorResultSetParser
{
    /**
     * Column metadata key holding each column's data id.
     */
    public static final String ENDOR_DATA_ID = "endor_data_id";    
    /**
     * Column metadata key holding the int mapping array of a categorical column.
     */
    public static final String CATEGORY_MAPPINGS = "category_mappings";
    /**
     * Category metadata key for the aggregation type read from an item's "aggregate".
     */
    public static final String CATEGORY_AGGREGATE = "aggregate";
    /**
     * Prepended to a statistic type to name a relationship, for example "statistic:median".
     */
    public static final String  STATISTIC_PREFIX = "statistic:";
    // Internal category value used to represent a category that has
    // neither a "d" nor a "u" value in the input.
    public static final String MISSING_CATEGORY_LABEL = "PREDICTNOVALUECAT_4847aaa3-2eac-4489-b1d8-1ebc8146f1aa_PREDICTNOVALUECAT";
    
    /**
     * Parse an Endor data set and return the rows and metadata.
     * 
     * @param dataset The Endor result set as a set of one or more JSONObjects
     * @param rolesById a map of roles for each statistic type
     * 
     * @return a DataSource object that describes this data set
     * 
     * @throws JSONException
     */
    public static DataSource parse(final JSONObject dataset,
                                   final Map<String, RoleType> rolesById,
                                   final Map<String, List<Tuple<String, Double>>> conceptsByUid)
        throws JSONException
    {
        // A missing "dataItems" or "data" array is treated as empty, giving no columns or no rows.
        final JSONArray dataItems = dataset.optJSONArray("dataItems", new JSONArray());
        final JSONArray dataRows = dataset.optJSONArray("data", new JSONArray());
        // The row count is the number of entries in "data". Metadata is built first because the
        // rows are parsed against its data items.
        final EndorMetadata meta = EndorMetadata.parse(dataItems, rolesById, conceptsByUid, dataRows.size());
        final List<Row> rows = EndorRow.parse(dataRows, meta.endorItems());
        final Set<SourceProperty> properties = new HashSet<>();
        // A true "hasNext" marks the source as clipped.
        if (dataset.optBoolean("hasNext", false))
        {
            properties.add(SourceProperty.clipped);
        }
        final List<ColumnRelationship> relationships = EndorRelationshipsBuilder.buildRelationships(meta);
        final SourceMetaData sourceMeta = new SourceMetaData(meta.columnMetaData(), properties, relationships);
        return new DataSource(sourceMeta, rows, meta.columnGroups());
    }
}
