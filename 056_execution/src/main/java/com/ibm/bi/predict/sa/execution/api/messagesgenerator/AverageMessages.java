/*
 * Builds the single caption for an average result. It checks that the result holds mean data. It
 * then fills the AVERAGE short message from the mean and the AVERAGE long message from the
 * response name and the mean, and formats the long message for the locale.
 */
package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.annotation.result.MeanResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class AverageMessages {

    private AverageMessages() {
    }

    static List<Caption> getMessagesForAverage(AnnotationResult<?> result,
                                               MessageService.MessageBundle messageBundle,
                                               Locale locale) {
        // Any other result type is rejected with the shared illegal-argument exception before the
        // cast below can fail.
        if (!(result.getResult() instanceof MeanResult.MeanData)) {
            throw MessagesGeneratorCommon.illegalArgument();
        }
        MeanResult.MeanData meanData = (MeanResult.MeanData) result.getResult();

        double mean = meanData.getMean();
        String responseName = meanData.getResponseName();
        String shortMessage = MessagesGeneratorCommon.getShortMessage(messageBundle, "AVERAGE", mean);
        String longMessage = MessagesGeneratorCommon.getLongMessage(messageBundle, "AVERAGE", responseName, mean);
        longMessage = MessagesGeneratorCommon.formatLongMessage(longMessage, locale);
        return Arrays.asList(new Caption(shortMessage, longMessage));
    }

}
