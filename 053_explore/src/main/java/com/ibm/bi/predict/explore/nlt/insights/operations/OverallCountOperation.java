/*
 * Totals the weights of the readable rows into one count insight: a row's weight is its rowCount
 * statistic when the base class uses it, and 1 otherwise. The message names the explanatory field
 * when one is given. preUpdate clears the total so the same operation can take another pass over
 * the rows. getResults returns nothing when no row contributed.
 */
package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class OverallCountOperation extends InsightsOperation {

    /**
     * Used only for debug logging; a failing row is logged and skipped, never rethrown.
     */
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(OverallCountOperation.class);

    /**
     * INSIGHT_OVERALL_COUNT goes to every humanize call, and the other two keys are chosen by
     * whether an explanatory field is present.
     */
    public static final String INSIGHT_OVERALL_COUNT = "INSIGHT_OVERALL_COUNT";
    public static final String OVERALL_COUNT = "OVERALL_COUNT";
    public static final String OVERALL_COUNT_WITH_EXPLANATORY = "OVERALL_COUNT_WITH_EXPLANATORY";

    /** The index of a field that the count is based on, or empty if there is none */
    private final Optional<Integer> explanatoryField;

    /** the total */
    double sum;

    /** an indicator of whether we have a sum or not */
    boolean haveSum;

    /**
     * index is the response field; passing true makes the base constructor throw
     * IllegalStateException when the request has no metadata.
     */
    public OverallCountOperation(Request request, int index, Optional<Integer> explanatoryField) {
        super(request, index, true);
        this.explanatoryField = explanatoryField;
        sum = 0.0;
        haveSum = false;
    }

    @Override
    protected InsightSemantics makeSemantics() {
        // The explanatory field, if any, becomes the single description identifier, and there are
        // no calculation fields.
        String[] description = explanatoryField.map(e -> new String[] {meta.getFieldIdentifier(e)}).orElse(new String[] {});
        return InsightSemantics.makeFor(OperationType.AGGREGATION_COUNT, fieldIdentifier(responseIndex), new String[] {}, description);
    }

    public int getIndex() {
        return responseIndex;
    }

    public Optional<String> getExplanatoryField() {
        // This returns the field identifier from metadata, not the display label.
        return explanatoryField.map(this::fieldIdentifier);
    }

    @Override
    public InsightsOperation preUpdate() {
        sum = 0.0;
        haveSum = false;
        return this;
    }

    @Override
    public InsightsOperation update(DataRow row) {
        // Rows with weights 3, NaN and 2 give a sum of 5; the NaN row is ignored, and a row whose
        // statistic throws is skipped.
        try {
            double rowCountValue = rowCount(row);
            if (!Double.isNaN(rowCountValue)) {
                sum += rowCountValue;
                // haveSum separates no data from a zero total, so a single row of weight 0 still
                // produces an insight reading 0.
                haveSum = true;
            }
        } catch (Exception e) {
            LOGGER.debug("Exception getting rowCount statistic", e);
        }
        return this;
    }

    @Override
    public List<ChartInsight> getResults() {
        // Without any contributing row, no insight is produced.
        if (haveSum) {
            TextProvider textProvider = request.get(TextProvider.class);
            if (explanatoryField.isPresent()) {
                String explanatoryLabel = fieldLabel(explanatoryField.get());
                // The explanatory label is appended as a third argument after the count and the
                // response label.
                return Collections.singletonList(textProvider.humanize(request, INSIGHT_OVERALL_COUNT, OVERALL_COUNT_WITH_EXPLANATORY, new Object[] {sum, responseLabel, explanatoryLabel}, semantics()));
            }
            return Collections.singletonList(textProvider.humanize(request, INSIGHT_OVERALL_COUNT, OVERALL_COUNT, new Object[] {sum, responseLabel}, semantics()));
        }
        return Collections.emptyList();
    }

}
