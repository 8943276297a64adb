/*
 * Exposes REST endpoints under /collaboration/config for reading configuration metadata and for
 * listing, creating, reading, updating and deleting provider configurations. Every endpoint first
 * runs checkUserCapabilities, which throws a 403 unless the caller holds a permitted capability.
 * Metadata is built from two sources: ConfigurationKeys names the supported platforms, and the
 * configurator factory maps those names to ProviderConfigurator instances. The provider endpoints
 * each open a credential-masking CMConfigClient in try-with-resources and wrap its JSON result
 * with buildResponse. Create and delete call useTrustedRequests(true) on the SOAP context when one
 * is present, and delete also removes the stored access token for the provider.
 */
package com.ibm.bi.collaboration.config;

import com.ibm.bi.collaboration.auth.AuthTokensDAO;
import com.ibm.bi.collaboration.config.dao.CMConfigClient;
import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/collaboration/config")
@Produces(MediaType.APPLICATION_JSON)
@Api(value = "/config", description = "Configuration operations")
public class CollaborationConfigResource extends BaseResource
{
    /**
     * Capabilities that unlock this API. checkUserCapabilities grants access when the user holds
     * any one of them, so adding a name here widens access to every endpoint in this class.
     */
    private static final List<String> PERMITTED_USER_CAPABILITIES = Arrays.asList(new String[] {
        "canUseDashboardViewerFileManagement" });

    @GET
    @Path("/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns configuration metadata.")
    public Response getConfigurationMetadata() throws Exception
    {
        // Ensure the current user is allowed to perform this operation.
        checkUserCapabilities();

        // A new ConfigurationKeys is built per request so that its REST lookups are made for the
        // current servlet request.
        final ConfigurationKeys configKeys = getConfigurationKeys();
        // The list is empty when the configuration key is absent or its lookup fails, and then no
        // configurators match below.
        final List<String> supportedPlatforms = configKeys.getSupportedPlatforms();

        final JsonArray metadata = new JsonArray();
        // Only configurators whose type appears in supportedPlatforms are returned. For example,
        // platforms ["a", "b"] with registered types a and c yield only the a configurator. Order
        // follows the factory's hash map, not the platform list.
        final Collection<ProviderConfigurator> configurators = getConfiguratorFactory().getProviderConfigurators(supportedPlatforms);
        for (final ProviderConfigurator providerConfigurator : configurators)
        {
            metadata.add(providerConfigurator.getMetadata());
        }

        Response response;
        // An empty array means no supported platform had a configurator, for example when the
        // platform key is unset or names only unknown types. The empty array is still sent as the
        // body of the 500.
        if (metadata.isEmpty())
        {
            // No supported configurations found. Return a HTTP 500 response code, as the expected metadata is missing.
            response = buildResponse(Response.Status.INTERNAL_SERVER_ERROR, metadata);
        }
        else
        {
            response = buildResponse(Response.Status.OK, metadata);
        }

        return response;
    }

    @GET
    @Path("/providers")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns all available provider configurations.")
    public Response getConfiguredProviders(@ApiParam(
                                           name = "isTest",
                                           value = "return temporary test providers",
                                           required = false,
                                           defaultValue = "false") @DefaultValue("false") @QueryParam("isTest") boolean isTest) throws Exception
    {
        // Ensure the current user is allowed to perform this operation.
        checkUserCapabilities();

        // try-with-resources closes the client once the response is built, and also when the call
        // throws.
        try (final CMConfigClient configClient = getCMConfigClient())
        {
            // isTest selects the temporary test providers instead of the regular ones; it defaults
            // to false when the query parameter is omitted.
            final JsonArray providers = configClient.getConfiguredProviders(isTest);
            return buildResponse(Response.Status.OK, providers);
        }
    }

    @POST
    @Path("/providers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Creates a new provider configuration.")
    public Response createProviderConfiguration(
                                                @ApiParam(
                                                name = "payload",
                                                value = "JSON body",
                                                required = true) JsonObject payload,
                                                @ApiParam(
                                                name = "isTest",
                                                value = "temporary test provider",
                                                required = false,
                                                defaultValue = "false") @DefaultValue("false") @QueryParam("isTest") boolean isTest) throws Exception
    {
        // Ensure the current user is allowed to perform this operation.
        checkUserCapabilities();

        // Switch to trusted requests for the following calls.
        if (this.soapContext != null)
        {
            // This is set before the client is opened below, and it is skipped when the resource
            // has no SOAP context.
            this.soapContext.useTrustedRequests(true);
        }

        try (final CMConfigClient configClient = getCMConfigClient())
        {
            // The created configuration is returned as JSON with 201 Created rather than 200.
            final JsonObject config = configClient.createProviderConfiguration(payload, isTest);
            return buildResponse(Response.Status.CREATED, config);
        }
    }

    @GET
    @Path("/providers/{providerId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns detailed provider configuration.")
    public Response getProviderConfiguration(@ApiParam(
                                             name = "providerId",
                                             value = "provider ID",
                                             required = true) @PathParam("providerId") String providerId) throws Exception
    {
        // Ensure the current user is allowed to perform this operation.
        checkUserCapabilities();

        try (final CMConfigClient configClient = getCMConfigClient())
        {
            // A null result means the provider ID is unknown, and it becomes a 404 with an empty
            // body.
            final JsonObject config = configClient.getProviderConfiguration(providerId);
            return config != null ? buildResponse(Response.Status.OK, config) : buildResponse(Response.Status.NOT_FOUND,
                                                                                             null);
        }
    }

    @PUT
    @Path("/providers/{providerId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates an existing provider configuration.")
    public Response updateProviderConfiguration(@ApiParam(
                                                name = "providerId",
                                                value = "provider ID",
                                                required = true) @PathParam("providerId") String providerId,
                                                @ApiParam(
                                                name = "payload",
                                                value = "JSON body",
                                                required = true) JsonObject payload) throws Exception
    {
        // Ensure the current user is allowed to perform this operation.
        checkUserCapabilities();

        try (final CMConfigClient configClient = getCMConfigClient())
        {
            // The client's result is returned with 200 as it is; unlike the GET, a null result is
            // not turned into a 404.
            final JsonObject config = configClient.updateProviderConfiguration(providerId, payload);
            return buildResponse(Response.Status.OK, config);
        }
    }

    @DELETE
    @Path("/providers/{providerId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes a provider configuration.")
    public Response deleteProviderConfiguration(@ApiParam(
                                                name = "providerId",
                                                value = "provider ID",
                                                required = true) @PathParam("providerId") String providerId) throws Exception
    {
        // Ensure the current user is allowed to perform this operation.
        checkUserCapabilities();

        // Switch to trusted requests for the following calls.
        if (this.soapContext != null)
        {
            this.soapContext.useTrustedRequests(true);
        }
        try (final CMConfigClient configClient = getCMConfigClient())
        {
            // The configuration is deleted before the token, so if this call throws, the stored
            // access token for the provider is left in place.
            final JsonObject response = configClient.deleteProviderConfiguration(providerId);
            // Access tokens are keyed by the provider ID, and the token is removed only after the
            // configuration delete has returned.
            getAuthTokensDAO().deleteAccessToken(providerId);
            return buildResponse(Response.Status.OK, response);
        }
    }

    /**
     * Retrieves the current user capabilities and determines if the current user can maintain the collaboration providers.
     * 
     * @exception WebApplicationException
     *                when the current user can't maintain the collaboration providers configuration.
     * 
     * @throws Exception
     */
    void checkUserCapabilities() throws Exception
    {
        // Access starts as denied and only a match in the loop below grants it, so a null
        // capability list also ends in a 403.
        boolean canUseConfigAPI = false;

        final JsonArray userCapabilities = getUserCapabilities();
        if (userCapabilities != null)
        {
            for (final String permittedCapability : PERMITTED_USER_CAPABILITIES)
            {
                if (userCapabilities.contains(permittedCapability))
                {
                    canUseConfigAPI = true;
                    // One matching capability is enough, so the remaining permitted names are not
                    // checked.
                    break;
                }
            }
        }

        if (!canUseConfigAPI)
        {
            // The exception aborts the calling endpoint before it does any work, and the 403
            // response has no body.
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).build());
        }
    }

    /**
     * Retrieves the current user capabilities.
     * 
     * @throws Exception
     */
    JsonArray getUserCapabilities() throws Exception
    {
        // disableHttpCaching and the content manager noop both run before the capabilities are
        // read from the SOAP context, so the capability check in every endpoint triggers them.
        disableHttpCaching();
        this.biBus.contentManager.noop();
        return this.soapContext.getUserCapabilities();
    }

    ConfigurationKeys getConfigurationKeys()
    {
        // These package-private factory methods give each call a fresh object tied to the current
        // servlet request.
        return new ConfigurationKeys(this.httpServletRequest);
    }

    AuthTokensDAO getAuthTokensDAO()
    {
        return new AuthTokensDAO(this.httpServletRequest);
    }

    @Override
    protected CMConfigClient getCMConfigClient()
    {
        // Every endpoint here obtains its client through this override, so all of them pass
        // maskCredentials = true to the base class.
        final boolean maskCredentials = true;
        return super.getCMConfigClient(maskCredentials);
    }
}
