package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.math.NumberFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Returns the sum of the response variable for the top five of each of the explanatory category values.
 * <code>sum by explanatory</code> is an example query that would call this insight.
 * <p>
 * "Sales accounts for 52, 26 and 22 percent of all Average Opportunity Size in California, Georgia, and New York, respectively"
 * </p>
 */
public class SumByExplanatoryOperation extends XByExplanatoryOperation
{
    private final boolean isAverage;

    public static final String INSIGHT_SUM_BY_EXPLANATORY = "INSIGHT_SUM_BY_EXPLANATORY";
    public static final String SUM_BY_EXPLANATORY = "SUM_BY_EXPLANATORY";

    /**
     * Initialize insights for the specified request
     *
     * @param request        Request for which insights are computed
     * @param explanatoryFields Explanatory field indices in the metadata.
     * @param responseIndex  Response field index in the metadata
     * @param isAverage      True if response field is an average measure; false if sum.
     */
    public SumByExplanatoryOperation(Request request, List<Integer> explanatoryFields, int responseIndex, boolean isAverage)
    {
        super(request, explanatoryFields, responseIndex);
        this.isAverage = isAverage;
    }

    /**
     * Builds the semantics
     * @return insight semantics for SumBy 
     */
    @Override
    protected InsightSemantics makeSemantics() {
        return makeSemanticsUsingIndices(request,OperationType.AGGREGATION_SUM, responseIndex, explanatoryFieldIndices);
    }

    @Override
    double getResponseValue(DataRow row) {
        // An average is multiplied back by rowCount(row) so that categories add up as sums. For
        // example, an average of 50 over 4 rows contributes 200.
        return isAverage ? rowCount(row)*row.getValue(responseIndex) : row.getValue(responseIndex);
    }

    /**
     * @return List of insights for sum by explanatory
     */
    @Override
    public List<ChartInsight> getResults()
    {
        TextProvider textProvider = request.get(TextProvider.class);

        List<ChartInsight> chartInsightList = new ArrayList<>();

        // Only fields marked valid by postUpdate are in this list.
        listForTextGeneration.forEach(sumByExplanatoryField -> {
            List<String> cats = sumByExplanatoryField.getNCategoryLabels();
            // A field whose counts were all equal picks n = 0 categories. It gets an empty label
            // list and produces no insight.
            if ( !cats.isEmpty() ) {
            	// The shared semantics are narrowed to this one explanatory field and the
            	// categories picked for it.
            	InsightSemantics semantics = semantics().
                		withExplanatoryIndices(Arrays.asList(sumByExplanatoryField.getExplanatoryIndex()),meta)
                        .withCategories(cats);
                // The argument order must match the SUM_BY_EXPLANATORY format: field label, sum of
                // the top N, percentage, response label. percentageOfN is already on the 0 to 100
                // scale.
                ChartInsight insight = textProvider.humanizeWithList(request, INSIGHT_SUM_BY_EXPLANATORY, SUM_BY_EXPLANATORY, cats, 
                        new Object[]{fieldLabel(sumByExplanatoryField.getExplanatoryIndex()),
                        sumByExplanatoryField.getSumOfN(), NumberFormatter.formatAsPercent(locale, sumByExplanatoryField.getPercentageOfN()), responseLabel},
                        semantics);
                chartInsightList.add(insight);
            }
        });

        return chartInsightList;
    }

}
