/*
 * Adapts a DataSource to the MetaData interface, where each field is one column group of the
 * source and each group points into the source's flat list of column metadata. Public methods take
 * a group position, resolve it with columnGroup, then turn each ColumnIdentifier's index into a
 * ColumnMetaData with column; both steps range-check and throw IllegalDataAccessRequest.
 * Single-valued queries read only the group's first column, while the list queries cover every
 * column in the group. Field types, category counts, resolved columns and joined category labels
 * are cached per position in maps that nothing clears, so they keep their first computed values
 * for the life of the object.
 */
package com.ibm.bi.predict.dataaccess.wrappers;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.ColumnRelationship;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.LabeledIdentifier;
import com.ibm.bi.predict.source.SourceMetaData;
import com.ibm.bi.predict.source.SourceProperty;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Implements the MetaData interface based on a SourceMetaData object.
 */
public class SourceMetaDataAsMetaData implements MetaData {
    private static final Logger logger = PredictLoggerFactory.getLogger(SourceMetaDataAsMetaData.class);
    private final DataSource dataSource;
    private final SourceMetaData metadata;
    /**
     * Maps a (statistic name, source column index) pair to the index of the column holding that
     * statistic; it is built once in the constructor from the source relationships.
     */
    private final Map<Tuple<String, Integer>, Integer> statsMap;
    private final Map<String, String> fieldIdToDataType; // data type per field identifier, takes precedence over the column's own type
    /**
     * The four maps below are lazily filled caches keyed by group position, or by group and
     * category position.
     */
    private final Map<Integer, FieldType> fieldTypesByIndex = new HashMap<>();
    private final Map<Integer, Integer> categoryCountsByIndex = new HashMap<>();
    private final Map<Integer, List<ColumnMetaData>> columnsByIndex = new HashMap<>();
    private final Map<Tuple<Integer, Integer>, String> categoryLabelByIndex = new HashMap<>();

    /**
     * Null until setConcepts supplies a map or getConceptsMap builds one; getConcepts does not
     * read it.
     */
    private Map<String, List<Tuple<String, Double>>> concepts;

    public SourceMetaDataAsMetaData(final DataSource dataSource) {
        this.dataSource = dataSource;
        this.metadata = dataSource.meta();
        this.statsMap = buildStatsMap(dataSource);
        this.fieldIdToDataType = Collections.emptyMap();
    }

    public SourceMetaDataAsMetaData(final DataSource dataSource, final Map<String, String> fieldIdToDataType) {
        this.dataSource = dataSource;
        this.metadata = dataSource.meta();
        this.statsMap = buildStatsMap(dataSource);
        this.fieldIdToDataType = fieldIdToDataType;
    }

    @Override
    public int rowCount() {
        return metadata.rowCount();
    }

    @Override
    public int fieldCount() {
        // Counts groups rather than raw columns, so a group of several columns is one field and
        // every group position must be below this value.
        return dataSource.groups().size();
    }

    @Override
    public String getFieldIdentifier(final int columnIndex) {
        return columnGroup(columnIndex).id().toString();
    }

    @Override
    public String getFieldCategoryIdentifier(final int columnIndex, final int categoryIndex) {
        // Only the group's first column is consulted; the warning is the only sign that the other
        // columns are ignored.
        if (itemsInField(columnIndex) > 1) {
            logger.warn("Trying to get single category identifier of multiple fields");
        }
        final ColumnMetaData firstColumn = column(columnGroup(columnIndex).columns().get(0));
        return columnCategory(firstColumn, categoryIndex).id().toString();
    }

    @Override
    public String getFieldDisplayLabel(final int columnIndex) {
        if (itemsInField(columnIndex) > 1) {
            logger.warn("Trying to get single label of multiple fields");
        }

        // All column labels are joined, so a group with columns labelled "Year" and "Month" yields
        // "Year - Month" even after the warning.
        return columnGroup(columnIndex).columns().stream()
                .map(LabeledIdentifier::label)
                .collect(Collectors.joining(" - "));
    }

    @Override
    public String getFieldCategoryLabel(final int columnIndex, final int categoryIndex) {
        // Example: a two-column group whose category 0 resolves to "Red" and "Small" gives
        // "Red|Small", which is stored so later calls skip the lookup.
        return categoryLabelByIndex.computeIfAbsent(
                Tuple.of(columnIndex, categoryIndex),
                c -> String.join("|", getFieldCategoryLabels(columnIndex, categoryIndex)));
    }

    @Override
    public FieldType getFieldType(final int columnIndex) {
        // An entry in the override map, looked up by the group identifier, wins and is parsed on
        // every call; otherwise the first column's type is computed once and cached.
        final String datatype = fieldIdToDataType.get(getFieldIdentifier(columnIndex));
        if (datatype != null) {
            return FieldType.fromString(datatype);
        }
        return fieldTypesByIndex.computeIfAbsent(columnIndex, c -> columns(columnIndex).get(0).type());
    }

    @Override
    public int getFieldCategories(final int columnIndex) {
        final FieldType fieldType = getFieldType(columnIndex);
        // Only categorical and datetime fields have categories; every other type throws before the
        // cache is touched.
        if ((fieldType != FieldType.CATEGORICAL) && (fieldType != FieldType.DATETIME)) {
            throw new IllegalDataAccessRequest("Attempting to access categories on non-categorical field");
        }

        // The count is the product of the columns' category counts, capped by the row count.
        // Example: columns with 4 and 5 categories give 20, but with 12 rows the result is 12. A
        // column with no category list counts 0, which makes the product 0.
        return categoryCountsByIndex.computeIfAbsent(columnIndex, c -> {
            final int categoryCount = columns(columnIndex).stream()
                    .map(ColumnMetaData::categoryCount)
                    .reduce(1, (acc, v) -> acc * v);

            return Math.min(rowCount(), categoryCount);
        }).intValue();
    }

    @Override
    public StatisticStatus getStatisticStatus(final String statisticName, final int columnIndex) {
        // A statistic is available only when every column of the group has a relationship for it,
        // so one missing column makes the whole field unavailable; an empty group reports
        // AVAILABLE.
        for (ColumnIdentifier id : columnGroup(columnIndex).columns()) {
            if (!statsMap.containsKey(Tuple.of(statisticName, id.index()))) {
                return StatisticStatus.UNAVAILABLE;
            }
        }
        return StatisticStatus.AVAILABLE;
    }

    @Override
    public List<Tuple<String, Double>> getConcepts(final int columnIndex) {
        ColumnIdentifier firstColumn = columnGroup(columnIndex).columns().get(0);
        // Reads the first column's own concept map directly, so a map passed to setConcepts has no
        // effect here.
        return conceptsMapToList(column(firstColumn).concepts());
    }

    @Override
    public void setConcepts(final Map<String, List<Tuple<String, Double>>> concepts) {
        // Replaces the cached map; passing null makes the next getConceptsMap call rebuild it from
        // the columns.
        this.concepts = concepts;
    }

    @Override
    public Map<String, List<Tuple<String, Double>>> getConceptsMap() {
        if (concepts == null) {
            concepts = buildConceptsMap();
        }
        return concepts;
    }

    @Override
    public AggregationType getFieldAggregation(final int columnIndex) {
        final List<ColumnIdentifier> columnIdentifiers = columnGroup(columnIndex).columns();
        return column(columnIdentifiers.get(0)).aggregation();
    }

    @Override
    public boolean isClippedData() {
        return metadata.hasCharacteristic(SourceProperty.clipped);
    }

    @Override
    public List<String> getFieldIdentifiers(final int columnIndex) {
        return columnGroup(columnIndex).columns().stream()
                .map(LabeledIdentifier::id)
                .map(Objects::toString)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getFieldDisplayLabels(final int columnIndex) {
        return columnGroup(columnIndex).columns().stream()
                .map(LabeledIdentifier::label)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getUniqueIdentifiersMap(final int columnIndex) {
        // Keys are column identifiers and values the string form of each column's "endor_data_id"
        // metadata, so every column must carry that key; Collectors.toMap throws
        // IllegalStateException if two columns share an identifier.
        return columns(columnIndex).stream()
                .collect(Collectors.toMap(cmd -> cmd.identifier().id().toString(),
                        cmd -> cmd.getMetaData("endor_data_id").toString()));
    }

    @Override
    public List<String> getFieldCategoryLabels(final int columnIndex, final int categoryIndex) {
        return columnCategories(columnIndex, categoryIndex).stream()
                .map(LabeledIdentifier::label)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getFieldCategoryIdentifiers(final int columnIndex, final int categoryIndex) {
        return columnCategories(columnIndex, categoryIndex).stream()
                .map(LabeledIdentifier::id)
                .map(Objects::toString)
                .collect(Collectors.toList());
    }

    @Override
    public List<AggregationType> getFieldCategoryAggregations(final int columnIndex, final int categoryIndex) {
        // A category without "aggregate" metadata passes null to AggregationType.fromString, so
        // the list still has one entry per column in group order.
        return columnCategories(columnIndex, categoryIndex).stream()
                .map(cat -> {
                    if (cat.containsMetaData("aggregate")) {
                        return cat.getMetaData("aggregate").toString();
                    }
                    return null;
                })
                .map(AggregationType::fromString)
                .collect(Collectors.toList());
    }

    @Override
    public int itemsInField(final int columnIndex) {
        return columnGroup(columnIndex).columns().size();
    }

    private List<ColumnMetaData> columns(final int columnIndex) {
        // Resolves and caches the group's columns in group order; an invalid position throws
        // inside the mapping function, so nothing is cached for it.
        return columnsByIndex.computeIfAbsent(columnIndex,
                c -> columnGroup(columnIndex).columns().stream()
                        .map(this::column).collect(Collectors.toList()));
    }

    private List<Category> columnCategories(final int columnIndex, final int categoryIndex) {
        final List<Category> categories = new ArrayList<>();
        // Builds one category per column, in group order, all taken at the same category position;
        // a position past any column's list throws from List.get.
        for (int i = 0; i < itemsInField(columnIndex); ++i) {
            ColumnMetaData col = column(columnGroup(columnIndex).columns().get(i));
            categories.add(columnCategory(col, categoryIndex));
        }
        return categories;
    }

    private Category columnCategory(final ColumnMetaData col, final int categoryIndex) {
        // "category_mappings" holds an int array that redirects a category position into the
        // column's own list; for example mapping {2, 0, 1} sends position 0 to the column's third
        // category. Without the key the position is used as is.
        if (col.containsMetaData("category_mappings")) {
            int[] mapping = (int[]) col.getMetaData("category_mappings");
            int cat = mapping[categoryIndex];
            return col.categories().get(cat);
        } else {
            return col.categories().get(categoryIndex);
        }
    }

    private ColumnMetaData column(final ColumnIdentifier id) {
        final int columnIndex = id.index();
        // Checks against the source's column metadata list rather than the group count, because
        // identifier indices address that flat list.
        if (columnIndex < 0 || columnIndex >= metadata.columnMetaData().size()) {
            throw new IllegalDataAccessRequest("Invalid column index: " + columnIndex);
        } else {
            return metadata.columnMetaData().get(columnIndex);
        }
    }

    private ColumnGroup columnGroup(final int columnIndex) {
        // Range-checks the group position so callers get IllegalDataAccessRequest rather than an
        // index exception from the group list.
        final int size = fieldCount();
        if (columnIndex < 0 || columnIndex >= size) {
            throw new IllegalDataAccessRequest("Invalid column index: " + columnIndex);
        } else {
            return dataSource.groups().get(columnIndex);
        }
    }

    private List<Tuple<String, Double>> conceptsMapToList(final Map<String, Double> map) {
        // The resulting list keeps the iteration order of the map it is given.
        return map.entrySet().stream()
                .map(e -> Tuple.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    private static Map<Tuple<String, Integer>, Integer> buildStatsMap(final DataSource dataSource) {
        final Map<Tuple<String, Integer>, Integer> result = new HashMap<>();
        // Only relationships whose name starts with "statistic:" count; for example
        // "statistic:mean" from column 3 to column 7 stores ("mean", 3) -> 7. A repeated key keeps
        // the last relationship seen.
        for (ColumnRelationship r : dataSource.meta().relationships()) {
            if (r.relationship().startsWith("statistic:")) {
                result.put(Tuple.of(r.relationship().substring("statistic:".length()), r.A().index()), r.B().index());
            }
        }
        return result;
    }

    private Map<String, List<Tuple<String, Double>>> buildConceptsMap() {
        final Map<String, List<Tuple<String, Double>>> conceptsMap = new HashMap<>();
        // Keys come from each column's "endor_data_id" metadata; columns without concepts are left
        // out, and a repeated key keeps the list of the column visited later.
        dataSource.groups().forEach(group -> {
            for (final ColumnIdentifier id : group.columns()) {
                final ColumnMetaData col = column(id);
                final String mapKey = col.getMetaData("endor_data_id").toString();
                final List<Tuple<String, Double>> l = col.concepts().entrySet().stream()
                        .map(e -> Tuple.of(e.getKey(), e.getValue()))
                        .collect(Collectors.toList());
                if (!l.isEmpty()) {
                    conceptsMap.put(mapKey, l);
                }
            }
        });
        return conceptsMap;
    }
}
