/*
 * Runs a one-way test between each driver column of a data frame and its target, turning every
 * result into a OneWayKeyDriver. A summarizer must be set before getKeyDrivers is called, and it
 * computes the statistics for one factor at a time. Each factor's category count is checked first,
 * each result gets an id built from the factor, the target and the field type, and the list comes
 * back in descending order.
 */
package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataFrame;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.exceptions.ExceptionMessages;
import com.ibm.bi.predict.fastpattern.exceptions.InvalidDataException;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.OneWaySummarizer;
import com.ibm.bi.predict.fastpattern.keydrivers.summary.SummaryStats;
import com.ibm.bi.predict.fastpattern.result.InputField;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class OneWayStatisticsTest {


    protected DataFrame df;
    private boolean parallel;
    private FastPatternContext context;
    /**
     * Locale-specific target category labels, or null when no category list was given.
     */
    private final String[] categories;

    private OneWaySummarizer summarizer;

    public OneWayStatisticsTest(DataFrame df, FastPatternContext context) {
        this(df, null, context);
    }

    public OneWayStatisticsTest(DataFrame df, List<Category> categoryList, FastPatternContext context) {
        this.df = df;
        this.context = context;
        this.parallel = context.getBoolean("fpd.config.useParallelProcessing", false);
        categories = KeyDriver.toCategoryArray(categoryList, context.getLocale("locale"));
    }

    public void setSummarizer(OneWaySummarizer summarizer) {
        this.summarizer = summarizer;
    }

    /**
     * Compute the One-Way Drivers using the input factorFrame and data target information
     * @return list of One-Way Drivers
     */
    public List<OneWayKeyDriver> getKeyDrivers() {
        IntStream stream = IntStream.of(df.getDriversIndexes());
        // Factors are processed in parallel when the context flag is set; the sort that follows
        // gives the same output order either way.
        stream = parallel ? stream.parallel() : stream;
        // Reverse natural order puts the highest accuracy first and NaN accuracies last; ties fall
        // back to field id, in descending order.
        return stream.mapToObj(i -> getOneWayForFactor(i, df.getFieldCategories(i),
                context.getCategoricalChisquareAdjustThreshold(), context.getMinCategoryFrequency()))
                .sorted(Collections.reverseOrder())
                .collect(Collectors.toList());
    }

    /**
     * Computes the One-Way result for factor and target in the {@link DataFrame} for the field denoted by the factorIndex
     * @param factorIndex the index of the factor
     * @return return a {@link OneWayKeyDriver}
     */
    private OneWayKeyDriver getOneWayForFactor(int factorIndex, int factorCategories,
                                               double threshold, int minCategoryFrequency) {
        // With the defaults a factor needs 2 to 50 categories; a factor with 1 or 51 throws, which
        // ends the whole computation.
        if (!checkCategories(factorCategories)) {
            throw new InvalidDataException(ExceptionMessages.DEGENERATE_FIELD + " Number of fields = " + factorCategories + " for the field: " + df.getFieldName(factorIndex));
        }
        if (!Double.isFinite(factorIndex)) {
            throw new InvalidDataException(ExceptionMessages.INVALID_FACTOR_INDEX);
        }

        SummaryStats summaryStats = summarizer.getSummaryStats(factorIndex, factorCategories, df, threshold, minCategoryFrequency);
        return createOneWayKeyDriver(factorIndex, summaryStats);
    }

    private boolean checkCategories(int categories) {
        // The limits come from the context keys minCategoriesToBeUseful and
        // maxCategoriesToProcess, read on every call.
        return categories >= context.getInt("minCategoriesToBeUseful", 2)
                        && categories <= context.getInt("maxCategoriesToProcess", 50);
    }

    private OneWayKeyDriver createOneWayKeyDriver(int factorIndex, SummaryStats summaryStats) {
        String factor = df.getFieldName(factorIndex);
        String factorLabel = df.getFieldLabel(factorIndex);
        List<InputField> inputFields = InputField.createList(new String[] {factor}, new String[] {factorLabel});

        // For a factor Region, a target Sales and a type whose uppercased string is CATEGORICAL,
        // the id is Region_Sales_CATEGORICAL.
        String id = factor + "_" + df.getTargetFieldName() + "_" + df.getFieldType(factorIndex).toString().toUpperCase();
        return new OneWayKeyDriver(id, summaryStats, inputFields, factorIndex, df.getTargetFieldName(), categories, context);
    }

}
