/*
 * Writes a mean annotation onto one column: the raw mean as a marker, a short localized caption
 * and a longer localized tooltip that names the response. Both texts come from the same bundle,
 * under keys built from one shared prefix. Both format the mean through the same locale-aware
 * formatter, so the caption and the tooltip show the same number.
 */
package com.ibm.bi.predict.sa.execution.annotation.decorations;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.sa.execution.annotation.DecorationStrategy;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeanResult;

import java.util.Locale;

public class AverageDecoration implements DecorationStrategy<MeanResult.MeanData> {

    private static final String BUNDLE_NAME = "Predict_Smart_Annotations";
    private static final String AVERAGE_KEY = "AVERAGE_DECO";
    /**
     * Column index used for all three decorations.
     */
    private final int decorationIndex;
    private final MessageService messages;

    /**
     * Create an instance.
     *
     * @param decorationIndex The index of the column to be decorated
     * @param messageService messages
     */
    public AverageDecoration(int decorationIndex, MessageService messageService) {
        this.decorationIndex = decorationIndex;
        this.messages = messageService;
    }

    @Override
    public void decorate(Decorator decorator, AnnotationResult<MeanResult.MeanData> result, Locale locale) {
        MeanResult.MeanData data = result.getResult();
        double mean = data.getMean();
        String responseName = data.getResponseName();
        // The marker gets the unformatted double. Only the caption and the tooltip carry locale
        // formatting.
        decorator.decorateColumn(decorationIndex, "marker", mean);
        decorator.decorateColumn(decorationIndex, "markerCaption", getMeanDecoration(mean, locale));
        decorator.decorateColumn(decorationIndex, "tooltip", getTooltip(mean, responseName, locale));
    }

    /**
     * Builds the marker caption showing the mean.
     */
    private String getMeanDecoration(double mean, Locale locale) {
        // The key is AVERAGE_DECO_SHORT, and its only argument is the formatted mean.
        return messages.getMessageBundle(BUNDLE_NAME, locale).getMessage(AVERAGE_KEY + "_SHORT",
                formatMean(mean, locale));
    }

    private String getTooltip(double mean, String responseName, Locale locale) {
        // The key is AVERAGE_DECO_LONG, with the response name as the first argument and the
        // formatted mean as the second. The bundle template must order its placeholders to match.
        return messages.getMessageBundle(BUNDLE_NAME, locale).getMessage(AVERAGE_KEY + "_LONG", responseName,
                formatMean(mean, locale));
    }

    private static String formatMean(double mean, Locale locale) {
        return NumberFormatter.format(locale, true, mean);
    }
}
