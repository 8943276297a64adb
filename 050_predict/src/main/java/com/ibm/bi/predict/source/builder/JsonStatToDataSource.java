/*
 * Converts a JSON-stat document into a DataSource with one column per dimension, in "id" order,
 * plus a trailing numeric "value" column. parse validates the document first, then builds the
 * column metadata, one row per entry of "value", and column groups keyed by role. Each row decodes
 * its flat ordinal into one category position per dimension (last dimension varying fastest);
 * asking a row for the index just past the dimensions returns the measure. Apart from the json
 * field no state is kept, so the helpers re-read the document each time they are called.
 */
package com.ibm.bi.predict.source.builder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnFormat;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.Row;
import com.ibm.bi.predict.source.SourceMetaData;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class JsonStatToDataSource {

    /**
     * Id and label of the measure column appended after all dimension columns.
     */
    private static final String VALUES_COLUMN_ID = "value";

    private final JSONObject json;

    public JsonStatToDataSource(final JSONObject json) {
        this.json = json;
    }

    /**
     * Validation must come first: the helpers below call getObject and getArray on "role",
     * "dimension" and "value" and assume those keys exist with the right types.
     */
    public DataSource parse() {
        JsonStatValidator.make(json).validate();
        List<ColumnMetaData> columnMeta = getColumns();

        return new DataSource(getSourceMetaData(columnMeta), getRows(), getColumnGroups(columnMeta));
    }

    private List<ColumnMetaData> getColumns() {
        List<String> ids = JsonHelpers.getStringList(json, "id");

        // Column index i is the position of the id in the "id" array, which is also the position
        // of that dimension in each row's decoded indices.
        List<ColumnMetaData> columnMeta = IntStream
                .range(0, ids.size())
                .mapToObj(i -> columnWithIdAndIndex(ids.get(i), i))
                .collect(Collectors.toList());

        // The measure column gets index equal to the number of dimensions, matching the index ==
        // indices.length case in Row.valueAt.
        columnMeta.add(
                new ColumnMetaData(
                        ColumnIdentifier.make(VALUES_COLUMN_ID, VALUES_COLUMN_ID, columnMeta.size()),
                        rowCount(),
                        FieldType.NUMERICAL,
                        AggregationType.NONE,
                        null,
                        ColumnFormat.formatForString(),
                        Collections.emptyMap()));
        return columnMeta;
    }

    private SourceMetaData getSourceMetaData(final List<ColumnMetaData> columnMeta) {
        return new SourceMetaData(columnMeta);
    }

    /**
     * Each tuple from "value" pairs a flat ordinal (_1) with its number (_2); the ordinal is
     * decoded once per row and captured by the anonymous Row.
     */
    private Collection<Row> getRows() {
        List<Integer> sizes = JsonHelpers.getIntList(json, "size");
        List<Tuple<Integer, Double>> ordinalValueTuples = JsonHelpers.getKeyValueTuples(json, "value");
        List<String> ids = JsonHelpers.getStringList(json, "id");

        // Computed once and shared by every row, rather than rebuilt on each categoryAt call.
        Map<String, List<Category>> categoriesById = categoriesById();

        return IntStream.range(0, ordinalValueTuples.size()).mapToObj(i -> {
            int[] indices = indexToIndices(ordinalValueTuples.get(i)._1, sizes);
            return new Row() {
                @Override
                public double valueAt(int index) {
                    // For a dimension column the value is the category's position within that
                    // dimension as a double, not its label; e.g. decoded indices [1, 2] give
                    // valueAt(1) == 2.0.
                    if (index >= 0 && index < indices.length) {
                        return indices[index];
                    } else if (index == indices.length) {
                        return ordinalValueTuples.get(i)._2;
                    } else {
                        throw new IllegalArgumentException("Invalid index. Index is out of bounds - index=" + index);
                    }
                }

                @Override
                public Category categoryAt(int index) {
                    // Only dimension columns have categories; asking for the measure column's
                    // index lands in the out-of-bounds branch.
                    if (index >= 0 && index < indices.length) {
                        int catIdx = indices[index];
                        List<Category> categories = categoriesById.get(ids.get(index));
                        if (categories != null) {
                            // catIdx is a position in the list built by categoriesById(String), so
                            // that list's order must match the order the ordinals were encoded in.
                            return categories.get(catIdx);
                        }
                        throw new IllegalStateException("Cannot access categories of field at position " + index);
                    } else {
                        throw new IllegalArgumentException("Invalid index. Index is out of bounds - index=" + index);
                    }
                }
            };
        }).collect(Collectors.toList());
    }

    /**
     * Groups every dimension column by role into exactly four groups: "time", "other", "metric"
     * and "value". A dimension with no role, or with a role outside those names, goes to "other",
     * and the measure column alone forms "value". ImmutableMap.of keeps insertion order, so groups
     * come out in the order time, other, metric, value; the map is fixed but the lists inside it
     * are mutable. Collectors.toMap would throw on a repeated id; the validator rejects duplicates
     * beforehand.
     */
    private List<ColumnGroup> getColumnGroups(final List<ColumnMetaData> columnMeta) {
        Map<String, ColumnMetaData> columnsById = columnMeta.stream()
                .collect(Collectors.toMap(col -> (String) col.identifier().id(), Function.identity()));

        Map<String, List<ColumnIdentifier>> columnGroups = ImmutableMap.of("time", Lists.newArrayList(),
                "other", Lists.newArrayList(),
                "metric", Lists.newArrayList(),
                "value", Lists.newArrayList());
        JSONArray ids = JsonHelpers.getArray(json, "id");
        Iterator<?> iter = ids.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            // If a dimension appears under several roles, the first role key met while iterating
            // the "role" object wins.
            String role = definedRoleOfDimension(id).orElse("other");
            ColumnIdentifier column = columnsById.get(id).identifier();
            if (columnGroups.containsKey(role)) {
                columnGroups.get(role).add(column);
            } else {
                columnGroups.get("other").add(column);
            }
        }
        columnGroups.get("value").add(columnsById.get("value").identifier());
        return columnGroups.entrySet().stream().map(e ->
                new ColumnGroup(e.getKey(), e.getKey(),
                        Collections.singleton(ColumnGroupType.fromString(e.getKey())),
                        e.getValue())).collect(Collectors.toList());
    }

    /**
     * Scans each role array in turn and returns the first role whose ids include the given id, or
     * empty when none does.
     */
    private Optional<String> definedRoleOfDimension(final String id) {
        JSONObject roles = JsonHelpers.getObject(json, "role");
        Iterator<?> iter = roles.keys();
        while (iter.hasNext()) {
            String role = (String) iter.next();
            Set<String> idsByRole = JsonHelpers.getStringSet(roles, role);
            if (idsByRole.contains(id)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }

    /**
     * The label falls back to the id when the dimension has no "label" string. Dimensions in the
     * time role also get a single concept entry with weight 1.0; all others get none.
     * dimensionById throws when the dimension or its "category" is missing.
     */
    private ColumnMetaData columnWithIdAndIndex(final String id, final int index) {
        JSONObject dimension = dimensionById(id);
        String label = JsonHelpers.optString(dimension, "label").orElse(id);
        Map<String, Double> concepts = roleContains("time", id) ?
                Collections.singletonMap("http://www.ibm.com/ontologies/waca/domain/common#Period", 1.0d) :
                Collections.emptyMap();
        return new ColumnMetaData(
                ColumnIdentifier.make(id, label, index),
                rowCount(),
                fieldTypeById(id),
                AggregationType.NONE, categoriesById(id), ColumnFormat.formatForString(), concepts);
    }

    /**
     * Relies on the role object having an array under the given name; the validator guarantees
     * that for "time", the only role this is called with.
     */
    private boolean roleContains(final String role, final String id) {
        JSONObject roles = JsonHelpers.getObject(json, "role");
        JSONArray roleIds = JsonHelpers.getArray(roles, role);
        return roleIds.contains(id);
    }

    /**
     * Throws IllegalDataAccessRequest when the dimension or its "category" object is missing, so
     * every caller sees those two as preconditions.
     */
    private JSONObject dimensionById(final String id) {
        JSONObject dimensions = JsonHelpers.getObject(json, "dimension");
        if (!JsonHelpers.hasObjectKey(dimensions, id)) {
            throw new IllegalDataAccessRequest("Missing required dimension - id=" + id);
        }
        JSONObject dimension = JsonHelpers.getObject(dimensions, id);
        if (!JsonHelpers.hasObjectKey(dimension, "category")) {
            throw new IllegalDataAccessRequest("Missing categories for dimension - id=" + id);
        }
        return dimension;
    }

    /**
     * A dimension listed in the time role is DATETIME whatever its categories look like. Any other
     * dimension is CATEGORICAL if its category object has "index" or "label"; otherwise this
     * throws. NUMERICAL is never returned for a dimension.
     */
    private FieldType fieldTypeById(final String id) {
        JSONObject roles = JsonHelpers.getObject(json, "role");
        if (roles.containsKey("time")) {
            List<String> timeIds = JsonHelpers.getStringList(roles, "time");
            if (timeIds.contains(id)) {
                return FieldType.DATETIME;
            }
        }

        JSONObject categories = JsonHelpers.getObject(dimensionById(id), "category");
        if (categories.containsKey("index") || categories.containsKey("label")) {
            return FieldType.CATEGORICAL;
        } else {
            throw new IllegalDataAccessRequest("Dimension categories must contain index or label");
        }
    }

    /**
     * Builds a map in "id" order from dimension id to its ordered categories. Since fieldTypeById
     * returns DATETIME or CATEGORICAL or throws, the filter keeps every dimension. The merge
     * function keeps the later entry, but validated ids are unique.
     */
    private Map<String, List<Category>> categoriesById() {
        List<String> ids = JsonHelpers.getStringList(json, "id");

        return ids.stream()
                .filter(id -> fieldTypeById(id) == FieldType.CATEGORICAL || fieldTypeById(id) == FieldType.DATETIME)
                .collect(Collectors.toMap(
                        Function.identity(),
                        this::categoriesById,
                        (prev, next) -> next, LinkedHashMap::new
                ));
    }

    /**
     * Supports four category shapes. An "index" array gives positions by array order. An "index"
     * object maps each category to its position, and the TreeMap sorts by that integer, so
     * {"b":1,"a":0} yields [a, b]; two categories with the same integer leave only the later one.
     * A "label" object with no index is accepted only with exactly one entry; with any other count
     * it falls through to the final throw. A plain "label" string becomes a single category using
     * it as both id and label.
     */
    private List<Category> categoriesById(final String dimensionId) {
        JSONObject catObj = JsonHelpers.getObject(dimensionById(dimensionId), "category");
        Map<String, String> categoryLabels = categoryLabels(dimensionId);

        if (JsonHelpers.hasArrayKey(catObj, "index")) {
            return JsonHelpers.getStringList(catObj, "index")
                    .stream()
                    .map(cat -> new Category(cat, categoryLabels.getOrDefault(cat, cat)))
                    .collect(Collectors.toList());
        } else if (JsonHelpers.hasObjectKey(catObj, "index")) {
            List<Category> categories = new ArrayList<>();
            JSONObject indices = JsonHelpers.getObject(catObj, "index");
            Map<Integer, String> categoriesByIndices = new TreeMap<>();
            for (String category : JsonHelpers.keys(indices)) {
                categoriesByIndices.put(JsonHelpers.getInt(indices, category), category);
            }
            categoriesByIndices.forEach((index, catId) -> {
                Category cat = new Category(catId, categoryLabels.getOrDefault(catId, catId));
                categories.add(cat);
            });
            return categories;
        } else if (JsonHelpers.hasObjectKey(catObj, "label")) {
            if (categoryLabels.size() == 1) {
                return categoryLabels.entrySet().stream()
                        .map(entry -> new Category(entry.getKey(), entry.getValue()))
                        .collect(Collectors.toList());
            }
        } else if (JsonHelpers.hasStringKey(catObj, "label")) {
            String label = JsonHelpers.getString(catObj, "label");
            return Collections.singletonList(new Category(label, label));
        }

        throw new IllegalDataAccessRequest("Dimension category is missing required index and label");
    }

    /**
     * Maps category id to its label string; returns an empty map when "label" is missing or is not
     * an object, so callers fall back to using the id as the label.
     */
    private Map<String, String> categoryLabels(final String dimensionId) {
        JSONObject catObj = JsonHelpers.getObject(dimensionById(dimensionId), "category");
        if (!JsonHelpers.hasObjectKey(catObj, "label")) {
            return Collections.emptyMap();
        }

        JSONObject labelObj = JsonHelpers.getObject(catObj, "label");
        return JsonHelpers.keys(labelObj).stream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        key -> JsonHelpers.getString(labelObj, key)
                ));
    }

    /**
     * Counts the entries in "value": array length in dense mode, key count in sparse mode. Every
     * column reports this same count.
     */
    private int rowCount() {
        return JsonHelpers.hasArrayKey(json, "value")
                ? JsonHelpers.getArray(json, "value").size()
                : JsonHelpers.getObject(json, "value").size();
    }

    /**
     * Decodes a flat ordinal into one index per dimension, the last dimension varying fastest. For
     * sizes [2, 3, 4] the strides are [12, 4, 1], and ordinal 17 gives 17/12 = 1 remainder 5, 5/4
     * = 1 remainder 1, 1/1 = 1, so [1, 1, 1]. It needs at least one dimension, which the
     * validator's non-empty time role ensures.
     */
    private int[] indexToIndices(final int index, final List<Integer> sizes) {
        int[] indices = new int[sizes.size()];
        int[] cSizes = new int[sizes.size()];
        // The last dimension has stride 1; each earlier stride is the next stride times the next
        // dimension's size.
        cSizes[cSizes.length - 1] = 1;
        for (int i = cSizes.length - 2; i >= 0; i--) {
            cSizes[i] = cSizes[i + 1] * sizes.get(i + 1);
        }
        int index2 = index;
        for (int i = 0; i < sizes.size(); i++) {
            indices[i] = index2 / cSizes[i];
            index2 %= cSizes[i];
        }
        return indices;
    }
}
