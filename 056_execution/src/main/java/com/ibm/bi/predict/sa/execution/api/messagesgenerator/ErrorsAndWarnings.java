package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

import com.google.common.collect.Sets;
import com.ibm.bi.predict.sa.execution.annotation.MessageService;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse.FailureType;
import com.ibm.bi.predict.sa.execution.annotation.response.FailedAnnotationResponse;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Splits the failures inside conditional responses into errors and warnings, each carrying a
 * bulleted caption rendered for the locale.
 */
public class ErrorsAndWarnings {

    /**
     * The character used to print the list of errors and warnings.
     */
    public static final String BULLET = "\u2022 ";

    private ErrorsAndWarnings() {
    }

    /**
     * This function returns the set of unique errors from the issues. An error is a FailedAnnotationResponse with the
     * type of KEY_ERROR
     *
     * @param issues         the set of responses that have the errors and warnings in them
     * @param messageService used to look up the captions bundle
     * @param locale         used to specify the language
     * @return a set of unique errors
     */
    public static Set<FailedAnnotationResponse> getErrors(Set<ConditionalResponse> issues,
                                                          MessageService messageService,
                                                          Locale locale) {
        // Both sets are built on every call, and only the errors half is kept here.
        return getErrorsAndWarnings(issues, captionsBundle(messageService, locale))._1;
    }

    /**
     * Like the getErrors() function, this function will return the unique list of warnings from the issues.
     *
     * @see ErrorsAndWarnings#getErrors(Set, MessageService, Locale)
     */
    public static Set<FailedAnnotationResponse> getWarnings(Set<ConditionalResponse> issues,
                                                            MessageService messageService,
                                                            Locale locale) {
        return getErrorsAndWarnings(issues, captionsBundle(messageService, locale))._2;
    }

    private static MessageService.MessageBundle captionsBundle(MessageService messageService, Locale locale) {
        return messageService.getMessageBundle("Predict_Smart_Annotations", locale);
    }

    private static Tuple<Set<FailedAnnotationResponse>, Set<FailedAnnotationResponse>> getErrorsAndWarnings(Set<ConditionalResponse> issues,
                                                                                                            MessageService.MessageBundle messageBundle) {
        Map<FailureType, Set<FailedAnnotationResponse>> groupedByType = getMessagesGroupedByType(issues, messageBundle);
        // A missing group yields an empty set, never null. Failure types other than KEY_ERROR and
        // KEY_WARN are dropped.
        Set<FailedAnnotationResponse> errors = groupedByType.getOrDefault(FailureType.KEY_ERROR, Collections.emptySet());
        Set<FailedAnnotationResponse> warnings = groupedByType.getOrDefault(FailureType.KEY_WARN, Collections.emptySet());

        // Fresh HashSets give callers mutable copies, which the immutable empty default could not.
        return Tuple.of(Sets.newHashSet(errors), Sets.newHashSet(warnings));
    }

    private static Map<FailureType, Set<FailedAnnotationResponse>> getMessagesGroupedByType(Set<ConditionalResponse> messages,
                                                                                            MessageService.MessageBundle messageBundle) {
        return messages.stream()
                .flatMap(m -> Sets.newHashSet(m.getErrors()).stream())
                .map(m -> {
                    // create a caption with the given captions bundle by replacing the parameters
                    String caption = ErrorsAndWarnings.BULLET + messageBundle.getMessage(m.getCaption(), (Object[]) m.getErrorMessageParameters());
                    // The rebuilt response keeps type and id but holds the rendered caption in
                    // place of parameters, so it cannot be rendered again with other parameters.
                    return FailedAnnotationResponse.withoutParameters(m.getType(), m.getId(), caption);
                })
                .collect(Collectors.groupingBy(FailedAnnotationResponse::getType, Collectors.toSet()));
    }
}
