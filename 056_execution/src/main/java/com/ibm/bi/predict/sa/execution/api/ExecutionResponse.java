/*
 * Holds an execution result: an HTTP status code, a prediction Status, the result JSON and the
 * original request. getResponseBody builds the reply starting from the request's "data" object
 * when one exists. It then copies in the request's "dataset" value, adds predictResults only when
 * that object is non-empty, and always sets predictStatus. The static factory methods pair a
 * status code with a Status builder: success and partial success both report SUCCESS, while
 * failure reports ERROR.
 */
package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.sa.execution.annotation.response.FailedAnnotationResponse;
import com.ibm.bi.predict.sa.execution.annotation.response.Status;
import com.ibm.bi.predict.sa.execution.annotation.response.Title;
import com.ibm.bi.predict.sa.execution.api.messagesgenerator.Caption;
import com.ibm.bi.predict.service.PredictServiceResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ExecutionResponse implements PredictServiceResponse {

    /**
     * These mirror the key names used by ExecutionRequestMapper, so the response echoes the same
     * fields the request used.
     */
    protected static final String DATASET_KEY = "dataset";
    protected static final String DATA_KEY = "data";
    protected static final String PREDICT_STATUS_KEY = "predictStatus";
    protected static final String PREDICT_RESULTS_KEY = "predictResults";

    private final HttpStatusCode statusCode;
    private final Status predictStatus;
    private final JSONObject predictResults;
    private final JSONObject originalRequest;

    public ExecutionResponse(final HttpStatusCode statusCode,
            final Status predictStatus,
            final JSONObject predictResults,
            final JSONObject originalRequest) {
        this.statusCode = statusCode;
        this.predictStatus = predictStatus;
        this.predictResults = predictResults;
        this.originalRequest = originalRequest;
    }

    @Override
    public HttpStatusCode getResponseCode() {
        return statusCode;
    }

    @Override
    public JSONObject getResponseBody() throws JSONException {
        final JSONObject response;
        if (originalRequest.containsKey(DATA_KEY)) {
            // The body starts from the request's own "data" fields, so the caller gets its input
            // back with the results added beside it.
            response = originalRequest.getJSONObject(DATA_KEY);
        } else {
            response = new JSONObject();
        }
        // Multiple datasets are put in the payload outside the "predictResults" object.
        if (originalRequest.containsKey(DATASET_KEY)) {
            // The dataset value is placed at top level as given; a request with two datasets
            // returns that array next to predictResults and predictStatus.
            response.put(DATASET_KEY, originalRequest.get(DATASET_KEY));
        }
        // An empty results object is left out entirely, while predictStatus is always present.
        if (!predictResults.isEmpty()) {
            response.put(PREDICT_RESULTS_KEY, predictResults);
        }
        // Written last, so it replaces any predictStatus key that came in with the request's data
        // object.
        response.put(PREDICT_STATUS_KEY, predictStatus.toJson());
        return response;
    }

    @Override
    public Status getStatus() {
        return predictStatus;
    }

    @Override
    public JSONObject getPredictResults() {
        return predictResults;
    }

    public static ExecutionResponse getSuccessfulResponse(final Map<String, List<Caption>> captions,
                                                          final Title title,
                                                          final JSONObject predictResponse,
                                                          final JSONObject originalRequest,
                                                          final Diagnostics diagnostics,
                                                          final boolean reordered) {

        return new ExecutionResponse(HttpStatusCode.SUCCESS, Status.buildSuccessStatus(captions, title, diagnostics, reordered),
                predictResponse, originalRequest);
    }

    public static ExecutionResponse getFailureResponse(final Map<String, List<Caption>> captions,
                                                       final Set<FailedAnnotationResponse> warnings,
                                                       final Set<FailedAnnotationResponse> errors,
                                                       final Title title,
                                                       final JSONObject predictResponse,
                                                       final JSONObject originalRequest,
                                                       final Diagnostics diagnostics,
                                                       final boolean reordered) {

        return new ExecutionResponse(HttpStatusCode.ERROR,
                Status.buildFailureStatus(errors, warnings, captions, title, diagnostics, reordered),
                predictResponse, originalRequest);

    }

    /**
     * The code is SUCCESS even though errors and warnings may be present, and the builder takes
     * errors before warnings, the reverse of this method's parameter order.
     */
    public static ExecutionResponse getPartialSuccessResponse(final Map<String, List<Caption>> captions,
                                                              final Set<FailedAnnotationResponse> warnings,
                                                              final Set<FailedAnnotationResponse> errors,
                                                              final Title title,
                                                              final JSONObject predictResponse,
                                                              final JSONObject originalRequest,
                                                              final Diagnostics diagnostics,
                                                              final boolean reordered) {

        return new ExecutionResponse(HttpStatusCode.SUCCESS,
                Status.buildPartialSuccessStatus(errors, warnings, captions, title, diagnostics, reordered),
                predictResponse, originalRequest);
    }
}
