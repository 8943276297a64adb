package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Helper class for invoking REST functionality.
 *
 */
public class RESTBase {

    /**
     * client: REST client
     */
    private RESTClient client;

    /**
     * Constructor for RESTBase
     * @param client        REST client
     */
    protected RESTBase(RESTClient client) {
        // One client is shared by every call, so headers and the response belong to the most
        // recent request.
        this.client = client;
    }

    /**
     * @return the client
     */
    protected RESTClient getClient() {
        return client;
    }

    /**
     * Get header attribute based on the Http header name
     * @param name   Http header name
     * @return String    header string based on the Http header name
     */
    protected String getHeader(String name) {
        // Reads from the most recent response, so it must be called before the next request on
        // this client.
        return client.getHeader(name);
    }

    /**
     * Get resource with default media type "application/json"
     * @param path   object path
     * @return JsonObject    object JSON if REST call successful
     * @throws ScheduleException    if REST call failed
     */
    protected JsonObject getResource(String path) throws ScheduleException {
        return getResource(path, "application/json");
    }

    /**
     * Get resource
     * @param path      object path
     * @param mediaType object media type
     * @return JsonObject    object JSON if REST call successful
     * @throws ScheduleException    if REST call failed
     */
    protected JsonObject getResource(String path, String mediaType) throws ScheduleException {
        // Overwritten by the call's result; the exception path throws before it could be used.
        int status = HttpURLConnection.HTTP_OK;
        try {
            // A null media type leaves the accept header as it was.
            if (mediaType != null) {
                client.setRequestHeader("accept", mediaType);
            }
            status = client.getResource(path);
        } catch (Exception e) {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }

        // Any status of 400 or above becomes an exception; other statuses are treated as success.
        if (status >= 400) {
            // The error body is read from the same client, so this must come before any further
            // request.
            throw handleException(client, status);
        }
        try {
            return client.getResponseAsJsonObject();
        } catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }
    }

    /**
     * Create resource at "path", resource content is "resource", and the content type is "mediaType"
     * @param path      path where the resource will be created
     * @param resource  json resource
     * @param mediaType content type 
     * @return the HTTP status code of the request on successful request
     * @throws ScheduleException if REST call failed
     */
    protected int createResource(String path, JsonObject resource, String mediaType) throws ScheduleException {
        int status = HttpURLConnection.HTTP_OK;
        try {
            status = client.createResource(path, mediaType, resource);
        } catch (Exception e) {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);

        }

        // Same threshold as getResource: only statuses of 400 or above fail.
        if (status >= 400) {
            throw handleException(client, status);
        }
        return status;
    }

    /**
     * Update resource at the given path with the contents of the request body
     * @param path      path of the resource to update
     * @param resource  json resource
     * @param mediaType content type
     * @return the HTTP status code of the request on successful request
     * @throws ScheduleException if REST call failed
     */
    protected int updateResource(String path, JsonObject resource, String mediaType) throws ScheduleException {
        int status = HttpURLConnection.HTTP_OK;
        try {
            status = client.updateResource(path, mediaType, resource);
        } catch (Exception e) {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }

        // Same threshold as getResource: only statuses of 400 or above fail.
        if (status >= 400) {
            throw handleException(client, status);
        }
        return status;
    }

    /**
     * Delete resource at the given path with content type
     * @param path      path where the resource will be deleted
     * @param mediaType content type
     * @return the HTTP status code of the request on successful request
     * @throws ScheduleException if REST call failed
     */
    protected int deleteResource(String path, String mediaType) throws ScheduleException {
        int status = HttpURLConnection.HTTP_OK;
        try {
            status = client.deleteResource(path, mediaType);
        } catch (Exception e) {
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, e);
        }

        // Same threshold as getResource: only statuses of 400 or above fail.
        if (status >= 400) {
            throw handleException(client, status);
        }

        return status;
    }

    /**
     * Constructs an application exception that represents the HTTP error code.
     * @param status encapsulated HTTP status
     * @param message error message
     * @return ScheduleException return schedule exception based on status and message
     */
    public static ScheduleException handleException(int status, String message) {
        ScheduleException se = null;
        if (message == null) {
            // With no message, the status fills both message arguments.
            se =  new ScheduleException(SchedulingMessageKeys.cm_rest_failed, status, status);
        } else {
            se =  new ScheduleException(SchedulingMessageKeys.cm_rest_failed, status, message);
        }
        return se;
    }

    /**
     * Constructs an exception with the encapsulated HTTP status code.
     * @param client REST Client
     * @param status encapsulated HTTP status
     * @return ScheduleException exception describing the failed request
     * @throws ScheduleException if the error response cannot be read
     */
    public static ScheduleException handleException(RESTClient client, int status) throws ScheduleException {

        JsonObject err;
        try {
            err = client.getErrorResponse();
        }
        catch (IOException e) {
            // An unreadable error body is reported as unexpected_error with the HTTP status.
            throw new ScheduleException(SchedulingMessageKeys.unexpected_error, status, e);
        }

        if (err != null) {
            String messageString = null;
            if (err.containsKey("messages")) {
                JsonArray msgs = err.getArray("messages");
                // Only the first message is kept; an empty list leaves the message null.
                if (msgs.size() > 0) {
                    messageString = msgs.getString(0);
                }
            }
            ScheduleException ex = handleException(status, messageString);
            // The server's errorCode, if any, is attached as a property on the exception.
            if (err.containsKey("errorCode")) {
                String code = err.getString("errorCode");
                ex.addProperty("errorCode", code);
            }
            return ex;
        }

        // A failure with no error body falls back to unexpected_error with the status.
        return new ScheduleException(SchedulingMessageKeys.unexpected_error, status);
    }

}
