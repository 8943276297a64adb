/*
 * Turns every annotation result into captions grouped by annotation type. getCaptionsForResults
 * loads the Predict_Smart_Annotations bundle once for the locale. It walks each annotation and
 * result entry of the multimap and passes each result to the per-type generator chosen by the
 * annotation's type string. Each generator's captions are appended to the list for that type, so
 * the returned map has one key per distinct type.
 */
package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class CaptionsForResults {

    private CaptionsForResults() {
    }

    /**
     * The map is keyed by type string, not by annotation, so results of different annotations with
     * the same type merge into one list.
     */
    public static Map<String, List<Caption>> getCaptionsForResults(ListMultimap<SuggestedAnnotation, AnnotationResult<?>> results,
                                                                   MessageService messageService,
                                                                   Locale locale) {
        MessageService.MessageBundle messageBundle = messageService.getMessageBundle("Predict_Smart_Annotations", locale);

        Map<String, List<Caption>> captions = new HashMap<>();
        // entries() yields one entry per result, so an annotation with three results is visited
        // three times.
        for (Map.Entry<SuggestedAnnotation, AnnotationResult<?>> entry : results.entries()) {
            String annotationType = entry.getKey().type;
            AnnotationResult<?> result = entry.getValue();
            List<Caption> shortAndLongMessages = createShortAndLongMessagesForAnnotationResult(annotationType, result, messageBundle, locale);
            // putIfAbsent followed by addAll appends rather than replaces. For example, two
            // AVERAGE results give one AVERAGE key whose list holds two captions.
            captions.putIfAbsent(annotationType, Lists.newArrayList());
            captions.get(annotationType).addAll(shortAndLongMessages);
        }
        return captions;
    }

    private static List<Caption> createShortAndLongMessagesForAnnotationResult(String annotationType,
                                                                               AnnotationResult<?> result,
                                                                               MessageService.MessageBundle messageBundle,
                                                                               Locale locale) {
        List<Caption> results;
        // The type must match one of these six names exactly, including case. Any other value
        // throws NotImplementedException, which nothing here catches, so it aborts the whole map
        // build.
        switch (annotationType) {
            case "AVERAGE":
                results = AverageMessages.getMessagesForAverage(result, messageBundle, locale);
                break;
            case "MEANINGFUL_DIFFERENCES":
                results = MeaningfulDifferencesMessages.getMessagesForMeaningfulDifferences(result, messageBundle, locale);
                break;
            case "PREDICTIVE_STRENGTH":
                results = PredictiveStrengthMessages.getMessagesForPredictiveStrength(result, messageBundle, locale);
                break;
            case "FIT_LINE":
                results = FitLineMessages.getMessagesForFitLine(result, messageBundle, locale);
                break;
            case "MODE":
                results = ModeMessages.getMessagesForMode(result, messageBundle, locale);
                break;
            case "TIME_SERIES":
                results = TimeSeriesMessages.getMessagesForTimeSeries(result, messageBundle, locale);
                break;
            default:
                throw new NotImplementedException(String.format("Unrecognized type: %s encountered while generating menu messages", annotationType));
        }
        return results;
    }
}
