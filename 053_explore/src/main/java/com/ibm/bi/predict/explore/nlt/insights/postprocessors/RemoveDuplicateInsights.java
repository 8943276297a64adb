/*
 * Drops any insight whose label was already seen, keeping the first of each label in list order
 * and changing the given list in place.
 */
package com.ibm.bi.predict.explore.nlt.insights.postprocessors;

import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoveDuplicateInsights implements Filter<ChartInsight> {

    @Override
    public List<ChartInsight> filter(List<ChartInsight> insights) {
        Set<String> labels = new HashSet<>();
        // HashSet.add returns false for a repeated label, so removeIf drops later copies.
        insights.removeIf(insight -> !labels.add(insight.getLabel()));
        return insights;
    }

}
