package com.ibm.bi.predict.fastpattern.chaid.serialize;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.data.DataContext;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.exceptions.FastPatternException;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Class that implements serialization of decision trees.
 *
 */
public class TreeSerializer {
    /** Exception details. */
    private static final String JSON_EXCEPTION =
            "Failed to parse JSON with exception: %s";
    /** Exception details if fitted tree expected. */
    private static final String FIT_TREE_FIRST =
            "Tree must be fitted first";

    /**
     * Private Constructor.
     */
    private TreeSerializer() { }

    /**
     * Serializes a decision tree.
     *
     * @param tree decision tree
     * @param context data context
     * @return a serialized tree
     * @throws JSONException in case of json building failure
     */
    public static String serialize(final DecisionTree tree, final DataContext context) throws JSONException {
        // Unfitted trees are rejected before any JSON is built.
        if (!tree.fitted()) {
            throw new IllegalStateException(FIT_TREE_FIRST);
        }

        // The locale is read from the context under the key "locale" and is used for all labels.
        TreeJsonBuilder treeJsonBuilder = new TreeJsonBuilder(tree, context.getLocale("locale"));

        JSONObject serialized = new JSONObject();
        JSONObject result = new JSONObject();
        JSONObject fields = new JSONObject();
        JSONArray resultArr = new JSONArray();
        // Errors while building the structure are thrown as TreeException, before any field is
        // serialized.
        JSONObject structure = treeJsonBuilder.build();

        fields.put("inputs", serializeDataColumns(tree.predictors(), context.getLocale("locale")));
        fields.put("target", serializeDataColumn(tree.target(), context.getLocale("locale")));
        result.put("fields", fields);
        result.put("details", structure);
        resultArr.add(result);
        // The result is
        // {"results":[{"fields":{"inputs":[…],"target":{…}},"details":{"structure":…}}]}. Plain
        // JSONObject is used here, so key order is not kept.
        serialized.put("results", resultArr);

        return serialized.toString();
    }

    /**
     * Serializes Data Columns.
     *
     * @param columns data columns
     * @param locale Locale to be used
     * @return JSONArray of serialized data columns
     */
    private static JSONArray serializeDataColumns(final Collection<DataColumn> columns, final Locale locale) {

        JSONArray array = new JSONArray();
        for (DataColumn column : columns) {
            JSONObject object = serializeDataColumn(column, locale);
            array.add(object);
        }

        return array;
    }

    /**
     * Returns data column serialized as JSONObject.
     *
     * @param column data column to be serialized
     * @param locale Locale to be used
     * @return serialized data column
     */
    private static JSONObject serializeDataColumn(final DataColumn column, final Locale locale) {
        try {
            JSONObject field = new JSONObject();
            JSONArray cats = new JSONArray();
            field.put("id", column.getId());
            field.put("label", column.getLabel());
            // Categories are listed in column order, so a category's position matches the index
            // used in a node's split condition "categories".
            if (column.getType().equals(FieldType.CATEGORICAL)) {
                for (Category category : column.getCategories()) {
                    cats.add(category.asString(locale));
                }
                field.put("categories", cats);
            }

            return field;
        } catch (JSONException e) {
            // Only the message text of the JSON error is kept in the new exception.
            throw new FastPatternException(String.format(JSON_EXCEPTION, e));
        }
    }


}
