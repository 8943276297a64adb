/*
 * Wraps a parsed JSON result set and answers metadata questions about it: column counts and
 * identifiers, display labels, category labels and ids, field types, aggregations, concepts and
 * row count. Each query resolves a column index to the raw column object from the parser, then
 * usually to its "itemClass" object with an "h" array of sub-fields, or to its "items" array of
 * categories whose entries hold a "t" array of tuple members. Malformed JSON and out-of-range
 * indexes surface as IllegalDataAccessRequest. Display labels, category arrays and single category
 * labels are cached per index for the life of the instance.
 */
package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class JsonMetaData implements MetaData {

    private static final Logger LOG = PredictLoggerFactory.getLogger(JsonMetaData.class);

    /**
     * Sentinel label used for a category member when neither "d" nor "u" yields a label.
     */
    private static final String EMPTY_CATEGORY_LABEL = "PREDICTNOVALUECAT_4847aaa3-2eac-4489-b1d8-1ebc8146f1aa_PREDICTNOVALUECAT";
    private static final String ITEMS_KEY = "items";

    /**
     * Source of the raw columns and rows arrays; every lookup goes through it.
     */
    private DataJsonParser parser;
    /**
     * Optional explicit data types keyed by field identifier; these take precedence over the
     * "items" check in getFieldType.
     */
    private Map<String,String> fieldIdToDataType;
    /**
     * Concepts keyed by a field's unique id, the "u" of its first "h" entry, as read by
     * getFieldUniqueId.
     */
    private Map<String, List<Tuple<String,Double>>> conceptsMap;

    /**
     * Caches filled by computeIfAbsent; no shown code removes entries, so they assume the parser's
     * data does not change after first access.
     */
    private final Map<Integer, List<String>> displayLabels = new HashMap<>();
    private final Map<Integer, JSONArray> categoriesByColumnIndex = new HashMap<>();
    private final Map<Tuple<Integer, Integer>, String> categoryLabels = new HashMap<>();

    /**
     * Defaults to no concepts and no explicit data types; the empty maps are only read, and
     * setConcepts replaces rather than mutates conceptsMap.
     */
    public JsonMetaData(DataJsonParser parser){
        this(parser, Collections.<String,List<Tuple<String,Double>>>emptyMap());
    }

    public JsonMetaData(DataJsonParser parser, Map<String, List<Tuple<String,Double>>> conceptsMap){
        this(parser, Collections.<String,String>emptyMap(), conceptsMap);
    }

    public JsonMetaData(DataJsonParser parser, Map<String,String> fieldIdToDataType, Map<String, List<Tuple<String,Double>>> conceptsMap){
        this.parser = parser;
        this.fieldIdToDataType = fieldIdToDataType;
        this.conceptsMap = conceptsMap;
    }

    @Override
    public int fieldCount(){
        return columns().size();
    }

    @Override
    public int getFieldCategories(int columnIdx){
        // Caches the category array, so later calls skip the index check and "items" lookup; a
        // non-categorical column throws on every call because nothing is cached when the
        // computation throws.
        return categoriesByColumnIndex.computeIfAbsent(columnIdx, v -> columnCategories(columnIdx)).size();
    }

    @Override
    public String getFieldCategoryLabel(int columnIndex, int categoryIndex) {
        // Cached per (column, category) pair, unlike getFieldCategoryLabels, which rebuilds its
        // list on each call.
        return categoryLabels.computeIfAbsent(Tuple.of(columnIndex, categoryIndex),
                v -> categoryDisplayLabel(columnCategory(columnIndex, categoryIndex)));
    }

    @Override
    public List<String> getFieldCategoryLabels(int columnIndex, int categoryIndex){
        return categoryDisplayLabels(columnCategory(columnIndex, categoryIndex));
    }

    @Override
    public String getFieldCategoryIdentifier(int columnIndex, int categoryIndex) {
        return categoryUniqueId(columnCategory(columnIndex, categoryIndex));
    }

    @Override
    public String getFieldIdentifier(int columnIdx){
        return columnId(column(columnIdx));
    }
    
    @Override
    public List<String> getFieldIdentifiers(int columnIdx){
        JSONObject field = column(columnIdx);
        List<String> ids = new ArrayList<>();
        // A single sub-field yields the id of the itemClass itself rather than of its one "h"
        // entry; with three "h" entries the result holds three ids, one per entry.
        if (subFieldSize(columnIdx) == 1) {
            return Collections.singletonList(columnId(field));
        }
        for (int i = 0; i < subFieldSize(columnIdx); i++) {
            ids.add(columnId(subField(field, i)));
        }
        return ids;
    }

    @Override
    public String getFieldDisplayLabel(int columnIdx){
        List<String> labels = getFieldDisplayLabels(columnIdx);
        // Only an empty "h" array gives an empty list here, since getFieldDisplayLabels adds one
        // entry per sub-field; otherwise labels such as "Year" and "Month" become "Year - Month".
        if(labels.isEmpty()){
            return getFieldIdentifier(columnIdx);
        }
        return String.join(" - ", labels);
    }

    @Override
    public List<Tuple<String,Double>> getConcepts(int columnIdx) {
        // A null unique id, when getFieldUniqueId fails, simply finds no entry and yields an empty
        // list.
        String fieldId = getFieldUniqueId(columnIdx);
        if(conceptsMap.containsKey(fieldId))
            return conceptsMap.get(fieldId);
        else
            return Collections.emptyList();
    }

    @Override
    public Map<String, String> getUniqueIdentifiersMap(int columnIdx){
        JSONObject field = column(columnIdx);
        Map<String, String> uidMap = new HashMap<>();

        try{
            JSONArray headers = field.getJSONArray("h");
            for(int i=0;i<headers.size();i++){
                JSONObject header = headers.getJSONObject(i);
                // Headers with their own "id" map that id to their "u"; headers without one map
                // the whole field's id instead, so several such headers overwrite one another and
                // only the last "u" survives.
                if(header.containsKey("id")){
                    uidMap.put(header.getString("id"), header.getString("u"));
                }else{
                    uidMap.put(columnId(field), header.getString("u"));
                }
            }
            return uidMap;
        }catch (JSONException e) {
            LOG.debug("Failed to construct map of field IDs to unique IDs.");
            return Collections.emptyMap();
        }
    }

    @Override
    public Map<String, List<Tuple<String, Double>>> getConceptsMap() {
        return conceptsMap;
    }

    @Override
    public List<String> getFieldDisplayLabels(int columnIdx) {
        return displayLabels.computeIfAbsent(columnIdx, v -> {
            JSONObject field = column(columnIdx);
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < subFieldSize(columnIdx); i++) {
                // A sub-field without a "d" label falls back to the whole field's identifier,
                // keeping one entry per sub-field.
                String label = displayLabel(subField(field, i));
                if (label != null) {
                    labels.add(label);
                } else {
                    labels.add(getFieldIdentifier(columnIdx));
                }
            }
            return labels;
        });
    }

    @Override
    public FieldType getFieldType(int columnIdx){
        // The lookup key is the itemClass identifier, while the fallback below inspects the raw
        // column object, because "items" sits on the raw column and not on itemClass.
        String datatype = fieldIdToDataType.get(getFieldIdentifier(columnIdx));
        if(datatype!=null){
            return FieldType.fromString(datatype);
        }else {
            JSONObject field = parser.getColumnObject(columnIdx);
            if (field.containsKey(ITEMS_KEY))
                return FieldType.CATEGORICAL;
            else
                return FieldType.NUMERICAL;
        }
    }

    @Override
    public StatisticStatus getStatisticStatus(String statisticName, int columnIdx){
        try {
            // A statistic counts as available only when some column's id equals "name:fieldId";
            // for statistic "mean" on column "Sales" that is a column with id "mean:Sales".
            String statisticId = createStatisticId(statisticName, columnIdx);
            return hasStatistic(statisticId) ?
                    StatisticStatus.AVAILABLE :
                    StatisticStatus.UNAVAILABLE;
        }
        catch (Exception e){
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    @Override
    public int rowCount() {
        return parser.getRowsArray().size();
    }

    @Override
    public AggregationType getFieldAggregation(int columnIdx) {
        // Only the first sub-field's aggregate is used; stacked fields are logged, not rejected.
        if (subFieldSize(columnIdx) != 1) {
            LOG.warn("Trying to get single aggregation of stacked field - numStacked={}", subFieldSize(columnIdx));
        }
        JSONObject subField = subField(column(columnIdx), 0);
        String aggregationType = subField.optString("aggregate");
        AggregationType type = AggregationType.fromString(aggregationType);
        // An unknown or missing aggregate is rejected here, whereas categoryAggregations keeps
        // whatever fromString returns.
        if (type == null) {
            throw new IllegalDataAccessRequest("Invalid aggregation type:" + aggregationType);
        }
        return type;
    }

    @Override
    public List<AggregationType> getFieldCategoryAggregations(int columnIdx, int categoryIndex) {
        return categoryAggregations(columnCategory(columnIdx, categoryIndex));
    }

    @Override
    public boolean isClippedData() {
        return parser.isClippedData();
    }

    @Override
    public int itemsInField(int columnIdx) {
        return subFieldSize(columnIdx);
    }

    @Override
    public List<String> getFieldCategoryIdentifiers(int columnIdx, int categoryIndex) {
        return categoryUniqueIds(columnCategory(columnIdx, categoryIndex));
    }

    @Override
    public void setConcepts(Map<String, List<Tuple<String, Double>>> concepts) {
        // Copies into a new HashMap so later changes to the caller's map are not seen; the lists
        // inside are shared with the caller.
        conceptsMap = new HashMap<>(concepts);
    }

    private JSONObject column(int columnIdx) {
        // Bounds are checked against the columns array before the parser is asked, so a bad index
        // becomes IllegalDataAccessRequest.
        if (columnIdx < 0 || columnIdx >= fieldCount()) {
            throw new IllegalDataAccessRequest("Invalid column index: " + columnIdx);
        }
        try {
            return parser.getColumnObject(columnIdx).getJSONObject("itemClass");
        } catch (JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private JSONArray columnCategories(int columnIdx) {
        if (columnIdx < 0 || columnIdx >= fieldCount()) {
            throw new IllegalDataAccessRequest("Invalid column index: " + columnIdx);
        }
        JSONObject field = parser.getColumnObject(columnIdx);
        // Presence of "items" is the same test getFieldType uses to call a column categorical.
        if (!field.containsKey(ITEMS_KEY)) {
            throw new IllegalDataAccessRequest("Attempting to access categories on non-categorical field");
        }
        try {
            return field.getJSONArray(ITEMS_KEY);
        }
        catch (JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private JSONObject columnCategory(int columnIdx, int categoryIdx) {
        try {
            final JSONArray categories = columnCategories(columnIdx);
            // Checked explicitly so an out-of-range category index fails with a clear message
            // instead of a library error.
            if (categoryIdx < 0 || categoryIdx >= categories.size()) {
                throw new IllegalDataAccessRequest("Invalid category index: " + categoryIdx);
            }
            return categories.getJSONObject(categoryIdx);
        } catch (JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private JSONArray columns(){
        return parser.getColumnsArray();
    }

    private String columnId(JSONObject column){
        // Falls back from "id" to "u" to "d"; the null check covers the case where the whole chain
        // yields null.
        String id = column.optString("id",column.optString("u",column.optString("d")));
        if (id == null) {
            throw new IllegalDataAccessRequest("All of the id, u, and d properties of an itemClass are null");
        }
        return id;
    }

    private String displayLabel(JSONObject column){
        try{
            // Returning null lets getFieldDisplayLabels substitute the field identifier for an
            // unlabeled sub-field.
            if (column.isNull("d")) {
                return null;
            } else {
                return column.getString("d");
            }
        } catch (JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private String createStatisticId(String statisticName, int columnIdx) {
        // Uses the parser's column id, which hasStatistic also compares against, so both sides of
        // the match come from the same source.
        String fieldId = parser.getColumnId(columnIdx);
        return statisticName + ":" + fieldId;
    }

    private boolean hasStatistic(String statisticId){
        // Linear scan over every column for each status query.
        for(int i = 0; i< columns().size(); i++){
            String fieldId = parser.getColumnId(i);
            if(statisticId.equals(fieldId))
                return true;
        }
        return false;
    }

    /**
     * Re-reads and re-validates the column on every call, and the loops above call it on each
     * iteration.
     */
    private int subFieldSize(int columnIdx) {
        try {
            JSONObject field = column(columnIdx);
            return field.getJSONArray("h").size();
        } catch (JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private JSONObject subField(final JSONObject column, final int subFieldIndex) {
        try {
            return column.getJSONArray("h").getJSONObject(subFieldIndex);
        } catch (final JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private String categoryUniqueId(JSONObject category) {
        // Prefers the first tuple member's "u"; when that is null, the first member's display
        // label stands in.
        return Optional.ofNullable(categoryUniqueIds(category).get(0))
                .orElse(categoryDisplayLabels(category).get(0));
    }

    private String categoryDisplayLabel(JSONObject category) {
        // Joins tuple members with "|", so members labelled "2020" and "Q1" give "2020|Q1".
        return String.join("|", categoryDisplayLabels(category));
    }

    private List<String> categoryUniqueIds(JSONObject category) {
        try {
            final JSONArray catObjs = category.getJSONArray("t");
            final List<String> categoryUniqueIds = new ArrayList<>();
            for (int i = 0; i < catObjs.size(); i++) {
                // Keeps one entry per tuple member, even when "u" is absent, so positions line up
                // with categoryDisplayLabels and categoryAggregations.
                final String uniqueId = catObjs.getJSONObject(i).optString("u");
                categoryUniqueIds.add(uniqueId);
            }
            return categoryUniqueIds;
        }
        catch (final JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private List<String> categoryDisplayLabels(JSONObject category) {
        try {
            final JSONArray catObjs = category.getJSONArray("t");
            final List<String> categoryLabels = new ArrayList<>();
            for (int i = 0; i < catObjs.size(); i++) {
                final JSONObject catObj = catObjs.getJSONObject(i);
                String label = null;
                // "d" wins over "u"; a member with neither, or with a null value, gets
                // EMPTY_CATEGORY_LABEL so every member still has a label.
                if (catObj.containsKey("d")) {
                    label = catObj.optString("d");
                } else if (catObj.containsKey("u")) {
                    label = catObj.optString("u");
                }
                if (label == null) {
                    label = EMPTY_CATEGORY_LABEL;
                }
                categoryLabels.add(label);
            }
            return categoryLabels;
        } catch (final JSONException e) {
            LOG.error(e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private List<AggregationType> categoryAggregations(JSONObject category) {
        try {
            final List<AggregationType> categoryAggregations = new ArrayList<>();
            final JSONArray catObjs = category.getJSONArray("t");
            for (int i = 0; i < catObjs.size(); i++) {
                // Yields one aggregation per tuple member in the same order as the labels.
                final String aggregate = category.getJSONArray("t").getJSONObject(i).optString("aggregate");
                categoryAggregations.add(AggregationType.fromString(aggregate));
            }
            return categoryAggregations;
        } catch (JSONException e) {
            LOG.error("Error while getting field category aggregation - reason = {}", e.getMessage(), e);
            throw new IllegalDataAccessRequest(e.getMessage(), e);
        }
    }

    private String getFieldUniqueId(int columnIdx){
        try{
            JSONObject field = column(columnIdx);
            // Reads the first "h" entry's "u"; any failure, including a bad index, is logged and
            // turned into null rather than thrown, so getConcepts degrades to an empty list.
            return field.getJSONArray("h").getJSONObject(0).getString("u");
        }catch(Exception e){
            LOG.error(e.getMessage(),e);
            return null;
        }
    }



}
