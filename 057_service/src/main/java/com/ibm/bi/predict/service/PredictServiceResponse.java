package com.ibm.bi.predict.service;

import com.ibm.bi.predict.result.StatusCode;
import com.ibm.json.java.JSONArray;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * The response from a call to PredictServiceFramework::run.
 * <p>
 * The PredictServiceResponse represents a particular PredictService response. The getResponseBody
 * method provides access to information about a PredictService response in the form of a
 * org.apache.commons.json.JSONObject.
 * 
 * The getResponseCode method is the status code for the PredictService response. Currently this maps to
 * a subset of the available standard HTTP codes. It can also provide clues the user of an error.
 * 
 * @see PredictServiceFramework
 */

public interface PredictServiceResponse {

    /**
     * The HttpStatusCode for the PredictServiceResponse.
     * <p>
     * These match the standard HTTP codes that correspond to Success, Client Error, and Server
     * Error.
     */
    public enum HttpStatusCode {
        /**
         * Each constant carries its HTTP status number, so getCode on CLIENTERROR gives 400.
         */
        SUCCESS(200), CLIENTERROR(400), ERROR(500);

        private final int code;

        private HttpStatusCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    };

    /**
     * Returns the JSON response to an HTTP request.
     * <p>
     * The response body is defined by the model. For a predict response the form of the response is
     * defined by the documentation for the predict service.
     * 
     * @return The org.apache.commons.json.JSONObject containing the response to an HTTP request for the
     *         PredictServiceRequest object that this response is for.
     */
    public default JSONObject getResponseBody() throws JSONException {
        // Implementations must override to supply a body; the default always fails, naming the
        // runtime class.
        throw new UnsupportedOperationException("getResponseBody is not implemented for class " + this.getClass().getName());
    }

    /**
     * Returns the HttpStatusCode that will be set for the HTTP Response.
     * 
     * @return The HttpStatusCode for the HTTP status code set for the response.
     */
    public default HttpStatusCode getResponseCode() {
        // Responses that don't override this report 200, so error responses must override it.
        return HttpStatusCode.SUCCESS;
    }

    /**
     * Returns the status of the response, in the form the implementation keeps it.
     * 
     * @return The status of the response
     */
    public default Object getStatus() {
        throw new UnsupportedOperationException("getStatus is not implemented for class " + this.getClass().getName());
    }

    /**
     * Returns the results part ("predictResults") of the response.
     * 
     * @return The org.apache.commons.json.JSONObject holding the results
     */
    public default JSONObject getPredictResults() {
        throw new UnsupportedOperationException("getPredictResults is not implemented for class " + this.getClass().getName());
    }

    /**
     * Returns a new empty PredictServiceResponse object.
     * 
     * @return The PredictServiceResponse with a successful status and no results
     */
    public static PredictServiceResponse emptyResponse() {
        // Overrides only the body, so the response code stays SUCCESS from the default.
        return new PredictServiceResponse() {
            @Override
            public JSONObject getResponseBody() throws JSONException {
                JSONObject response = new JSONObject();
                JSONObject status = new JSONObject();
                // Every status key is present with an empty value rather than omitted.
                status.put("diagnostics", new JSONArray());
                status.put("warnings", new JSONArray());
                status.put("errors", new JSONArray());
                status.put("messages", new JSONObject());
                // State is the string form of StatusCode.SUCCESS, agreeing with the response code.
                status.put("state", StatusCode.SUCCESS.toString());
                response.put("predictStatus", status);
                // Empty object, as there are no results.
                response.put("predictResults", new JSONObject());
                return response;
            }
        };
    }
}
