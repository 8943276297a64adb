/*
 * Node content for a tree rebuilt from serialized form: it holds the categories a value must match
 * to reach this node and answers membership tests against them. Categorical splits compare by
 * category, while other splits check numeric bounds. The one-argument constructor builds content
 * with no split field or condition.
 */
package com.ibm.bi.predict.fastpattern.chaid.serialize;

import com.ibm.bi.predict.algorithms.tree.NodeContent;
import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.util.List;
import java.util.Set;

public class SerializedNodeContent extends NodeContent {
    /**
     * Accepted categories; for a numeric split this holds range categories built from bin bounds.
     */
    private final List<Category> splitCondition;

    public SerializedNodeContent(SummaryStats stats, DataColumn splitField, List<Category> splitCondition, Set<Double> splitValues) {
        super(null, stats, splitField, splitValues, false);
        this.splitCondition = splitCondition;
    }

    public SerializedNodeContent(SummaryStats stats) {
        this(stats, null, null, null);
    }

    @Override
    public boolean containsValue(Object localValue) {
        if (localValue == null) {
            return false;
        }
        // A numeric value on a categorical split is read as a category index; negative indices and
        // indices at or beyond the category count never match.
        if (splitBy().getType() == FieldType.CATEGORICAL) {
            if (localValue instanceof Number) {
                int index = ((Number) localValue).intValue();
                if (index < 0 || index >= splitBy().getCategoryCount()) {
                    return false;
                }
                localValue = splitBy().getCategories().get(index);
            }
            // Values are matched by their string form, so a string and an equal-text category both
            // match.
            return splitCondition.contains(Category.forString(localValue.toString()));

        } else {
            // Matches if the value lies within the bounds of any stored range.
            for (Category category : splitCondition) {
                if (category.asBounds().contains(((Number) localValue).doubleValue())) {
                    return true;
                }
            }
            return false;
        }
    }
}
