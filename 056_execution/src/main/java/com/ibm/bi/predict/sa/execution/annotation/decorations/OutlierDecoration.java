/*
 * Flags each outlier cell of the response column as significantly different. For each one, it
 * records the outlier score and a localized tooltip that names the response and shows its value.
 * Each result entry is decorated on its own row index. An empty result writes nothing.
 */
package com.ibm.bi.predict.sa.execution.annotation.decorations;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.sa.execution.annotation.DecorationStrategy;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.OutlierResult;

import java.util.List;
import java.util.Locale;

public class OutlierDecoration implements DecorationStrategy<List<OutlierResult.OutlierData>> {

    private final static String BUNDLE_NAME = "Predict_Smart_Annotations";

    /**
     * Column index passed to every decorateCell call. The row index comes from each entry.
     */
    private final int responseIndex;
    private final MessageService messages;

    /**
     * @param responseIndex response index in decoration context
     * @param messageService messages
     */
    public OutlierDecoration(int responseIndex, MessageService messageService) {
        this.responseIndex = responseIndex;
        this.messages = messageService;
    }

    @Override
    public void decorate(Decorator decorator, AnnotationResult<List<OutlierResult.OutlierData>> result, Locale locale) {
        if (!result.isEmpty()) {
            result.getResult().forEach(i -> decorateCell(decorator, i, locale));
        }

    }

    private void decorateCell(Decorator decorator, OutlierResult.OutlierData decoData, Locale locale) {
        int rowIndex = decoData.cellIdx;
        // Every outlier gets the same keydriver value, with no up or down direction.
        decorator.decorateCell(responseIndex, rowIndex, "keydriver", "significantlydifferent");
        decorator.decorateCell(responseIndex, rowIndex, "predict_outlier_score", decoData.outlierMeasureValue);
        decorator.decorateCell(responseIndex, rowIndex, "tooltip", getTooltip(locale, decoData));
    }

    private String getTooltip(Locale locale, OutlierResult.OutlierData decoData) {
        // This always uses the numeric message key. The response name is the first argument and
        // the locale-formatted response value is the second.
        return messages.getMessageBundle(BUNDLE_NAME, locale).getMessage(
                                                    "OUTLIER_DECO_LONG_NUMERIC",
                                                    decoData.responseName,
                                                    formatTooltipValue(locale, decoData.responseValue));
    }

    private static String formatTooltipValue(Locale locale, double value) {
        return NumberFormatter.format(locale, true, value);
    }
}
