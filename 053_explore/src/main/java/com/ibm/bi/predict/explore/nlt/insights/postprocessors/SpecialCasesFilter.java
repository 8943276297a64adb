package com.ibm.bi.predict.explore.nlt.insights.postprocessors;

import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Filter;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpecialCasesFilter implements Filter<ChartInsight> {

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(SpecialCasesFilter.class);
    private static final String LAST_OUTLIER_TYPE = "TIME_SERIES_OUTLIERS_LAST_TIME_POINT_ALERT";
    private static final String ONLY_ONE_OUTLIER_HIGH = "TIME_SERIES_OUTLIERS_ONE_HIGH";
    private static final String ONLY_ONE_OUTLIER_LOW = "TIME_SERIES_OUTLIERS_ONE_LOW";

    @Override
    public List<ChartInsight> filter(List<ChartInsight> input) {
        // Each check looks at the whole input list, not the already-filtered stream. A removed
        // insight can still cause another to be removed. The result is a new list, and the input
        // is left unchanged.
        Stream<ChartInsight> output = input.stream().filter(insight -> !rangeReplacesMax(insight, input))
                .filter(insight -> !fitLineReplacesPredictiveStrength(insight, input))
                .filter(insight -> !lastPointOutlierReplacesSingleOutlier(insight, input));
        return output.collect(Collectors.toList());
    }

    /**
     * Returns true if the provided insight is for a PREDICTIVE_STRENGTH chart and there exists a FIT_LINE chart for
     * the same response and explanatory variables. In that case the predictive strength chart is removed, since the
     * fit line chart describes the same information.
     */
    private boolean fitLineReplacesPredictiveStrength(ChartInsight target, List<ChartInsight> all) {
        // The constant comes first in the comparison, so a null type counts as no match here.
        if (!"PREDICTIVE_STRENGTH".equals(target.getType())) {
            return false;
        }
        Optional<ChartInsight> match = all.stream()
                .filter(r -> "FIT_LINE".equals(r.getType()))
                .filter(r -> sameResponse(target, r))
                .filter(r -> sameExplanatory(target, r))
                .findAny();
        if (match.isPresent()) {
            LOGGER.debug("Removing " + target + " since a fit line operation describes the same info: " + match.get());
            return true;
        }
        return false;
    }

    /**
     * If there's a range operation that describes the `x` and `y` variables associated with a target chart which
     * describes a sum, then don't show that chart because it's implied by the range.
     *
     */
    private boolean rangeReplacesMax(ChartInsight target, List<ChartInsight> all) {
        // Only sums over exactly one category qualify. The range must have the same response and
        // describe exactly the fields the sum calculates with.
        if (target.getType().equals("INSIGHT_SUM_BY_EXPLANATORY")
                && target.semantics().categoriesDefined().size() == 1) {
            Set<String> fields = target.semantics().fieldsUsedInCalculation();
            Optional<ChartInsight> match = all.stream()
                                          .filter(r -> r.getType().equals("INSIGHT_RANGE"))
                                          .filter(r -> sameResponse(target, r))
                                          .filter(r -> r.semantics().fieldsUsedInDescription().equals(fields))
                                          .findAny();
            if (match.isPresent()) {
                LOGGER.debug(
                        "Removing " + target + " since a range operation describes the same info: " + match.get());
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private boolean lastPointOutlierReplacesSingleOutlier(ChartInsight target, List<ChartInsight> all) {
        // Types are compared ignoring case. Any last-time-point outlier insight in the list drops
        // a single high or low outlier insight, whatever its response or fields.
        if (target.getType().equalsIgnoreCase(ONLY_ONE_OUTLIER_HIGH) ||
                target.getType().equalsIgnoreCase(ONLY_ONE_OUTLIER_LOW)) {
            // get outlier chart, if it exists remove single one
            for (ChartInsight test : all) {
                if (test.getType().equalsIgnoreCase(LAST_OUTLIER_TYPE)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean sameResponse(ChartInsight a, ChartInsight b) {
        // Objects.equals makes two null response fields count as the same response.
        return Objects.equals(a.semantics().responseField(), b.semantics().responseField());
    }

    private boolean sameExplanatory(ChartInsight a, ChartInsight b) {
        // Both sides are sets, so the explanatory fields must match exactly, in any order.
        return a.semantics().fieldsUsedInCalculation().equals(b.semantics().fieldsUsedInCalculation());
    }

}
