/*
 * Creates a GraphApiClient ready to call Microsoft Graph for one provider instance. getClient runs
 * three steps in order. It reads the provider's namespaceId from configuration, exchanges that ID
 * for an access token through AzureActiveDirectoryHelper, and creates a new REST client from the
 * same servlet request with a Bearer Authorization header. A failed configuration lookup or a
 * missing namespaceId becomes a 500 WebApplicationException, and token failures come from the
 * helper.
 */
package com.ibm.bi.collaboration.resources.teams;

import com.ibm.bi.collaboration.config.dao.CMConfigClient;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphApiClientBuilder {

    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER_PREFIX = "Bearer ";
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphApiClientBuilder.class);

    private HttpServletRequest servletRequest;
    private CMConfigClient cmConfigClient;

    public GraphApiClientBuilder(HttpServletRequest servletRequest, CMConfigClient configClient) {
        this.servletRequest = servletRequest;
        this.cmConfigClient = configClient;
    }

    /**
     * The returned client owns its REST client, so the caller must close it. The token helper uses
     * a separate client, which it closes itself.
     */
    public GraphApiClient getClient(String providerId) throws IOException {
        // get namespace ID
        String namespaceId = getNamespaceId(providerId);

        // generate access token
        AzureActiveDirectoryHelper helper = createAzureADHelper();
        String accessToken = helper.getAccessToken(namespaceId);

        RESTClient restClient = createRESTClient();
        // For example, the token "abc" gives the header value "Bearer abc"; the space is part of
        // the prefix.
        String authHeader = BEARER_PREFIX + accessToken;
        restClient.setRequestHeader(AUTHORIZATION, authHeader);

        return new GraphApiClient(restClient);
    }

    private String getNamespaceId(String providerId) {
        JsonObject providerConfig;
        // Any exception from the lookup, checked or unchecked, is logged and rethrown as a 500
        // whose entity is the exception itself.
        try {
            providerConfig = cmConfigClient.getProviderConfiguration(providerId);
        } catch (Exception e) {
            LOGGER.error("Failed to get provider configuration.", e);

            throw new WebApplicationException(Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(e)
                    .build());
        }

        // Only the presence of the key is checked here; the value is returned as read.
        if (!providerConfig.containsKey("namespaceId")) {
            LOGGER.error("Microsoft Teams provider configuration is missing the namespaceId.");

            throw new WebApplicationException(Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("namespaceId not found")
                    .build());
        }
        return providerConfig.getString("namespaceId");
    }

    /**
     * Both factory methods are package-private so that code in this package can replace the helper
     * or the client.
     */
    AzureActiveDirectoryHelper createAzureADHelper() {
        return new AzureActiveDirectoryHelper(servletRequest);
    }

    RESTClient createRESTClient() {
        return RESTClientFactory.getInstance().getClient(servletRequest);
    }
}
