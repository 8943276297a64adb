/*
 * Gets an access token for the Microsoft Graph resource by calling the platform's tokens endpoint
 * for the current user within one namespace. The call goes through a REST client built from the
 * incoming servlet request. Each failure becomes a WebApplicationException that carries an HTTP
 * response: a status other than 200, a null body, or a token that is missing, null or empty.
 * Callers therefore get back either a non-empty token string or an exception.
 */
package com.ibm.bi.collaboration.resources.teams;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

public class AzureActiveDirectoryHelper {

    private static final String NAMESPACE_ID = "namespaceId";
    private static final String RESOURCE = "resource";
    private static final String ACCESS_TOKEN = "access_token";

    /**
     * The incoming request that every REST client for this helper is created from; it is kept for
     * the helper's whole lifetime.
     */
    private HttpServletRequest servletRequest;

    public AzureActiveDirectoryHelper(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    public String getAccessToken(String namespaceId) throws IOException {
        // Builds a relative URI such as
        // /bi/v1/users/~/namespaces/tokens?namespaceId=...&resource=..., where resource is the
        // Graph service root already encoded with UTF-8.
        URI tokensUri = UriBuilder.fromPath("/bi/v1/users/~/namespaces/tokens")
                .queryParam(NAMESPACE_ID, namespaceId)
                .queryParam(RESOURCE, URLEncoder.encode("https://graph.microsoft.com", "UTF-8"))
                .build();

        // The try-with-resources closes the client on every exit path, including the exceptions
        // thrown inside the block.
        try (RESTClient restClient = createRESTClient()) {
            int statusCode = restClient.getResource(tokensUri.toString());
            // Only exactly 200 counts as success, so even a 201 or 204 is rejected. The upstream
            // status and error body are passed back to the caller unchanged.
            if (statusCode != Response.Status.OK.getStatusCode()) {
                JsonObject errorResponse = restClient.getErrorResponse();
                Response response = Response.status(statusCode)
                        .entity(errorResponse)
                        .build();
                throw new WebApplicationException(response);
            }

            JsonObject tokens = restClient.getResponseAsJsonObject();
            // The checks run in this order: null body, missing key, null value, empty string. Each
            // one produces a 500 with its own message, so the entity shows which check failed.
            if (tokens == null) {
                throw new WebApplicationException(Response.serverError()
                        .entity("JSON response is null")
                        .build());
            }
            if (!tokens.containsKey(ACCESS_TOKEN)) {
                throw new WebApplicationException(Response.serverError()
                        .entity("access token not found in the JSON response")
                        .build());
            }

            String accessToken = tokens.getString(ACCESS_TOKEN);
            if (accessToken == null) {
                throw new WebApplicationException(Response.serverError()
                        .entity("access token is null")
                        .build());
            } else if (accessToken.isEmpty()) {
                throw new WebApplicationException(Response.serverError()
                        .entity("access token is empty")
                        .build());
            }
            return accessToken;
        } // restClient
    }

    /**
     * Package-private and overridable, so a subclass in this package can supply a different
     * client.
     */
    RESTClient createRESTClient() {
        return RESTClientFactory.getInstance().getClient(servletRequest);
    }
}
