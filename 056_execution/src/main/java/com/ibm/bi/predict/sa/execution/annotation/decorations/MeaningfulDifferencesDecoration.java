/*
 * Marks individual cells of one item as meaningfully higher or lower than expected. For each entry
 * in the result, it writes four cell decorations at that entry's cell index: a direction flag, the
 * expected value, the outlier score and a localized tooltip. The optional aggregation type affects
 * only the tooltip. For COUNT, the tooltip cites the expected value formatted as a count.
 * Otherwise it uses a plain direction message. An empty result writes nothing.
 */
package com.ibm.bi.predict.sa.execution.annotation.decorations;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.sa.execution.annotation.DecorationStrategy;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeaningfulDifferencesResult;

import java.util.List;
import java.util.Locale;

public class MeaningfulDifferencesDecoration implements DecorationStrategy<List<MeaningfulDifferencesResult.MeaningfulDifferencesData>> {

    private final static String BUNDLE_NAME = "Predict_Smart_Annotations";
    private static final String UP = "up";
    private static final String DOWN = "down";
    private final int indexOfItemToBeDecorated;
    private final MessageService messages;
    /**
     * Null when built with the two-argument constructor, so that instance always takes the
     * non-count tooltip branch.
     */
    private final AggregationType aggType;

    /**
     * @param indexOfItemToBeDecorated index of the item to be decorated
     * @param messages message service
     */
    public MeaningfulDifferencesDecoration(int indexOfItemToBeDecorated, MessageService messages) {
        this(indexOfItemToBeDecorated, messages, null);
    }

    /**
     * @param indexOfItemToBeDecorated index of the item to be decorated
     * @param messages message service
     * @param aggType aggregation type
     */
    public MeaningfulDifferencesDecoration(int indexOfItemToBeDecorated, MessageService messages, AggregationType aggType) {
        this.indexOfItemToBeDecorated = indexOfItemToBeDecorated;
        this.messages = messages;
        this.aggType = aggType;
    }

    @Override
    public void decorate(Decorator decorator, AnnotationResult<List<MeaningfulDifferencesResult.MeaningfulDifferencesData>> result, Locale locale) {

        if (!result.isEmpty()) {
            result.getResult().forEach(i -> decorateCell(decorator, i, locale));
        }
    }

    private void decorateCell(Decorator decorator,
                              MeaningfulDifferencesResult.MeaningfulDifferencesData cellIndexObj,
                              Locale locale) {
        // All four decorations share the same item index and the entry's cell index, so each entry
        // decorates exactly one cell.
        decorator.decorateCell(indexOfItemToBeDecorated,
                               cellIndexObj.getCellIndex(),
                               "keydriver",
                               isHigh(cellIndexObj) ? UP : DOWN
        );
        decorator.decorateCell(indexOfItemToBeDecorated,
                               cellIndexObj.getCellIndex(),
                               "predict_outlier_expected_value",
                               cellIndexObj.getOutlierExpectedValue());
        decorator.decorateCell(indexOfItemToBeDecorated,
                               cellIndexObj.getCellIndex(),
                               "predict_outlier_score",
                               cellIndexObj.getOutlierMeasureValue());
        decorator.decorateCell(indexOfItemToBeDecorated,
                               cellIndexObj.getCellIndex(),
                               "tooltip",
                               getTooltip(locale, cellIndexObj));
    }

    private String getTooltip(Locale locale, MeaningfulDifferencesResult.MeaningfulDifferencesData rowIndexObj) {
        MessageService.MessageBundle msgBundle = messages.getMessageBundle(BUNDLE_NAME, locale);
        // The outlier type is upper-cased and appended to the key, so "high" selects
        // MEANINGFUL_DIFFERENCES_DECO_LONG_HIGH. Unlike isHigh, every distinct value here selects
        // a differently named key, and a null type would throw NullPointerException.
        String direction =  rowIndexObj.getOutlierTypeValue().toUpperCase();
        if (aggType == AggregationType.COUNT) {
            // For example, a "low" type under COUNT looks up
            // MEANINGFUL_DIFFERENCES_DECO_EXPECTED_VALUE_LONG_LOW, with the expected value as its
            // only argument.
            return msgBundle.getMessage("MEANINGFUL_DIFFERENCES_DECO_EXPECTED_VALUE_LONG_" + direction,
                    NumberFormatter.formatCount(locale, true, rowIndexObj.getOutlierExpectedValue()));
        } else {
            // This key takes no arguments, so the tooltip names only the direction.
            return msgBundle.getMessage("MEANINGFUL_DIFFERENCES_DECO_LONG_" + direction);
        }
    }

    private static boolean isHigh(MeaningfulDifferencesResult.MeaningfulDifferencesData cellIndexObj) {
        // Calling equalsIgnoreCase on the constant means a null type yields false ("down") here
        // without throwing.
        return "high".equalsIgnoreCase(cellIndexObj.getOutlierTypeValue());
    }
}
