package com.ibm.bi.predict.source.builder.endorresultset;

import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnFormat;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;

/**
 * Builds the {@link ColumnMetaData} and {@link ColumnGroup} instances for an
 * Endor data set. Additional required Endor metadata is retained for use by
 * the {@link EndorRow} objects that subsequently parse raw data values.
 */
public class EndorMetadata
{
    /**
     * Keeps the grouping per data item; the flat column metadata below follows the same order.
     */
    private final List<List<EndorDataItem>> endorItems;
    private final List<ColumnGroup> columnGroups;
    private final List<ColumnMetaData> columnMetaData;

    /**
     * @param endorItems
     * @param columnGroups
     * @param columnMetaData
     */
    private EndorMetadata(final List<List<EndorDataItem>> endorItems,
                          final List<ColumnGroup> columnGroups,
                          final List<ColumnMetaData> columnMetaData)
    {
        this.endorItems = endorItems;
        this.columnGroups = columnGroups;
        this.columnMetaData = columnMetaData;
    }

    /**
     * @return the parsed {@link EndorDataItem} instances
     */
    public List<List<EndorDataItem>> endorItems()
    {
        return endorItems;
    }

    /**
     * @return a list of the column groups that map original variables to
     *         statistics on those variables.
     */
    public List<ColumnGroup> columnGroups()
    {
        return columnGroups;
    }

    /**
     * @return the metadata for the (regular/raw) column data returned by the
     *         Endor system.
     */
    public List<ColumnMetaData> columnMetaData()
    {
        return columnMetaData;
    }

    /**
     * @param dataItems the JSONArray containing the dataItems objects within
     *            the original Endor JSON data set.
     * @param rolesById a map from the statistic ids to the equivalent
     *            {@link RoleType} instances.
     * 
     * @return An {@link EndorMetadata} object describing the statistics that
     *         compose each column in the Endor data set.
     * 
     * @throws JSONException
     */
    public static EndorMetadata parse(final JSONArray dataItems,
                                      final Map<String, RoleType> rolesById,
                                      final Map<String, List<Tuple<String, Double>>> conceptsByUid,
                                      final int rowCount) throws JSONException
    {
        // Order matters here. Metadata needs the parsed items to assign column indices, and the
        // groups need the identifiers that metadata creates.
        final List<List<EndorDataItem>> endorItems = EndorDataItem.parse(dataItems);
        final List<List<ColumnMetaData>> columns = generateColumnMetadata(endorItems, conceptsByUid, rowCount);
        final List<ColumnGroup> groups = generateColumnGroups(endorItems, columns, rolesById);
        // The flat list follows column index order, so position i holds column i.
        return new EndorMetadata(endorItems, groups, columns.stream().flatMap(Collection<ColumnMetaData>::stream).collect(Collectors.toList()));
    }

    /**
     * Generate metadata instances for all of the columns in the column groups.
     * 
     * @param endorItems
     * @param conceptsByUid
     * @param rowCount
     * @return
     */
    private static List<List<ColumnMetaData>> generateColumnMetadata(final List<List<EndorDataItem>> endorItems,
                                                                     final Map<String, List<Tuple<String, Double>>> conceptsByUid,
                                                                     final int rowCount)
    {
        final List<List<ColumnMetaData>> result = new ArrayList<>();
        // Not reset per group: groups of 2 and 3 columns get indices 0–1 and 2–4.
        int columnIndex = 0;
        for (final List<EndorDataItem> inputList : endorItems)
        {
            final List<ColumnMetaData> resultList = new ArrayList<>();
            for (final EndorDataItem item : inputList)
            {
                resultList.add(generateColumnMetadata(item, columnIndex, conceptsByUid, rowCount));
                columnIndex++;
            }
            result.add(resultList);
        }
        return result;
    }

    /**
     * @param item
     * @param columnIndex
     * @param conceptsByUid
     * @param rowCount
     * @return
     */
    private static ColumnMetaData generateColumnMetadata(final EndorDataItem item,
                                                         final int columnIndex,
                                                         final Map<String, List<Tuple<String, Double>>> conceptsByUid,
                                                         final int rowCount)
    {
        final FieldType fieldType;
        final List<Category> categories;
        // Any present items, even empty ones, make the column categorical; absent items make it
        // numeric.
        if (item.items().isPresent())
        {
            fieldType = FieldType.CATEGORICAL;
            categories = item.items().get().categories();
        }
        else
        {
            fieldType = FieldType.NUMERICAL;
            categories = null;
        }
        final EndorItemClass itemClass = item.itemClass();
        // All columns, including numeric ones, get string formatting. The concepts are looked up
        // by the data id.
        final ColumnMetaData result = new ColumnMetaData(new ColumnIdentifier(itemClass.itemId(), itemClass.label(), columnIndex),
                                                         rowCount,
                                                         fieldType,
                                                         itemClass.aggregate(),
                                                         categories,
                                                         ColumnFormat.formatForString(),
                                                         buildConcepts(itemClass.dataId(), conceptsByUid));
        // The data id and the category mapping array are kept in column metadata under the
        // parser's keys for later use.
        result.putMetaData(EndorResultSetParser.ENDOR_DATA_ID, itemClass.dataId());
        item.items().ifPresent(items -> result.putMetaData(EndorResultSetParser.CATEGORY_MAPPINGS, items.mappingArray()));
        return result;
    }

    /**
     * @param uid
     * @param conceptsByUid
     * @return
     */
    private static Map<String, Double> buildConcepts(final String uid, final Map<String, List<Tuple<String, Double>>> conceptsByUid)
    {
        final List<Tuple<String, Double>> concepts = conceptsByUid.getOrDefault(uid, Collections.emptyList());
        // A uid with no entry yields no concepts. Two tuples with the same concept name for one
        // uid make toMap throw.
        return concepts.stream().collect(Collectors.toMap(v -> v._1, v -> v._2));
    }

    /**
     * Generate the column group metadata instances for all of the column groups
     * - including the statistics that relate to each original target column.
     * 
     * @param endorItems
     * @param columnGroups
     * @param rolesById
     * @return
     */
    private static List<ColumnGroup> generateColumnGroups(final List<List<EndorDataItem>> endorItems,
                                                          final List<List<ColumnMetaData>> columnGroups,
                                                          final Map<String, RoleType> rolesById)
    {
        final List<ColumnGroup> result = new ArrayList<>();
        for (int i = 0; i < endorItems.size(); i++)
        {
            final List<EndorDataItem> items = endorItems.get(i);
            final List<ColumnMetaData> group = columnGroups.get(i);
            // A group with no columns gets an empty id. Otherwise the first column's group id is
            // used; columns share it only when the outer id was present.
            final String id = items.isEmpty() ? "" : items.get(0).itemClass().groupId();
            final HashSet<Enum> properties = new HashSet<>();
            // Groups whose id has no role get no properties.
            final RoleType r = rolesById.get(id);
            if (r != null)
            {
                properties.add(r);
            }
            result.add(new ColumnGroup(id, id, properties, group.stream().map(ColumnMetaData::identifier).collect(Collectors.toList())));
        }
        return result;
    }
}
