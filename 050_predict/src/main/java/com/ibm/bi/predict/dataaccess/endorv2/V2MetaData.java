/*
 * Answers metadata queries about a tabular result by reading a list of V2Column objects. These
 * queries cover row count, field ids, labels, types, aggregations and category labels. Each column
 * may stack several V2Field entries and lists V2Item objects as its categories. Getters that
 * return a single value take the column's first field and log a warning when the column stacks
 * more than one. Clipping is read from the request parameters, and concepts are always empty.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONObject;

/**
 * An implementation of the {@link com.ibm.bi.predict.dataaccess.MetaData} interface, generated from the columns of a
 * v2 edge call.
 */
public class V2MetaData implements MetaData
{
    private final static Logger log = PredictLoggerFactory.getLogger(V2MetaData.class);

    /**
     * Statistic names. getStatisticStatus joins a name like these to a field id with ":" to find
     * the field holding that statistic.
     */
    public final static String ROW_COUNT = "rowCount";
    public final static String SUM_SQR = "sumSqr";

    /**
     * The columnIndex arguments index into this list; an index outside it throws from List.get.
     */
    private final int rowCount;
    private final JSONObject params;
    private final List<V2Column> columns;

    public V2MetaData(int rowCount, JSONObject params, List<V2Column> columns) {
        this.rowCount = rowCount;
        this.params = params;
        this.columns = columns;
    }

    @Override
    public int rowCount()
    {
        return rowCount;
    }

    @Override
    public int fieldCount()
    {
        return columns.size();
    }

    @Override
    public String getFieldIdentifier(int columnIndex)
    {
        // StackedFields are not currently supported, but provide a broad warning when trying to access properties
        // that are associated with an individual field.
        final V2Column column = columns.get(columnIndex);
        // With two stacked fields this still returns only the first field's id, after the warning.
        if(column.numFields() != 1) {
            log.warn("Trying to get single aggregation of stacked field - numStacked={}", column.numFields());
        }
        return column.fields().get(0).id();
    }

    @Override
    public List<String> getFieldIdentifiers(int columnIndex)
    {
        return columns.get(columnIndex).fields().stream().map(V2Field::id).collect(Collectors.toList());
    }

    @Override
    public String getFieldDisplayLabel(int columnIndex)
    {
        // Stacked labels are joined in field order, so "Region" and "Year" give "Region - Year".
        return columns.get(columnIndex).fields().stream().map(field -> field.label()).collect(Collectors.joining(" - "));
    }

    @Override
    public FieldType getFieldType(int columnIndex)
    {
        final List<V2Field> fields = columns.get(columnIndex).fields();
        // A column is categorical only when every field has aggregation NONE; one aggregated field
        // makes it numerical. allMatch on an empty field list is true, so a column with no fields
        // counts as categorical.
        final boolean allCategorical = fields.stream().allMatch(field -> field.aggregation() == AggregationType.NONE);

        if(allCategorical) {
            return FieldType.CATEGORICAL;
        }
        else {
            return FieldType.NUMERICAL;
        }
    }

    @Override
    public int getFieldCategories(int columnIndex)
    {
        final V2Column column = this.columns.get(columnIndex);
        // The category count is the number of items listed for the column.
        return column.categories().size();
    }

    @Override
    public StatisticStatus getStatisticStatus(String statisticName, int columnIndex)
    {
        // A statistic is available when any field in any column has the id "<statistic>:<field
        // id>". For example, sumSqr on column field f1 looks for "sumSqr:f1".
        final String statId = statisticName + ":" + getFieldIdentifier(columnIndex);

        for(final V2Column column : columns) {
            for(final V2Field field : column.fields()) {
                if(field.id().equals(statId)) {
                    return StatisticStatus.AVAILABLE;
                }
            }
        }

        return StatisticStatus.UNAVAILABLE;
    }

    @Override
    public List<String> getFieldDisplayLabels(int columnIndex)
    {
        return columns.get(columnIndex).fields().stream().map(V2Field::label).collect(Collectors.toList());
    }

    @Override
    public List<Tuple<String, Double>> getConcepts(int columnIndex)
    {
        return Collections.emptyList();
    }

    @Override
    public Map<String, List<Tuple<String, Double>>> getConceptsMap()
    {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getUniqueIdentifiersMap(int columnIndex)
    {
        // Maps each field id to itself; Collectors.toMap throws IllegalStateException if a column
        // repeats a field id.
        return columns.get(columnIndex).fields().stream().collect(Collectors.toMap(V2Field::id, V2Field::id));
    }

    @Override
    public List<String> getFieldCategoryLabels(int columnIndex, int categoryIndex)
    {
        final List<V2Item> itemsForItemClass = columns.get(columnIndex).categories();
        // categoryIndex selects one item from the column's category list, and each identifier of
        // that item contributes one label.
        return itemsForItemClass.get(categoryIndex).ids().stream().map(V2Identifier::label).collect(Collectors.toList());
    }

    @Override
    public String getFieldCategoryLabel(int columnIndex, int categoryIndex)
    {
        // Two identifiers labelled "A" and "B" give "A|B".
        return String.join("|", getFieldCategoryLabels(columnIndex, categoryIndex));
    }

    @Override
    public String getFieldCategoryIdentifier(int columnIndex, int categoryIndex)
    {
        final List<String> ids = getFieldCategoryIdentifiers(columnIndex, categoryIndex);
        // A category built from two identifiers throws here; callers that need composite
        // categories use getFieldCategoryIdentifiers.
        if(ids.size() != 1) {
            throw new IllegalStateException("Expected item to have one valid category. Found " + ids.size());
        }
        return ids.get(0);
    }

    @Override
    public List<String> getFieldCategoryIdentifiers(int columnIndex, int categoryIndex)
    {
        final List<V2Item> itemsForItemClass = columns.get(columnIndex).categories();
        return itemsForItemClass.get(categoryIndex).ids().stream().map(V2Identifier::uniqueId).collect(Collectors.toList());
    }

    @Override
    public AggregationType getFieldAggregation(int columnIndex)
    {
        // StackedFields are not currently supported, but provide a broad warning when trying to access properties
        // that are associated with an individual field.
        if(itemsInField(columnIndex) != 1) {
            // itemsInField reads the same numFields count as getFieldIdentifier, so the warning
            // fires on the same condition.
            log.warn("Trying to get single aggregation of stacked field - numStacked={}", itemsInField(columnIndex));
        }
        return columns.get(columnIndex).fields().get(0).aggregation();
    }

    @Override
    public List<AggregationType> getFieldCategoryAggregations(int columnIndex, int categoryIndex)
    {
        // The result depends only on the column: one aggregation per stacked field, in field
        // order.
        return columns.get(columnIndex).fields().stream().map(V2Field::aggregation).collect(Collectors.toList());
    }

    @Override
    public boolean isClippedData()
    {
        // Without a hasNext parameter the data counts as complete; when hasNext is present, its
        // boolean value says whether more rows are pending.
        if(params.containsKey("hasNext")) {
            return JsonHelpers.getBoolean(params, "hasNext"); // has more data incoming
        }
        return false;
    }

    @Override
    public int itemsInField(int columnIndex)
    {
        // Every item in a StackedField is contained in one column of data, so numStacked = numColumns
        // In the NormalField case, each column contains only 1 item.
        return columns.get(columnIndex).numFields();
    }
}
