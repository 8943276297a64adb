/*
 * Wraps an already authorised RESTClient to forward GET and POST calls to Microsoft Graph and turn
 * each reply into a JAX-RS JSON Response. Both methods read the success body when the status is
 * below 400 and the error body otherwise. They then pass the status through
 * GraphApiStatusCodeMapper, which replaces 401 with a custom code and leaves every other status as
 * it is. The wrapper owns the RESTClient and closes it in close().
 */
package com.ibm.bi.collaboration.resources.teams;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;

import java.io.Closeable;
import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class GraphApiClient implements Closeable {

    /**
     * Owned by this wrapper and released in close(), which does nothing when the field is null.
     */
    private RESTClient restClient;

    public GraphApiClient(RESTClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public void close() throws IOException {
        if (restClient != null) {
            restClient.close();
        }
    }

    public Response getResource(String url) throws IOException {
        int statusCode = restClient.getResource(url);

        JsonObject jsonResponse;
        // For example, 200, 201 or a 3xx status reads the normal response, while 400, 404 or 500
        // reads the error response.
        if (statusCode < Response.Status.BAD_REQUEST.getStatusCode()) {
            jsonResponse = restClient.getResponseAsJsonObject();
        } else {
            jsonResponse = restClient.getErrorResponse();
        }
        // Mapping happens after the body is chosen, so a 401 still carries Graph's error body
        // while its status becomes the API_NOT_AUTHORIZED code.
        statusCode = GraphApiStatusCodeMapper.get(statusCode);

        return Response.status(statusCode)
                .type(MediaType.APPLICATION_JSON)
                .entity(jsonResponse)
                .build();
    }

    /**
     * Follows the same flow as getResource, except the payload is sent with the given media type.
     */
    public Response createResource(String url, String mediaType, JsonObject payload) throws IOException {
        int statusCode = restClient.createResource(url, mediaType, payload);

        JsonObject jsonResponse;
        if (statusCode < Response.Status.BAD_REQUEST.getStatusCode()) {
            jsonResponse = restClient.getResponseAsJsonObject();
        } else {
            jsonResponse = restClient.getErrorResponse();
        }
        statusCode = GraphApiStatusCodeMapper.get(statusCode);

        return Response.status(statusCode)
                .type(MediaType.APPLICATION_JSON)
                .entity(jsonResponse)
                .build();
    }
}
