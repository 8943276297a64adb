/*
 * Forwards a namespace search to the admin REST service and passes back its status code and JSON
 * body. The search URL reuses the incoming query string unchanged, with the namespace id filled
 * into a fixed path. When the call returns exactly 200 and the requested fields include "email",
 * account results whose email is null are gathered by id and looked up in one bulk content manager
 * query. Each found email is then either written into the result or marked with an _emailAvailable
 * flag, depending on a configuration key. Package-private accessors wrap the request, SOAP context
 * and bus fields inherited from BaseResource.
 */
package com.ibm.bi.collaboration.resources.namespace.search;

import com.ibm.bi.collaboration.config.ConfigurationKeys;
import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.collaboration.utilities.CollaborationSoapContext;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.ContentManager;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/collaboration/namespaces/{namespaceId}/search")
@Api(value = "namespace search", description = "namespace search")
public class NamespaceSearchResource extends BaseResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(NamespaceSearchResource.class);

    private static final String ADMIN_PATH = "/bi/v1/namespaces/{namespaceId}/search";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Search objects in the specified namespace")
    public Response searchNamespace(
        @ApiParam(value = "namespace Id in CM", required = true) @PathParam("namespaceId") String namespaceId,
        @ApiParam(value = "comma-separated list of CA object properties to return") @QueryParam("fields") String fields,
        @ApiParam(value = "comma-separated list of CA object types to search") @QueryParam("types") String types,
        @ApiParam(value = "string to search", required = true) @QueryParam("filter") String filter,
        @ApiParam(value = "CA property to sort on") @QueryParam("sort") String sort,
        @ApiParam(value = "offset for paging") @QueryParam("offset") int offset,
        @ApiParam(value = "the number of objects to return") @QueryParam("limit") int limit,
        @ApiParam(value = "the search method", allowableValues = "contains,matchExact,startsExact", defaultValue = "contains") @DefaultValue("contains") @QueryParam("method") String method
    ) {
        // The URL is built before the client opens, so it carries every client query parameter,
        // including fields and method.
        final String searchUrl = buildAdminServiceUrl(namespaceId);
        int statusCode;
        JsonObject adminResponse;

        // Try-with-resources closes the client on success and on failure.
        try (RESTClient restClient = createRESTClient()) {
            statusCode = restClient.getResource(searchUrl);
            // Under 400 the normal body is read; otherwise the service's error JSON is kept and
            // returned with the same status.
            adminResponse = statusCode < 400? restClient.getResponseAsJsonObject() : restClient.getErrorResponse();
        } catch (IOException e) {
            LOGGER.error("Namespace search has failed.", e);
            // A transport failure becomes a 500 response that carries the exception.
            return buildResponse(500, e);
        }

        // Lookup user emails in case the 'fields' parameter includes emails.
        if(statusCode == 200 && split(fields).contains("email")) {
            postProcessEmails(adminResponse);
        }

        // The response may have been changed in place by postProcessEmails; exceptions thrown
        // there escape this method.
        return buildResponse(statusCode, adminResponse);
    }

    /**
     * Generates a URL for the admin service corresponding to the current request.
     */
    private String buildAdminServiceUrl(String namespaceId) {
        // getQueryString returns the raw query without the leading '?', or null when there is
        // none, in which case replaceQuery leaves the URI with no query.
        String incomingQueryString = getHttpServletRequest().getQueryString();
        // For namespace id N and query "filter=bob&fields=email", the result is
        // /bi/v1/namespaces/N/search?filter=bob&fields=email.
        URI searchUri = UriBuilder.fromPath(ADMIN_PATH)
                                  .replaceQuery(incomingQueryString)
                                  .build(namespaceId);
        return searchUri.toString();
    }

    /**
     * Null gives an empty list, so email handling is skipped when no fields are requested.
     */
    private List<String> split(String fields) {
        if (fields == null) {
            return Collections.emptyList();
        }
        String regex = "\\s*,\\s*";
        // Outer whitespace is trimmed first and the regex also consumes whitespace around commas,
        // so " id, email ,name " gives [id, email, name].
        String[] splitFields = fields.trim().split(regex);
        return Arrays.asList(splitFields);
    }

    /**
     * Adjusts the output so that accounts with missing emails get the correct values.
     */
    private void postProcessEmails(JsonObject adminResponse) {
        // With no SOAP context the content manager cannot be queried, so null emails are left
        // untouched.
        if(adminResponse == null || getSoapContext() == null) {
            return;
        }

        JsonArray searchResults = adminResponse.getArray("data");
        if(searchResults == null || searchResults.isEmpty()) {
            return;
        }

        // find which user objects have missing emails and build a bulk CM query to resolve them
        Map<String, JsonObject> accountsToUpdate = new TreeMap<>();

        for (JsonObject obj : searchResults.items(JsonObject.class)) {
            if(isAccountWithMissingEmail(obj)) {
                String cmId = obj.getString("id");
                if(cmId != null) {
                    accountsToUpdate.put(cmId, obj);
                }
            }
        }

        if(accountsToUpdate.isEmpty()) {
            return;
        }

        // build CM query
        String[] properties = {"id", "email"};
        // The lookup asks only for id and email, because mergeEmails needs just those two values.
        JsonArray cmQuery = buildCmQuery(accountsToUpdate, properties, getCMService());

        // send the query to CM
        getSoapContext().useTrustedRequests(true);
        try {
            JsonArray cmResponse = (JsonArray)getCMService().queryMultiple(cmQuery);
            mergeEmails(accountsToUpdate, cmResponse);
        } catch (Exception e) {
            LOGGER.error("CM query to resolve email properties has failed.", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * True only for type "account" when the email key is present but null; a missing key means
     * email was never requested.
     */
    boolean isAccountWithMissingEmail(JsonObject obj) {
        return "account".equals(obj.getString("type")) && obj.containsKey("email") && obj.getString("email") == null;
    }

    private void mergeEmails(Map<String, JsonObject> accountsToUpdate, JsonArray cmResponse) {
        if (cmResponse == null || cmResponse.isEmpty()) {
            return;
        }

        // Email addresses are only resolved and returned when explicitly allowed.
        // Otherwise the _emailAvailable flag is set on the account.
        boolean resolveEnabled = getConfigurationKeys().getResolveAccountEmails();

        for(JsonObject reply : cmResponse.items(JsonObject.class)) {
            JsonArray queryResult = reply.getArray("queryResult");
            if(queryResult == null || queryResult.isEmpty()) {
                continue;
            }

            // Only the first object of each query result is used.
            JsonObject cmObj = queryResult.getObject(0);
            String email = cmObj != null ? cmObj.getString("email") : null;
            if(email == null || email.isEmpty()) {
                continue; // give up, we couldn't resolve the email
            }

            // Matching uses the id returned by the content manager, not the reply's position in
            // the array.
            JsonObject accountToUpdate = accountsToUpdate.get(cmObj.getString("id"));
            if(accountToUpdate == null) {
                continue; // this shouldn't happen
            }

            if(resolveEnabled) {
                // merge the email
                accountToUpdate.put("email", email);
            }
            else {
                // email resolution is turned off but we at least provide a flag to the client
                accountToUpdate.put("_emailAvailable", true);
            }
        }
    }

    RESTClient createRESTClient() {
        return RESTClientFactory.getInstance().getClient(httpServletRequest);
    }

    HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    CollaborationSoapContext getSoapContext() {
        return soapContext;
    }

    ContentManager getCMService() {
        return biBus.contentManager;
    }

    ConfigurationKeys getConfigurationKeys() {
        // A new instance is created on every call, built from the current request.
        return new ConfigurationKeys(httpServletRequest);
    }
}
