package com.ibm.bi.predict.fastpattern.chaid.serialize;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.algorithms.tree.NodeContent;
import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.chaid.summary.SerializedCategoricalSummaryStats;
import com.ibm.bi.predict.fastpattern.chaid.summary.SerializedContinuousSummaryStats;
import com.ibm.bi.predict.fastpattern.exceptions.FastPatternException;
import com.ibm.bi.predict.graph.TreeNode;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Static utility that rebuilds a DecisionTree from its JSON form.
 */
public class TreeDeserializer {

    private static final String JSON_EXCEPTION = "Failed to parse JSON with exception: %s";

    private TreeDeserializer() {
    }

    /**
     * Deserialize a decision tree from a JSON blob that adheres to the following
     * structure:
     *
     * <pre>
     *  {
     *      "results": [
     *          {
     *              "details": {
     *                  "structure": {   // root node
     *                      "value": value           // used to construct the summary stats
     *                      "stdDev": value          // used for a continuous target
     *                      "frequencies": [ ... ]   // used for a categorical target
     *                      "count": count
     *                      "splitField": fieldID    // ID of the field that the NodeContent is split on, read only for non-root nodes
     *                      "splitCondition": { ... } // subnode
     *                      "children": [
     *                          ...
     *                      ]
     *                  }
     *              },
     *              "fields": {
     *                  "inputs": [ ... ],
     *                  "target": { ... } // target
     *              }
     *          }
     *      ]
     *  }
     * </pre>
     *
     * @param serialized
     *            the JSON blob in the above form
     * @return the newly constructed deserialized tree
     *
     * @throws FastPatternException
     *             if any of the elements parsed or referenced do not conform to
     *             the specification above
     */
    public static DecisionTree deserialize(JSONObject serialized) {

        try {
            JSONArray results = serialized.getJSONArray("results");
            // Only the first result entry is read; any further entries are ignored.
            JSONObject json = results.getJSONObject(0);
            JSONObject fields = json.getJSONObject("fields");

            // parse target and inputs
            DataColumn target = getDataColumn(fields.getJSONObject("target"), 0);
            // The target takes column index 0, so the inputs are numbered from 1.
            JSONArray inputArray = fields.getJSONArray("inputs");
            List<DataColumn> predictors = getPredictors(inputArray);

            // parse the complete JSON tree object; root and all its
            // descendents
            JSONObject details = json.getJSONObject("details");
            JSONObject structure = details.getJSONObject("structure");
            // The root has no parent, so its content carries no split field or condition.
            TreeNode<NodeContent> root = makeNode(structure, predictors, target, null);

            return new DecisionTree(root, target);

        } catch (JSONException e) {
            // JSON errors surface as FastPatternException carrying the original exception text.
            throw new FastPatternException(String.format(JSON_EXCEPTION, e));
        }
    }

    private static List<DataColumn> getPredictors(JSONArray json) {
        List<DataColumn> predictors = new ArrayList<>();
        // Starts at 1 because index 0 is the target column.
        int index = 1;

        for (Object obj : json) {
            // Every input entry must be a JSON object, or the cast throws ClassCastException.
            JSONObject jsonObj = (JSONObject) obj;
            DataColumn column = getDataColumn(jsonObj, index);
            predictors.add(column);
            index++;
        }

        return predictors;
    }

    private static DataColumn getDataColumn(JSONObject json, int index) {
        try {
            String id = json.getString("id");
            String label = json.getString("label");
            List<Category> categories = new ArrayList<>();
            FieldType type;
            // The field type comes only from whether "categories" is present. The list order
            // matters, because categorical split conditions refer to categories by position.
            if (json.containsKey("categories")) {
                type = FieldType.CATEGORICAL;
                JSONArray cats = json.getJSONArray("categories");
                for (Object categoryObj : cats) {
                    // Each category must be a JSON string, or the cast fails.
                    categories.add(Category.forString((String) categoryObj));
                }
            } else {
                type = FieldType.NUMERICAL;
            }

            DataColumn.ColumnMeta meta = new DataColumn.ColumnMeta(id, label, type, AggregationType.NONE);
            // The column is built from metadata alone; no row values are supplied.
            return new DataColumn(meta, categories, DataArray.of(null), Collections.emptySet(), index);

        } catch (JSONException e) {
            throw new FastPatternException(String.format(JSON_EXCEPTION, e));
        }
    }

    private static TreeNode<NodeContent> makeNode(JSONObject json, List<DataColumn> predictors, DataColumn target,
            TreeNode<NodeContent> parent) {
        try {
            SummaryStats stats = makeSummaryStats(target.getType(), json);
            NodeContent content = makeNodeContent(json, predictors, parent, stats);
            // The node must exist before its children are built, because each child takes it as
            // its parent.
            TreeNode<NodeContent> currentNode = new TreeNode<NodeContent>("", content, parent);
            TreeNode<NodeContent>[] children = makeChildren(currentNode, json, predictors, target);
            currentNode.setChildren(children);

            return currentNode;

        } catch (JSONException e) {
            throw new FastPatternException(String.format(JSON_EXCEPTION, e));
        }
    }

    private static NodeContent makeNodeContent(JSONObject json, List<DataColumn> predictors,
            TreeNode<NodeContent> parent, SummaryStats stats) throws JSONException {
        if (parent == null) {
            return new SerializedNodeContent(stats);

        } else {
            // construct the various components of the content
            String splitFieldName = json.getString("splitField");
            // "splitCondition" must be a JSON object, or the cast throws ClassCastException.
            JSONObject splitCondition = (JSONObject) json.get("splitCondition");
            // An unknown field id gives null here, and getSplitCondition then rejects it.
            DataColumn splitField = getFieldFromId(splitFieldName, predictors);

            Tuple<List<Category>, Set<Double>> split = getSplitCondition(splitCondition, splitField);
            List<Category> categories = split._1;
            Set<Double> splitValues = split._2;

            return new SerializedNodeContent(stats, splitField, categories, splitValues);
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeNode<NodeContent>[] makeChildren(TreeNode<NodeContent> parent, JSONObject json,
            List<DataColumn> predictors, DataColumn target) {
        try {
            // no children
            if (!json.containsKey("children")) {
                // A leaf has no "children" key and gets null. An empty "children" array gives an
                // empty array instead.
                return null;
            }

            // array of children to enumerate
            JSONArray childrenArray = json.getJSONArray("children");

            // NOTE: generics - arrays of parameterized types cannot be created
            // directly, so a raw array is created and cast
            TreeNode<NodeContent>[] children = (TreeNode<NodeContent>[]) new TreeNode[childrenArray.length()];
            for (int i = 0; i < childrenArray.length(); i++) {
                JSONObject childObject = childrenArray.getJSONObject(i);
                // Recursion depth equals tree depth, so a very deep tree can exhaust the stack.
                TreeNode<NodeContent> child = makeNode(childObject, predictors, target, parent);
                children[i] = child;
            }

            return children;

        } catch (JSONException e) {
            throw new FastPatternException(String.format(JSON_EXCEPTION, e));
        }
    }

    private static SummaryStats makeSummaryStats(FieldType type, JSONObject json) throws JSONException {
        // these stats are the same for all node types
        int count = json.getInt("count");
        double value = json.getDouble("value");

        // if the target is categorical, make categorical stats
        if (type.equals(FieldType.CATEGORICAL)) {
            JSONArray frequencies = json.getJSONArray("frequencies");
            // The array length follows the JSON, not the target's category count.
            int[] frequencyArr = new int[frequencies.length()];

            // parse the array of frequencies
            for (int i = 0; i < frequencyArr.length; i++) {
                // The elements must unbox as Integer; a Long or Double element throws
                // ClassCastException.
                frequencyArr[i] = (int) frequencies.get(i);
            }

            return new SerializedCategoricalSummaryStats(frequencyArr, value, count);

        } else {
            // NOTE: if the target is not categorical this will parse and
            // return numeric stats

            double std = json.getDouble("stdDev");
            return new SerializedContinuousSummaryStats(value, std, count);
        }
    }

    /**
     * Linear search that returns the first input with a matching id, or null if there is none.
     */
    private static DataColumn getFieldFromId(String fieldId, List<DataColumn> predictors) {
        for (DataColumn col : predictors) {
            if (col.getId().equals(fieldId)) {
                return col;
            }
        }

        return null;

    }

    private static Tuple<List<Category>, Set<Double>> getSplitCondition(JSONObject splitCondition, DataColumn field) {
        try {
            // This is where a split on an unknown field id is reported.
            if (field == null) {
                throw new FastPatternException("Cannot get split condition for null field");
            }

            if (field.getType().equals(FieldType.CATEGORICAL)) {
                return getCategoricalSplitCondition(splitCondition, field);

            } else if (field.getType().equals(FieldType.NUMERICAL)) {
                return getNumericSplitCondition(splitCondition);

            } else {
                // unsupported field type
                return null;
            }

        } catch (JSONException e) {
            throw new FastPatternException(String.format(JSON_EXCEPTION, e));
        }
    }

    private static Tuple<List<Category>, Set<Double>> getCategoricalSplitCondition(JSONObject splitCondition, DataColumn field)
            throws JSONException {
        List<Category> categories = new ArrayList<>();
        Set<Double> values = new HashSet<>();
        JSONArray categoryArray = splitCondition.getJSONArray("categories");
        for (Object obj : categoryArray) {
            // Entries are category positions given as numbers or numeric strings. For example, "2"
            // selects the third category and stores 2.0. A fraction is truncated for the lookup,
            // so 1.7 selects index 1 but stores 1.7. An out-of-range position throws
            // IndexOutOfBoundsException.
            double v = Double.parseDouble(obj.toString());
            categories.add(field.getCategories().get((int) v));
            values.add(v);
        }
        return new Tuple<>(categories, values);
    }

    private static Tuple<List<Category>, Set<Double>> getNumericSplitCondition(JSONObject splitCondition) throws JSONException {
        List<Category> categories = new ArrayList<>();
        Set<Double> values = new HashSet<>();

        // if one (or both) of the min/max bounds are missing from the JSON
        // define them to be the bounds of a double
        double minInclusive = -Double.MAX_VALUE, maxExclusive = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the
        // smallest positive one.
        if (splitCondition.containsKey("minInclusive")) {
            minInclusive = splitCondition.getDouble("minInclusive");
        }
        if (splitCondition.containsKey("maxExclusive")) {
            maxExclusive = splitCondition.getDouble("maxExclusive");
        }

        // Equal bounds collapse into a single set entry.
        values.add(minInclusive);
        values.add(maxExclusive);
        // One half-open bin [min, max). For example, with only "maxExclusive": 10 the bin is
        // [-Double.MAX_VALUE, 10), and containsValue tests values against it.
        Category range = Category.forBin(minInclusive, maxExclusive);
        categories.add(range);

        return new Tuple<>(categories, values);
    }
}
