package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataFrame;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.OneWaySummarizer;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.TwoWaySummarizer;

import java.util.List;

/**
 * Builds one-way and two-way tests whose summarizer matches the target type.
 */
public class KeyDriverStatisticsTestFactory {

    /**
     * Static methods only.
     */
    private KeyDriverStatisticsTestFactory() {
    }

    /**
     * Creates a {@link OneWayStatisticsTest} with a {@link OneWaySummarizer} using dataFrame and context.
     * @param dataFrame the {@link DataFrame}
     * @param categoryList the labels of the target categories
     * @param context the {@link FastPatternContext}
     * @return an initialized {@link OneWayStatisticsTest}
     */
    public static OneWayStatisticsTest createOneWayTest(DataFrame dataFrame, List<Category> categoryList, FastPatternContext context) {
        // As in the two-way test, only a non-numerical target passes on its category list.
        OneWayStatisticsTest oneWay = new OneWayStatisticsTest(dataFrame,
                dataFrame.getTargetType() == FieldType.NUMERICAL ? null : categoryList, context);
        // A numerical target gets the ANOVA accumulator; every other target type gets the
        // chi-square accumulator.
        if (dataFrame.getTargetType() == FieldType.NUMERICAL) {
            oneWay.setSummarizer(new OneWaySummarizer(OneWaySummarizer::makeAnovaAccumulator));
        } else {
            oneWay.setSummarizer(new OneWaySummarizer(OneWaySummarizer::makeChiSquareTestAccumulator));
        }
        return oneWay;
    }

    /**
     * Creates a {@link TwoWayStatisticsTest} with a {@link TwoWaySummarizer} using the dataFrame and context.
     * It will also initialize the oneWayDrivers property of TwoWayStatisticsTest
     * @param dataFrame the {@link DataFrame}
     * @param categoryList the labels of the target categories
     * @param context the {@link FastPatternContext}
     * @param oneway the list of One-Way drivers
     * @return an initialized {@link TwoWayStatisticsTest}
     */
    public static TwoWayStatisticsTest createTwoWayTest(DataFrame dataFrame, List<Category> categoryList, FastPatternContext context, List<OneWayKeyDriver> oneway) {
        // The constructor differs by target type, so the summarizer is set right after
        // construction in each branch.
        TwoWayStatisticsTest twoWay;
        if (dataFrame.getTargetType() == FieldType.NUMERICAL) {
            twoWay = new TwoWayStatisticsTest(dataFrame, oneway, context);
            twoWay.setSummarizer(new TwoWaySummarizer(TwoWaySummarizer::makeAnovaAccumulator));
        } else {
            // Only the non-numerical two-way test receives the target categories.
            twoWay = new TwoWayStatisticsTest(dataFrame, oneway, categoryList, context);
            twoWay.setSummarizer(new TwoWaySummarizer(TwoWaySummarizer::makeChiSquareTestAccumulator));
        }
        return twoWay;
    }

}
