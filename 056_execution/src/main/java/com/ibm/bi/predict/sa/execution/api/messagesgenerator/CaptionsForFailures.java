package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.response.FailedAnnotationResponse;
import com.ibm.bi.predict.sa.execution.api.SuggestedAnnotation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CaptionsForFailures {

    private CaptionsForFailures() {
    }

    /**
     * This function generates the messages for each of the failed conditional responses. Note that each conditional
     * response may contain multiple failures, but only one caption is shown, built from the first error.
     *
     * @param executionIssues the mapping of failed conditional responses and annotations
     * @param messageService  used to generate the short and long messages
     * @param locale          the locale to use for message generation
     * @return a mapping of annotations and captions
     */
    public static Map<String, List<Caption>> getCaptionsForFailures(Map<SuggestedAnnotation, Set<ConditionalResponse>> executionIssues,
                                                                    MessageService messageService,
                                                                    Locale locale) {
        MessageService.MessageBundle captionsBundle = messageService.getMessageBundle("Predict_Smart_Annotations", locale);

        Map<String, List<Caption>> captions = new HashMap<>();
        // Captions are keyed by annotation type. If two SuggestedAnnotations share a type, the
        // later entry replaces the earlier one's captions, so the map's iteration order decides
        // which survives.
        executionIssues.entrySet().stream()
                .forEach(e -> {
                    String annotationType = e.getKey().type;
                    // The responses are copied into a HashSet, so the order of captions in each
                    // list is not fixed.
                    List<Caption> shortAndLongMessages = createShortAndLongMessagesForIssues(annotationType, Sets.newHashSet(e.getValue()), captionsBundle);
                    captions.put(annotationType, shortAndLongMessages);
                });
        return captions;
    }

    private static List<Caption> createShortAndLongMessagesForIssues(String annotationType,
                                                                     Set<ConditionalResponse> issues,
                                                                     MessageService.MessageBundle captionsBundle) {
        return issues.stream()
                .filter(i -> !i.getErrors().isEmpty())
                .map(i -> {
                    FailedAnnotationResponse issue = i.getErrors().get(0);
                    // The short key is the failure id alone. The long key is prefixed with the
                    // annotation type, so type "AVERAGE" and id "X" look up "AVERAGE_X".
                    String shortMessage = captionsBundle.getMessage(issue.getId());
                    String longMessage = captionsBundle.getMessage(annotationType + "_" + issue.getId(), (Object[]) issue.getLongMessageParameters());
                    return new Caption(shortMessage, longMessage);
                })
                .collect(Collectors.toList());
    }
}
