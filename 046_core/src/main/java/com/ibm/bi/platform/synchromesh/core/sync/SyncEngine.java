package com.ibm.bi.platform.synchromesh.core.sync;

import com.ibm.bi.platform.synchromesh.common.exception.GenericException;
import com.ibm.bi.platform.synchromesh.common.exception.SynchromeshError;
import com.ibm.bi.platform.synchromesh.common.exception.SynchromeshException;
import com.ibm.bi.platform.synchromesh.core.api.json.JSONApiError;
import com.ibm.bi.platform.synchromesh.core.api.json.JSONApiResponse;
import com.ibm.bi.platform.synchromesh.core.api.json.sync.SyncNotification;
import com.ibm.bi.platform.synchromesh.core.api.json.sync.SyncRequest;
import com.ibm.bi.platform.synchromesh.core.api.json.sync.SyncResponse;
import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.rest.RESTClientResponse;
import com.ibm.bi.platform.synchromesh.core.rest.service.GenericService;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineConfig;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineRequest;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineRequest.OnError;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineRequest.SyncEngineMethodType;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineSequence;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineURL;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

/**
 * Executes the engine sequence defined in the configuration.
 * 
 */
public class SyncEngine {
    
    /**
     * Both fields are set once in the constructor; the engine keeps no other state between calls.
     */
    private RequestEnvironment requestEnv;
    private SyncEngineConfig config;

    /**
     * 
     * @param requestEnv request environment
     * @param config     sync engine configuration
     */
    public SyncEngine(RequestEnvironment requestEnv, SyncEngineConfig config) {
        this.config = config;
        this.requestEnv = requestEnv;
    }
    
    /**
     * 
     * @return true if an engine sequence is not defined to be executed on a new notification.
     */
    public boolean skip() {
        // batch() wraps the configured array on every call, so a missing "batch" key reads as an
        // empty sequence.
        SyncEngineSequence sequence = this.config.batch();
        return sequence == null || sequence.isEmpty();
    }
    
    /**
     * Filter request notifications based on the ancestors they are executed on.
     * Remove any notifications from the request that doesn't match.
     * 
     * @param request Sync Request 
     */
    public void filter(SyncRequest request) {
        JSONArray monitoredAncestors = this.config.ancestors();
        // With no monitored ancestors configured, every notification is kept.
        if (monitoredAncestors == null || monitoredAncestors.isEmpty()) {
            return;
        }
        JSONArray data = request.getData();
        if (data == null || data.isEmpty()) {
            return;
        }
        Iterator<?> iter = data.iterator();
        while (iter.hasNext()) {
            SyncNotification notification = new SyncNotification((JSONObject)iter.next());
            JSONArray ancestors = (JSONArray) notification.getContentAttribute("ancestors");
            boolean found = false;
            // One shared ancestor is enough to keep a notification; for example, monitored [A, B]
            // keeps a notification whose ancestors are [X, B].
            for (Object a : monitoredAncestors) {
                if (ancestors != null && ancestors.contains(a)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                iter.remove();
            }
        }
    }
    
    /**
     * Execute batch requests in the configured sequence.
     * 
     * If a sequence is not configured, an empty <code>SyncResponse</code> is returned.
     * 
     * @param request Original sync request
     * @return Sync Response generated from Sync Engine sequence.
     */
    public SyncResponse batch(SyncRequest request) {
        // Nothing is sent when no sequence is configured, and the empty response carries no body.
        if (this.skip()) {
            return new SyncResponse();
        }
        
        SyncEngineSequence sequence = this.config.batch();
        RESTClientResponse resp = this.executeSequence(request, sequence);
        return new SyncResponse(resp);
    }
    
    /**
     * Execute the sequence of requests from the configuration.
     * 
     * The original request is passed into the sequence.
     * The response from each sequence is passed into the next request.
     * The final response from the sequence is returned.
     * 
     * A warning from the response is collected and included in the final response.
     * 
     * @param json     Request payload passed to the request (value can be null).
     *                 The payload may come from the original request or the previous execution.
     * @param sequence engine request
     * @return the response from the last request.
     */
    private RESTClientResponse executeSequence(JSONObject json, SyncEngineSequence sequence) {
        JSONArray warnings = new JSONArray();
        JSONObject payload = json;
        
        // Default since there is a chance we will skip a sequence.
        RESTClientResponse resp = new RESTClientResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        for (int i = 0; i < sequence.size(); i++) {
            SyncEngineRequest request = sequence.get(i);
            resp = this.executeRequest(payload, request);
            
            // Check to see if we have another execution.
            if (i < sequence.size() - 1) {
                payload = resp.getJSONObjectResponse();
                JSONApiResponse response = new JSONApiResponse(payload);
                
                // Collect the warnings from the response.
                JSONArray errors = response.getErrors();
                if (errors != null) {
                    warnings.addAll(errors);
                }
                
                // Collect the warnings from the message meta data.
                errors = (JSONArray) response.getMeta("errors");
                if (errors != null) {
                    warnings.addAll(errors);
                }
            }
        }
        // Warnings are merged into the last response only when some were collected, so a clean run
        // returns that response unchanged.
        return warnings.isEmpty() ? resp : mergeWarnings(resp, warnings);
    }
    
    /**
     * Execute an engine request.
     * 
     * If the request is not successful, the error handling associated with this request is executed.
     * 
     * @param result  Result that can be passed into the request (i.e., POST or PUT)
     * @param request engine request
     * @return the response from the request execution
     */
    @SneakyThrows
    private RESTClientResponse executeRequest(JSONObject result, SyncEngineRequest request) {
        RESTClientResponse resp = null;
        List<OnError> onErrorList = request.onError();
        // Runs one more time than there are onError entries, and the extra pass is treated as
        // FAIL. With [RETRY, RETRY], a request is tried up to three times and the third failure
        // throws.
        for (int i = 0; i <= onErrorList.size(); i++) {
            OnError onError = i >= onErrorList.size() ? OnError.FAIL : onErrorList.get(i);
            // Each pass sends the same payload again; a RETRY entry therefore means simply going
            // round the loop again.
            resp = this.execute(request, result);
            
            // Check to see if the request is successful.
            if (request.success(resp.getResponseCode())) {
                return resp;
            }
            
            // Check to see if we should continue the sequence.
            if (OnError.CONTINUE.equals(onError)) {
                return resp;
            }
            
            // We failed, now we fail the sync engine.
            if (OnError.FAIL.equals(onError)) {
                JSONApiResponse jsonResp = new JSONApiResponse(resp.getJSONObjectResponse());
                JSONArray errors = jsonResp.getErrors();
                if (errors != null && !errors.isEmpty()) {
                    JSONApiError error = new JSONApiError((JSONObject) errors.get(0));
                    // The first error's "response" meta, when present, becomes the exception
                    // entity; otherwise the error object itself is used.
                    JSONObject entity = (JSONObject) error.getMeta("response");
                    if (entity == null ) {
                        entity = error;
                    }
                    throw new GenericException(resp.getResponseCode(), entity);
                }
                else {
                    throw new GenericException(resp.getResponseCode(), jsonResp);
                }
            }
        }
        
        //  Use the last response for the generic exception.
        throw resp == null ? new SynchromeshException(SynchromeshError.GEN_INTERNAL_ERROR) 
                           : new GenericException(resp.getResponseCode(), resp.getJSONObjectResponse());
    }
    
    /**
     * Execute the request based on the HTTP request type.
     * 
     * @param request  engine request
     * @param value    request object
     * @return RESTClientResponse response
     */
    private RESTClientResponse execute(SyncEngineRequest request, JSONObject value) {
        RESTClientResponse resp;
        SyncEngineMethodType method = request.getMethod();
        // Any method other than POST, PUT or DELETE is sent as GET. GET and DELETE ignore the
        // chained payload.
        switch (method) {
            case POST:
                resp = this.post(request, value);
                break;
            case PUT:
                resp = this.put(request, value);
                break;
            case DELETE:
                resp = this.delete(request);
                break;
            default:
                resp = this.get(request);
                break;
        }
        return resp;
    }
    
    /**
     * The collected warnings are appended after the errors already in the last response's meta.
     * The body is re-serialized as UTF-8 into a new response with the same status code.
     */
    private static RESTClientResponse mergeWarnings(RESTClientResponse resp, JSONArray warnings) {
        JSONApiResponse payload = new JSONApiResponse(resp.getJSONObjectResponse());
        
        JSONArray latestWarnings = (JSONArray) payload.getMeta("errors");
        if (latestWarnings == null) {
            latestWarnings = new JSONArray();
            payload.setMeta("errors", latestWarnings);
        }
        latestWarnings.addAll(warnings);
        
        InputStream is = new ByteArrayInputStream(payload.toString().getBytes(StandardCharsets.UTF_8));
        return new RESTClientResponse(resp.getResponseCode(), is);
    }

    /**
     * GET the request URL. 
     * 
     * @param request The sync engine request.
     * @return the response from the GET request
     */
    private RESTClientResponse get(SyncEngineRequest request) {
        GenericService service = this.requestEnv.getGenericService();
        SyncEngineURL url = request.getURL();
        return service.get(url.toURIBuilder(this.requestEnv).toString());
    }

    /**
     * POST a payload to the request URL.
     *  
     * @param request sync engine request
     * @param value   request object
     * @return the response from the POST request
     */
    private RESTClientResponse post(SyncEngineRequest request, JSONObject value) {
        GenericService service = this.requestEnv.getGenericService();
        SyncEngineURL url = request.getURL();
        // A configured body takes precedence over the payload chained from the previous step.
        String body = request.getBody();
        if (body != null) {
            return service.post(url.toURIBuilder(this.requestEnv).toString(), body);
        }
        else {
            return service.post(url.toURIBuilder(this.requestEnv).toString(), value);
        }
    }

    /**
     * PUT a payload to the request URL.
     * 
     * @param request sync engine request
     * @param value   request object
     * @return the response from the PUT request
     */
    private RESTClientResponse put(SyncEngineRequest request, JSONObject value) {
        GenericService service = this.requestEnv.getGenericService();
        SyncEngineURL url = request.getURL();
        String body = request.getBody();
        if (body != null) {
            return service.put(url.toURIBuilder(this.requestEnv).toString(), body);
        }
        else {
            return service.put(url.toURIBuilder(this.requestEnv).toString(), value);
        }
    }
    
    /**
     * DELETE the request URL.
     * 
     * @param request the engine request
     * @return response from the DELETE request
     */
    private RESTClientResponse delete(SyncEngineRequest request) {
        GenericService service = this.requestEnv.getGenericService();
        SyncEngineURL url = request.getURL();
        return service.delete(url.toURIBuilder(this.requestEnv).toString());
    }
}
