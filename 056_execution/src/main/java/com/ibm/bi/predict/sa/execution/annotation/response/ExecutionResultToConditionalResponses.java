/*
 * Translates the outcome of an algorithm run into ConditionalResponse objects: convertResult walks
 * the result's warning messages and then its error messages, and convertException handles a thrown
 * exception. fromMessage recognises four message codes and wraps each in a single-entry response;
 * every other code yields an empty Optional and is dropped. Responses go into a HashSet, so
 * messages that produce equal FailedAnnotationResponse lists appear once. Only the exception path
 * produces KEY_ERROR entries; message codes map to KEY_WARN even when they arrive as error
 * messages.
 */
package com.ibm.bi.predict.sa.execution.annotation.response;

import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingResult;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.sa.execution.annotation.response.ConditionalResponse.FailureType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class ExecutionResultToConditionalResponses {
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(ExecutionResultToConditionalResponses.class);

    private ExecutionResultToConditionalResponses() {};

    /**
     * Returns a new mutable set, which is empty when no message code is recognised; the order of
     * its entries is not defined.
     */
    public static Set<ConditionalResponse> convertResult(ExecutionResult<?> result) {
        Set<ConditionalResponse> set = new HashSet<>();

        result.getWarningMessages().stream()
                .map(m -> fromMessage(result, m.getMessageCode()))
                .filter(Optional::isPresent)
                .forEach(o -> set.add(o.get()));

        result.getErrorMessages().stream()
                .map(m -> fromMessage(result, m.getMessageCode()))
                .filter(Optional::isPresent)
                .forEach(o -> set.add(o.get()));

        return set;
    }

    /**
     * Codes are compared by reference. The missing-exceeds case needs the whole result to read its
     * time step; the other three cases only need fixed response and action ids.
     */
    private static Optional<ConditionalResponse> fromMessage(ExecutionResult<?> result, MessageCode m) {
        if (m == MessageCode.FORECASTING_MISSING_EXCEEDS_THRESHOLD) {
            return Optional.of(getForecastingMissingResponse(result));
        } else if (m == MessageCode.FORECASTING_TOO_FEW_POINTS) {
            return Optional.of(new ConditionalResponse(Arrays.asList(FailedAnnotationResponse.withoutParameters(FailureType.KEY_WARN,
                    ConditionalResponseConstants.RESPONSE_FORECAST_TOO_FEW_POINTS.id(),
                    ConditionalResponseConstants.ACTION_FORECAST_TOO_FEW_POINTS.id())))
                    );
        } else if (m == MessageCode.FORECASTING_MISSING_BELOW_THRESHOLD) {
            return Optional.of(new ConditionalResponse(Arrays.asList(FailedAnnotationResponse.withoutParameters(FailureType.KEY_WARN,
                    ConditionalResponseConstants.RESPONSE_MISSING_BELOW_THRESHOLD.id(),
                    ConditionalResponseConstants.ACTION_MISSING_BELOW_THRESHOLD.id())))
                    );
        } else if (m == MessageCode.FORECASTING_INVALID_TIME_CATEGORIES) {
            return Optional.of(new ConditionalResponse(Arrays.asList(FailedAnnotationResponse.withoutParameters(FailureType.KEY_WARN,
                    ConditionalResponseConstants.RESPONSE_INVALID_TIME_CATEGORIES.id(),
                    ConditionalResponseConstants.ACTION_INVALID_TIME_CATEGORIES.id())))
                    );
        }

        return Optional.empty();
    }

    /**
     * Builds a caption that names the time step, so the message can state the size of a gap. For
     * example, a step of 3 with a unit whose toString is day gives the caption
     * ACTION_MISSING_EXCEEDS_THRESHOLD_PLURAL_DAY and the error parameter 3, while a step of 1
     * gives the _SINGULAR_ infix. A result that is not a ForecastingResult, has no time delta, has
     * an UNKNOWN unit or has fewer than one step falls through to the plain caption without
     * parameters.
     */
    private static ConditionalResponse getForecastingMissingResponse(ExecutionResult<?> result) {
        if (result instanceof ForecastingResult) {
            ForecastingResult r = (ForecastingResult) result;

            if (r.getContent().getTimeDelta() != null) {
                TimeDelta d = r.getContent().getTimeDelta();

                if (d.getUnit() != TimeUnit.UNKNOWN && d.getSteps() >= 1L) {

                    String infix = d.getSteps() == 1 ? "_SINGULAR_" : "_PLURAL_";

                    FailedAnnotationResponse resp = 
                            FailedAnnotationResponse.withErrorMessageParameters(FailureType.KEY_WARN,
                                    ConditionalResponseConstants.RESPONSE_MISSING_EXCEEDS_THRESHOLD.id(),
                                    ConditionalResponseConstants.ACTION_MISSING_EXCEEDS_THRESHOLD.id() + infix + d.getUnit().toString().toUpperCase(),
                                    Long.toString(d.getSteps()));

                    return new ConditionalResponse(Arrays.asList(resp));
                }
            }
        }

        // else, fall back to default "missing exceeds" condition

        LOGGER.debug("Received result without usable time delta");
        return new ConditionalResponse(
                Arrays.asList(FailedAnnotationResponse.withoutParameters(FailureType.KEY_WARN,
                        ConditionalResponseConstants.RESPONSE_MISSING_EXCEEDS_THRESHOLD.id(),
                        ConditionalResponseConstants.ACTION_MISSING_EXCEEDS_THRESHOLD.id()) ));
    }


    /**
     * Only ForecastingParametersException maps to a response; any other exception, including null,
     * gives an empty set. Both returned sets are immutable, unlike the set from convertResult.
     */
    public static Set<ConditionalResponse> convertException(Exception exception) {
        if (exception instanceof ForecastingParametersException) {
            return Collections.singleton(fromForecastingParametersException((ForecastingParametersException) exception));
        }

        return Collections.emptySet();
    }

    private static ConditionalResponse fromForecastingParametersException(ForecastingParametersException exception) {
        // The key is built from the parameter's string form, so a parameter rendering as
        // DATA_VALUE yields FORECAST_EXCEPTION_DATA_VALUE, the id of
        // RESPONSE_FORECAST_EXCEPTION_DATA_VALUE. The caption is that key prefixed with ACTION_.
        String messageKey = "FORECAST_EXCEPTION_" + exception.getParameter();

        return new ConditionalResponse(Arrays.asList(
                FailedAnnotationResponse.withoutParameters(FailureType.KEY_ERROR,
                        messageKey,
                        "ACTION_" + messageKey) ));
    }
}
