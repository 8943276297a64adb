package com.ibm.bi.predict.fastpattern.chaid.serialize;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.algorithms.tree.NodeContent;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.data.Range;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.exceptions.TreeException;
import com.ibm.bi.predict.graph.TreeNode;
import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang.ArrayUtils;

/**
 * Class which builds the JSON describing a decision tree.
 *
 * <ul>
 *   <li>The structure JSON element is used to describe the tree.</li>
 *   <li>Elements:<br> 
 *       "depth": depth of tree node;<br>
 *       "count": number of items in node;<br>  
 *       "value": predicted value;<br>
 *       "frequencies" (classification only): array of counts for each target category<br>  
 *       "splitField": id of a field used for splitting;<br>  
 *       "splitCondition": json object describing a condition used for splitting;<br>  
 *       "label" descriptive label.
 *       "children" array.</li>
 * </ul>
 */
public class TreeJsonBuilder {
    /** Logger */
    private static final Logger LOG = PredictLoggerFactory.getLogger(TreeJsonBuilder.class);
    /** Max number of labeled categories for short label, the rest will be described by number. */
    private static final int MAX_SHORT_LABEL_CATEGORIES = 2;
    /** Rounding. */
    private static final int NUMBER_OF_SIGNIFICANT_DIGITS = 6;
    /** The tree. */
    private final DecisionTree tree;
    /** Locale. */
    private final Locale locale;

    /**
     * Constructor.
     *
     * @param tree the decision tree for which the JSON has to be generated
     * @param locale the requested locale
     */
    public TreeJsonBuilder(final DecisionTree tree, final Locale locale) {
        this.tree = tree;
        this.locale = locale;
    }

    /**
     * Builds JSON.
     *
     * @return JSON
     */
    public JSONObject build() {
        // Builds without remapping target categories.
        return build(null);
    }

    /**
     * Builds JSON.
     *
     * @param targetCategoryIndexNewToOldMap a map with new to old indices of target categories in a case where the categories were re-ordered.
     *     In a case of non-remapping can be set to null.
     * @return JSON
     */
    public JSONObject build(final Map<Integer, Integer> targetCategoryIndexNewToOldMap) {

        // The helper inverts the given map, so this holds old-to-new indices even though its name
        // says otherwise. It is passed below as the old-to-new argument, and it is null when no
        // map is given. If two new indices map to the same old one, only one of them survives the
        // inversion.
        final Map<Integer, Integer> targetCategoryNewToOldIndexMap = getTargetCategoryIndexNewToOldMap(targetCategoryIndexNewToOldMap);

        // Keeps keys in insertion order and skips null values, so every optional element is simply
        // left out.
        final JSONObject json = new OptOrderedJSONObject();
        try {
            // nodeValue recurses over the whole tree. A failure in a deep node is logged and
            // wrapped at each ancestor level, and then once more here, so the messages nest.
            json.put("structure", nodeValue(tree.rootNode(), targetCategoryIndexNewToOldMap, targetCategoryNewToOldIndexMap));
        } catch (final Exception e) {
            final Object[] params = { e.getMessage() };
            final String message = String.format("Error building json for tree. Message: %s", params);
            LOG.error(message, e);
            throw new TreeException(message);
        }

        return json;
    }

    /**
     * Builds the JSON for the specified node.
     *
     * @param node the tree node
     * @param targetCategoryIndexNewToOldMap a map with new to old indices of target categories in a case where the categories were re-ordered.
     *     In a case of non-remapping can be set to null.
     * @param targetCategoryIndexOldToNewMap a map with old to new indices of target categories in a case where the categories were re-ordered.
     *     In a case of non-remapping can be set to null.
     *
     * @return the JSON for the tree node
     */
    private JSONObject nodeValue(final TreeNode<NodeContent> node,
            final Map<Integer, Integer> targetCategoryIndexNewToOldMap,
            final Map<Integer, Integer> targetCategoryIndexOldToNewMap) {

        try {
            JSONObject json = new OptOrderedJSONObject();
            // Key order here is the order in the output. "depth", "count" and "value" are always
            // written. Every putOpt entry is omitted when its helper returns null, for example
            // "children" on leaves and the split fields on a node without a split.
            json.put("depth", node.depth())
                .put("count", node.content().rowCount())
                .put("value", roundValue(node, targetCategoryIndexOldToNewMap))
                .putOpt("stdDev", stdDevValue(node))
                .putOpt("frequencies", frequenciesValue(node, targetCategoryIndexNewToOldMap))
                .putOpt("splitField", splitFieldValue(node))
                .putOpt("splitCondition", splitConditionValue(node))
                .putOpt("label", labelValue(node))
                .putOpt("shortLabel", shortLabelValue(node))
                .putOpt("shortSplitLabel", shortSplitLabelValue(node))
                .putOpt("children", childrenValue(node,
                        targetCategoryIndexNewToOldMap,
                        targetCategoryIndexOldToNewMap));

            return json;
        } catch (final Exception e) {
            final Object[] params = { e.getMessage() };
            final String message = String.format("Error building json for tree. Message: %s", params);
            LOG.error(message, e);
            throw new TreeException(message);
        }
    }

    /**
     * Returns a rounded node expected value.
     *
     * @param node decision tree node
     * @param targetCategoryIndexOldToNewMap a map with old to new indices of target categories in a case where the categories were re-ordered.
     *     In a case of non-remapping can be set to null.
     *
     * @return rounded expected value or remapped category index in a case of classification
     */
    private static double roundValue(final TreeNode<NodeContent> node, final Map<Integer, Integer> targetCategoryIndexOldToNewMap) {

        // When remapping, the expected value is a category index stored as a double. It is rounded
        // and cast to int before the lookup, so 1.9999999 becomes 2.0 and then index 2. If the
        // index has no key in the map, unboxing the null result throws, and the error surfaces as
        // a TreeException.
        if (targetCategoryIndexOldToNewMap == null) {
            return NumericUtils.round(node.content().expectedValue(), NUMBER_OF_SIGNIFICANT_DIGITS);
        } else {
            // Remapping is needed so ordering of internal category indices correspond to the ordering of their string representations.
            return targetCategoryIndexOldToNewMap.get((int) (NumericUtils.round(node.content().expectedValue(), NUMBER_OF_SIGNIFICANT_DIGITS)));
        }
    }

    /**
     * Returns std dev value for numerical target field.
     * 
     * @param node decision tree node
     * @return standard deviation in case of numerical target field, and null in other cases.
     */
    private Double stdDevValue(final TreeNode<NodeContent> node) {

        // Standard deviation is only reported for numerical targets. NaN is dropped so the key is
        // omitted rather than written as a non-number.
        if (tree.target().getType() == FieldType.NUMERICAL && !Double.isNaN(node.content().stats().std())) {
            return NumericUtils.round(node.content().stats().std(), NUMBER_OF_SIGNIFICANT_DIGITS);
        } else {
            return null;
        }
    }

    /**
     * Extracts frequencies for node categories.
     *
     * @param node decision tree node
     * @param targetCategoryIndexNewToOldMap a map with new to old indices of target categories in a case where the categories were re-ordered.
     *     In a case of non-remapping can be set to null.
     *
     * @return frequencies array with for each target category, or null in a case of numeric target
     */
    private JSONArray frequenciesValue(final TreeNode<NodeContent> node, final Map<Integer, Integer> targetCategoryIndexNewToOldMap) {

        // Null here removes "frequencies" from regression nodes.
        if (tree.target().getType() == FieldType.NUMERICAL) {
            return null;
        }

        JSONArray frequencies = new JSONArray();

        int[] freqValues = node.content().stats().categoryFrequencies();
        // Remapping is applied only when the map covers exactly as many categories as there are
        // frequencies. Otherwise the original order is kept without notice.
        if (targetCategoryIndexNewToOldMap == null || targetCategoryIndexNewToOldMap.size() != freqValues.length) {

            // Same order of indices
            frequencies.addAll(Arrays.asList(ArrayUtils.toObject(freqValues)));

        } else {

            // Remapping is needed so ordering of internal category indices correspond to the ordering of their string representations.
            int[] newFreqValues = new int[freqValues.length];
            for (int i = 0; i < freqValues.length; i++) {
                // Position i takes the count of old index map.get(i). For example, map {0→2, 1→0,
                // 2→1} with counts [5, 7, 9] gives [9, 5, 7]. Every key from 0 to length-1 must be
                // present, or unboxing a null lookup throws.
                newFreqValues[i] = freqValues[targetCategoryIndexNewToOldMap.get(i)];
            }

            frequencies.addAll(Arrays.asList(ArrayUtils.toObject(newFreqValues)));
        }

        return frequencies;
    }

    /**
     * Returns an array of node children JSONs.
     *
     * @param node the tree node
     * @param targetCategoryIndexNewToOldMap a map with new to old indices of target categories in a case where the categories were re-ordered.
     *     In a case of non-remapping can be set to null.
     * @param targetCategoryIndexOldToNewMap a map with old to new indices of target categories in a case where the categories were re-ordered.
     *     In a case of non-remapping can be set to null.
     * @return an array of the tree node children. Can be null if the node has no children.
     */
    private JSONArray childrenValue(final TreeNode<NodeContent> node,
            final Map<Integer, Integer> targetCategoryIndexNewToOldMap,
            final Map<Integer, Integer> targetCategoryIndexOldToNewMap) {

        TreeNode<NodeContent>[] children = node.children();
        // Null rather than an empty array, so leaves carry no "children" key.
        if (children == null || children.length == 0) {
            return null;
        }

        final JSONArray childrenArray = new JSONArray();
        // Children keep the order of node.children(). The recursion depth equals the tree depth.
        Arrays.stream(children).forEach(child -> childrenArray.add(nodeValue(child, targetCategoryIndexNewToOldMap, targetCategoryIndexOldToNewMap)));

        return childrenArray;
    }

    /**
     * Returns the split field for a node.
     *
     * @param node the node
     * @return the split field id for this node, or null if this node does not define a split field.
     */
    private static String splitFieldValue(final TreeNode<NodeContent> node) {
        DataColumn splitField = DecisionTree.splitField(node);
        // No split field, and so no "splitField" key, when DecisionTree.splitField gives null.
        return splitField == null ? null : splitField.getId();
    }

    /**
     * Returns the JSON structure describing the condition for the split in this node.
     *
     * @param node the node
     * @return the JSON describing the node split condition, or null if this node does not define a split condition
     * @throws JSONException in case of json building failure
     */
    private static JSONObject splitConditionValue(final TreeNode<NodeContent> node) throws JSONException {

        final Set<Double> splitValues = node.content().splitValues();
        // Null split values mean the node has no split condition. When they are present, a split
        // field is assumed to exist on the next lines.
        if (splitValues == null) {
            return null;
        }

        final JSONObject splitCondition = new OptOrderedJSONObject();

        // Split fields of any other type yield an empty condition object.
        FieldType fieldType = DecisionTree.splitField(node).getType();
        if (fieldType == FieldType.CATEGORICAL) {
            // These are raw category indices, not labels. They index the "categories" list written
            // for the field by TreeSerializer.
            splitCondition.put("categories",
                    splitConditionCategoriesValue(splitValues));
        } else if (fieldType == FieldType.NUMERICAL) {
            // Either bound may be absent for an open-ended range. Both are absent when the node
            // takes missing input.
            splitCondition.putOpt("minInclusive",
                    splitConditionMinInclusiveValue(node));
            splitCondition.putOpt("maxExclusive",
                    splitConditionMaxExclusiveValue(node));
        }

        return splitCondition;
    }

    /**
     * Returns the list of categories on which a split for this node should occur.
     *
     * @param splitValues split values for the node
     * @return a JSONArray listing all split values
     */
    private static JSONArray splitConditionCategoriesValue(final Set<Double> splitValues) {
        final JSONArray categories = new JSONArray();
        // Array order follows the set's iteration order.
        categories.addAll(splitValues);
        return categories;
    }

    /**
     * Returns a formatted value based on set locale.
     *
     * @param v the raw value
     * @param node the tree node
     * @param useGrouping true if value grouping has to be performed
     *
     * @return formatted value
     */
    private String formattedValue(final double v, final TreeNode<NodeContent> node, final boolean useGrouping) {
        // Grouping is on for the full labels and off for the short split labels.
        return NumberFormatter.format(locale, useGrouping, v);
    }

    /**
     * Returns the minimum value on which a split occurs for this node (inclusive).
     *
     * @param node the node
     * @return the minimum value on which a split occurs for this node (inclusive), or null if this node does not define a numeric split range.
     */
    private static Double splitConditionMinInclusiveValue(final TreeNode<NodeContent> node) {

        DataColumn column = DecisionTree.splitField(node);
        if (column.getType() == FieldType.CATEGORICAL) {
            return null;
        }

        final Range range = nodeNumericRange(node);
        // An infinite bound means the range is open on that side, so no value is reported.
        return (range != null) && !Double.isInfinite(range.minInclusive()) ?
                Double.valueOf(NumericUtils.round(range.minInclusive(), NUMBER_OF_SIGNIFICANT_DIGITS)) :
                    null;
    }

    /**
     * Returns the maximum value on which a split occurs for this node (exclusive).
     *
     * @param node the node
     * @return the maximum value on which a split occurs for this node (exclusive), or null if this node does not define a numeric split range.
     */
    private static Double splitConditionMaxExclusiveValue(final TreeNode<NodeContent> node) {

        final Range range = nodeNumericRange(node);
        return (range != null) && !Double.isInfinite(range.maxExclusive()) ?
                Double.valueOf(NumericUtils.round(range.maxExclusive(), NUMBER_OF_SIGNIFICANT_DIGITS)) :
                    null;
    }

    /**
     * Returns the range of values on which a split has occurred in this node, or <code>null</code> if this node does not define a numeric split range.
     *
     * @param node the node
     * @return the range
     */
    private static Range nodeNumericRange(final TreeNode<NodeContent> node) {

        DataColumn column = DecisionTree.splitField(node);

        // Numerical or null ranges are not calculated for categorical columns.
        if (column.getType() == FieldType.CATEGORICAL) {
            // Categorical splits have no numeric range, so null is returned.
            return null;
        }

        // Each split value is an index into the column's categories. Special categories carry no
        // real bounds and are skipped. The rest are merged with Range.union. If nothing remains,
        // the result is null, which isMissing treats as the missing-input branch.
        final List<Category> allCategories = column.getCategories();

        // Reduce over non-special (real bounded) categories.
        return node.content().splitValues().stream()
                .map(v -> allCategories.get(v.intValue()))
                .filter(c -> !c.special())
                .map(Category::asBounds)
                .reduce(Range::union)
                .orElse(null);
    }

    /**
     * Returns a descriptive label for this node split.
     *
     * @param node the node
     * @return a descriptive label
     */
    private String labelValue(final TreeNode<NodeContent> node) {

        DataColumn splitField = DecisionTree.splitField(node);
        if (splitField == null) {
            return null;
        }

        String fieldName = splitField.getLabel();
        if (splitField.getType() == FieldType.CATEGORICAL) {
            // Integer.MAX_VALUE lists every category in the full label.
            return categoricalLabelValue(fieldName, node, Integer.MAX_VALUE);
        } else if (splitField.getType() == FieldType.NUMERICAL) {
            return continuousLabelValue(fieldName, node);
        }

        return null;
    }

    /**
     * Returns a descriptive categorical label for a node split.
     *
     * @param fieldName field name
     * @param node the node
     * @param maxCategories the maximum number of categories to include within the label (if more categories are present
     *        they will not be described by labels, rather they should be described by number)
     *
     * @return the node label
     */
    private String categoricalLabelValue(final String fieldName, final TreeNode<NodeContent> node, final int maxCategories) {

        final List<String> categoryLabels = getCategoryLabels(DecisionTree.splitField(node), node.content().splitValues());

        // An empty field name drops the "name = " prefix. shortSplitLabelValue relies on this.
        final String inStr = !fieldName.isEmpty() ? fieldName + " = " : "";
        // The first label is read unconditionally, so an empty split value set throws here.
        final StringBuilder label = new StringBuilder(inStr + categoryLabels.get(0));
        // For example, labels [a, b, c, d] on field F give "F = a, b, c, d" with no limit, and "F
        // = a, b" with a limit of 2.
        final int catCount = Math.min(categoryLabels.size(), maxCategories);
        for (int i=1; i<catCount; i++) {
            label.append(", ").append(categoryLabels.get(i));
        }

        return label.toString();
    }

    /**
     * Returns a descriptive continuous label for a node split.
     *
     * @param fieldName the field name
     * @param node the node
     *
     * @return a descriptive continuous label for a node split.
     */
    private String continuousLabelValue(final String fieldName, final TreeNode<NodeContent> node) {

        final Double minInclusiveValue = splitConditionMinInclusiveValue(node);
        final Double maxExclusiveValue = splitConditionMaxExclusiveValue(node);
        // Both bounds can be null when there is no usable range, or when the range is infinite on
        // both sides. Only the first case counts as missing input. The second gets the non-missing
        // message.
        if (minInclusiveValue == null && maxExclusiveValue == null) {
            // Missing or non-missing input
            Messages messages = Messages.getMessagesFor("Predict_Messages", locale);
            if (isMissing(node)) {
                return messages.get(MessageCode.MISSING_IN_NUMERIC_INPUT_LABEL.name(),
                        fieldName);            
            } else {
                return messages.get(MessageCode.NOTMISSING_IN_NUMERIC_INPUT_LABEL.name(),
                        fieldName);                
            }
        } else {

            // Continuous unlimited to the right
            if (maxExclusiveValue == null) {
                // For example, min 10 and max 20 on field F give "10 ≤ F < 20". Only min gives "F
                // ≥ 10".
                return fieldName + " ≥ " + formattedValue(minInclusiveValue, node, true);

            } else if (minInclusiveValue == null) {
                // Continuous unlimited to the left
                return fieldName + " < " + formattedValue(maxExclusiveValue, node, true);

            } else {
                // Continuous defined range
                return formattedValue(minInclusiveValue, node, true) + " ≤ " + fieldName + " < " + formattedValue(maxExclusiveValue, node, true);
            }
        }
    }

    /**
     * Returns the shortened descriptive label for this node split.
     *
     * @param node the node
     * @return the short label
     */
    private String shortLabelValue(final TreeNode<NodeContent> node) {

        final DataColumn splitField = DecisionTree.splitField(node);
        if (splitField == null) {
            return null;
        }

        final String fieldName = splitField.getLabel();            
        if (splitField.getType() == FieldType.CATEGORICAL) {
            return categoricalShortLabelValue(fieldName, node);
        } else if (splitField.getType() == FieldType.NUMERICAL) {
            // Numerical nodes use the full label as their short label.
            return continuousLabelValue(fieldName, node);
        }

        return null;
    }

    /**
     * Returns a short descriptive categorical label for a node split.
     *
     * @param fieldName field name
     * @param node the node
     *
     * @return the node label
     */
    private String categoricalShortLabelValue(final String fieldName, final TreeNode<NodeContent> node) {

        String shortLabel = categoricalLabelValue(fieldName, node, MAX_SHORT_LABEL_CATEGORIES);

        // The labels are fetched again only to count how many were cut off. For example, 4 labels
        // give "F = a, b … (2 others)".
        final List<String> categoryLabels = getCategoryLabels(DecisionTree.splitField(node), node.content().splitValues());
        if (categoryLabels.size() > MAX_SHORT_LABEL_CATEGORIES) {
            final int categoriesLeft = categoryLabels.size() - MAX_SHORT_LABEL_CATEGORIES;
            shortLabel = String.format("%s … (%d others)", shortLabel, categoriesLeft);
        }

        return shortLabel;
    }

    /**
     * Returns a short descriptive split label for a node.
     *
     * @param node the node
     *
     * @return a short descriptive split label for a node
     */
    private String shortSplitLabelValue(final TreeNode<NodeContent> node) {
        final DataColumn splitField = DecisionTree.splitField(node);
        if (splitField == null) {
            return null;
        }

        if (splitField.getType() == FieldType.CATEGORICAL) {
            // The empty name leaves only the category list, for example "a, b … (1 others)".
            return categoricalShortLabelValue("", node);
        } else if (splitField.getType() == FieldType.NUMERICAL) {
            return continuousShortSplitLabelValue(node);
        }

        return null;
    }

    /**
     * Returns a descriptive short continuous label for a node split.
     *
     * @param node the node
     *
     * @return a descriptive short continuous label for a node split.
     */
    private String continuousShortSplitLabelValue(final TreeNode<NodeContent> node) {
        final Double minInclusiveValue = splitConditionMinInclusiveValue(node);
        final Double maxExclusiveValue = splitConditionMaxExclusiveValue(node);
        if (minInclusiveValue == null && maxExclusiveValue == null) {
            Messages messages = Messages.getMessagesFor("Predict_Messages", locale);
            if (isMissing(node)) {
                return messages.get(MessageCode.MISSING_INPUT_SHORT_SPLIT_LABEL.name());            
            } else {
                return messages.get(MessageCode.NOTMISSING_INPUT_SHORT_SPLIT_LABEL.name());                
            }
        } else {

            // Continuous unlimited to the right
            if (maxExclusiveValue == null) {
                // Same bounds as the full label, but shorter and without grouping. For example, 10
                // and 20 give "[10, 20)".
                return "≥ " + formattedValue(minInclusiveValue, node, false);            
            } else if (minInclusiveValue == null) {
                // Continuous unlimited to the left
                return "< " + formattedValue(maxExclusiveValue, node, false);            
            } else {
                return "[" + formattedValue(minInclusiveValue, node, false) + ", " + formattedValue(maxExclusiveValue, node, false) + ")";            
            }
        }
    }

    /**
     * Returns the raw category labels for a given set of category values.
     *
     * @param dataColumn the column
     * @param categoryValues the set of category values
     *
     * @return the category labels list
     */
    private List<String> getCategoryLabels(final DataColumn dataColumn, final Set<Double> categoryValues) {

        final List<String> categoryLabels = new ArrayList<>();
        final List<Category> categories = dataColumn.getCategories();
        for (final Double categoryValue : categoryValues) {
            // Split values are category indices stored as doubles. Any fraction is truncated.
            // Label order follows the set's iteration order.
            final Category category = categories.get(categoryValue.intValue());
            final String label = category.asString(locale);
            categoryLabels.add(label);
        }

        return categoryLabels;
    }

    /**
     * Checks whether input is missing at the given node's split.
     *
     * @param node the node
     *
     * @return {@code true} if input is missing at the node's split
     */
    private Boolean isMissing(final TreeNode<NodeContent> node) {
        // If numeric range is empty then node is for missing input at this split.
        return nodeNumericRange(node) == null;
    }

    /**
     * Returns the inverse of the given target category index mapping.
     * 
     * @param targetCategoryIndexNewToOldMap mapping from new target category indices to old ones, may be null.
     * @return mapping from old target category indices to new ones, or null if the given mapping is null.
     */
    private Map<Integer, Integer> getTargetCategoryIndexNewToOldMap(final Map<Integer, Integer> targetCategoryIndexNewToOldMap) {
        // Invert the new to old target category index mapping.
        Map<Integer, Integer> targetCategoryNewToOldIndexMap = null;
        // Null in gives null out, which signals no remapping to every helper.
        if (targetCategoryIndexNewToOldMap != null) {
            targetCategoryNewToOldIndexMap = new HashMap<>();
            for (Map.Entry<Integer, Integer> entry : targetCategoryIndexNewToOldMap.entrySet()) {
                targetCategoryNewToOldIndexMap.put(entry.getValue(), entry.getKey());
            }
        }
        return targetCategoryNewToOldIndexMap;
    }

    /**
     * Ordered JSON object which accepts only not null values.
     *
     */
    private static class OptOrderedJSONObject extends OrderedJSONObject {

        /** Serial version UID*/
        private static final long serialVersionUID = 1L;

        /**
         * Store a name/value pair in the JSON object only if values are not null.
         *
         * @param key - property name
         * @param value - property value
         *
         * @return this
         *
         * @throws JSONException in case of error storing the value
         */
        @Override
        public JSONObject putOpt(final String key, final Object value) throws JSONException {
            // A null key or value is ignored instead of being stored, so absent elements never
            // appear as JSON null.
            if (key != null && value != null) {
                put(key, value);
            }
            return this;
        }
    }

}
