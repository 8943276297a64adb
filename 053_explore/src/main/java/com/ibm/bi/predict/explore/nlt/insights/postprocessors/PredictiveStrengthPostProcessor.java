package com.ibm.bi.predict.explore.nlt.insights.postprocessors;

import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Filter;
import com.ibm.bi.predict.explore.nlt.provider.PredictiveStrengthComparisonProvider;

import java.util.Collections;
import java.util.List;

/**
 * Appends the insights produced by a {@link PredictiveStrengthComparisonProvider} to the list of insights.
 */
public class PredictiveStrengthPostProcessor implements Filter<ChartInsight> {

    @Override
    public List<ChartInsight> filter(List<ChartInsight> insights) {

        // An empty input has no first insight to take the request from, so a new empty list is
        // returned instead of the input.
        if (insights.isEmpty()) {
            return Collections.emptyList();
        }

        // add the insights that describe the comparison of predictive strengths
        PredictiveStrengthComparisonProvider predictiveStrengthComparisonProvider = new PredictiveStrengthComparisonProvider();
        predictiveStrengthComparisonProvider.process(insights);
        // Every added insight uses the request of the first insight. The input list is changed in
        // place and returned.
        insights.addAll(predictiveStrengthComparisonProvider.getInsight(insights.get(0).getRequest()));

        return insights;
    }

}
