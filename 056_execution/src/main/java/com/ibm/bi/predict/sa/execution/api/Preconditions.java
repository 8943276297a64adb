/*
 * Validates a request in two independent stages before annotations run. validateGlobal checks the
 * data as a whole: required statistics for each suggestion's target field, clipping, and an empty
 * row count. validateAnnotations asks each Conditional annotation to assert its own preconditions.
 * Both stages return the violations they find instead of stopping at the first one, logging only a
 * count, so an empty result means the stage passed.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.sa.execution.annotation.Annotation;
import com.ibm.bi.predict.sa.execution.annotation.ConditionalResponses;
import com.ibm.bi.predict.sa.execution.annotation.response.Conditional;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Methods used to validate request (context) and annotations (model level)
 */
public class Preconditions {

    private static final Logger log = PredictLoggerFactory.getLogger(Preconditions.class);

    private Preconditions() {
        // utility class
    }

    /**
     * All three checks always run, so one call can report several problems at once. For example,
     * clipped data with no rows yields both CLIPPED_DATA and EMPTY_DATA_OBJECT. The request
     * context must be an ExecutionContext, or the cast below throws ClassCastException.
     */
    public static Set<ConditionalResponse> validateGlobal(PredictServiceRequest request) {
        Set<ConditionalResponse> violatedPreconditions = new HashSet<>();
        DataAccessProvider dataAccessProvider = request.getData().asDataAccessProvider();

        if (!dataHasRequiredStatistics(request)) {
            // The field set is built again here to name the offending fields. It holds display
            // labels, so two suggestions sharing one target that lacks statistics produce a single
            // INVALID_FIELD entry.
            Set<String> violatingFields = fieldsWithMissingRequiredStatistics((ExecutionContext) request.getContext(), request.getData().asDataAccessProvider());
            violatingFields.forEach(fieldName -> violatedPreconditions.add(ConditionalResponses.INVALID_FIELD(fieldName)));
        }

        if (dataIsClipped(dataAccessProvider)) {
            violatedPreconditions.add(ConditionalResponses.CLIPPED_DATA);
        }

        // An empty data object is reported on its own, whatever the outcome of the statistics and
        // clipping checks.
        if (getRowCount(dataAccessProvider) == 0) {
            violatedPreconditions.add(ConditionalResponses.EMPTY_DATA_OBJECT);
        }

        if (!violatedPreconditions.isEmpty()) {
            log.warn("Cannot execute annotations, failed to validate preconditions - numViolations={}", violatedPreconditions.size());
        }
        return violatedPreconditions;
    }

    /**
     * Returns only the failing entries, each keyed by its suggestion and mapped to the response
     * that failed. Non-Conditional annotations never appear in the result. Keys come from the
     * input map, so toMap cannot meet a duplicate key.
     */
    public static Map<SuggestedAnnotation, ConditionalResponse> validateAnnotations(Map<SuggestedAnnotation, Annotation<?>> annotations) {
        // side effect in filter but we just want to filter and find invalid, then process that too in one block
        Map<SuggestedAnnotation, ConditionalResponse> invalidAnnotations = annotations.entrySet().stream().filter(a -> {
            Annotation<?> annotation = a.getValue();
            ConditionalResponse validationResponse = validateAnnotation(annotation);
            return !validationResponse.valid();
        }).collect(Collectors.toMap(Map.Entry::getKey, e -> validateAnnotation(e.getValue())));

        if (!invalidAnnotations.isEmpty()) {
            log.warn("Found invalid annotations during validations - numInvalid={}", invalidAnnotations.size());
        }
        return invalidAnnotations;
    }

    private static boolean dataHasRequiredStatistics(PredictServiceRequest request) {
        return fieldsWithMissingRequiredStatistics((ExecutionContext) request.getContext(), request.getData().asDataAccessProvider()).isEmpty();
    }

    /**
     * Only each suggestion's target field is checked; explanatory fields are not. Failing
     * suggestions are reported by their target's display label rather than its index.
     */
    private static Set<String> fieldsWithMissingRequiredStatistics(ExecutionContext context, DataAccessProvider dataProvider) {
        return context.suggestedAnnotations().stream().filter(s -> !suggestionHasRequiredStatistics(s, dataProvider))
                .map(s -> dataProvider.getMetaData().getFieldDisplayLabel(s.indexOfTarget)).collect(Collectors.toSet());
    }

    private static boolean suggestionHasRequiredStatistics(SuggestedAnnotation suggestion, DataAccessProvider dataAccessProvider) {
        MetaData metadata = dataAccessProvider.getMetaData();
        // allMatch is true for an empty reqStats list, so a suggestion requiring no statistics
        // always passes. Any status other than AVAILABLE counts as missing.
        return suggestion.reqStats.stream().allMatch((s) -> {
            StatisticStatus status = metadata.getStatisticStatus(s, suggestion.indexOfTarget);
            return status == StatisticStatus.AVAILABLE;
        });
    }

    private static ConditionalResponse validateAnnotation(Annotation<?> annotation) {
        // only need to do some validation if annotation is conditional
        if (!(annotation instanceof Conditional)) {
            // Annotations without preconditions pass unconditionally.
            return ConditionalResponses.SUCCESS;
        }

        Conditional conditionalAnnotation = (Conditional) annotation;
        ConditionalResponse response = conditionalAnnotation.assertPreconditions();
        if (!response.valid()) {
            log.warn("Annotation pre-condition failed - annotation={}", annotation.getClass().getSimpleName());
        }
        return response;
    }

    private static boolean dataIsClipped(DataAccessProvider dataAccessProvider) {
        MetaData metaData = dataAccessProvider.getMetaData();
        return metaData.isClippedData();
    }

    private static int getRowCount(DataAccessProvider dataAccessProvider) {
        return dataAccessProvider.getMetaData().rowCount();
    }
}
