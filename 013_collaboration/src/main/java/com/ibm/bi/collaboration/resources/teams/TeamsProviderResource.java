/*
 * A JAX-RS resource that exposes Microsoft Teams operations under
 * /collaboration/providers/msteams. One endpoint renders the provider instance description from a
 * JSON template filled with values from the provider configuration. The other endpoints each build
 * a GraphApiClient per request (configuration, then token, then bearer header), forward one GET or
 * POST to a Graph URL, and return Graph's response with its status mapped. Each client is closed
 * by try-with-resources once the response is built. Sending a message first reads the payload
 * fields and fills a message template, then posts the result to the channel's chatThreads
 * collection.
 */
package com.ibm.bi.collaboration.resources.teams;

import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.collaboration.utilities.Constants;
import com.ibm.bi.collaboration.utilities.JsonPayloadUtils;
import com.ibm.bi.collaboration.utilities.TemplatesParser;
import com.ibm.bi.collaboration.utilities.Utils;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

@Path("/collaboration/providers/msteams")
@Produces(MediaType.APPLICATION_JSON)
@Api(value = "/msteams", description = "Microsoft Teams APIs")
public class TeamsProviderResource extends BaseResource {

    private static final String INSTANCE_TEMPLATE = "/com/ibm/bi/collaboration/resources/teams/teams.provider.template.json";
    private static final String ROOT_MESSAGE_TEMPLATE = "/com/ibm/bi/collaboration/resources/teams/root.message.template.json";

    @GET
    @Path("{providerId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns provider instance details.")
    public Response getProviderInstanceDetails(@ApiParam(name = "providerId", value = "provider instance ID", required = true) @PathParam("providerId") String providerId) {
        // The context supplies the values that are substituted into the instance template; no
        // Graph call or token is involved on this path.
        JsonObject context = getTemplateContext(providerId);
        JsonObject info = getJsonFromTemplate(INSTANCE_TEMPLATE, context);

        // returns provider instance info
        return buildResponse(Response.Status.OK, info);
    }

    /**
     * Reads the provider configuration once, only to get its display name; the type, ID and team
     * placeholder are fixed or passed in.
     */
    private JsonObject getTemplateContext(String providerId) {
        JsonObject providerConfig = getProviderConfig(providerId);

        JsonObject context = new JsonObject();
        context.set("PROVIDER_TYPE", "msteams");
        context.set("PROVIDER_ID", providerId);
        // The configured name goes through Utils.escape4Json before it is inserted into the
        // template text, because it is free text from configuration.
        context.set("PROVIDER_LABEL", Utils.escape4Json(providerConfig.getString("name")));
        context.set("TEAM_ID", "{teamId}"); // team ID stays a placeholder in the generated JSON
        return context;
    }

    @GET
    @Path("{providerId}/me")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns current user's profile.")
    public Response getMyProfile(@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId) throws IOException {
        disableHttpCaching();

        // A new client, and therefore a new token request, is made on every call. The Response
        // entity is read before the client closes, so closing it afterwards does not lose the
        // body.
        try (GraphApiClient client = getGraphApiClient(providerId)) {
            return client.getResource(Constants.graphApi("/v1.0/me"));
        }
    }

    @GET
    @Path("{providerId}/me/joinedTeams")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns current user's joined teams.")
    public Response getMyJoinedTeams(@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId) throws IOException {
        disableHttpCaching();

        try (GraphApiClient client = getGraphApiClient(providerId)) {
            // This call uses the Graph beta path, unlike the v1.0 path used for the profile.
            return client.getResource(Constants.graphApi("/beta/me/joinedTeams"));
        }
    }

    @GET
    @Path("{providerId}/teams/{teamId}/channels")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns channels of a team.")
    public Response getTeamChannels(
            @ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
            @ApiParam(name = "teamId", value = "team ID", required = true) @PathParam("teamId") String teamId) throws IOException {
        disableHttpCaching();

        // UriBuilder.build fills {teamId} and percent-encodes the value, so for example a space in
        // the ID becomes %20 instead of breaking the path.
        URI channelsUri = UriBuilder.fromPath(Constants.graphApi("/beta/groups/{teamId}/channels"))
                .build(teamId);
        try (GraphApiClient client = getGraphApiClient(providerId)) {
            return client.getResource(channelsUri.toString());
        }
    }

    @POST
    @Path("{providerId}/messages")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sends a message to a channel.")
    public Response sendChannelMessage(
            @ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
            @ApiParam(name = "payload", value = "JSON body", required = true) JsonObject payload) throws IOException {
        // get payload properties
        String teamId = JsonPayloadUtils.getString(payload, "team", true);
        // All fields are read before any Graph client is built, so a bad payload fails without a
        // token request.
        String channelId = JsonPayloadUtils.getString(payload, "channel", true);
        String contentType = JsonPayloadUtils.getString(payload, "contentType", true);
        String content = JsonPayloadUtils.getString(payload, "content", true);

        // Template values are filled by position: teamId goes into the first placeholder and
        // channelId into the second.
        URI chatThreadsUri = UriBuilder.fromPath(Constants.graphApi("/beta/groups/{teamId}/channels/{channelId}/chatThreads"))
                .build(teamId, channelId);

        // generate message payload
        JsonObject context = new JsonObject();
        context.set("CONTENT_TYPE", contentType);
        // Only the content is escaped; contentType is inserted into the template exactly as
        // received.
        context.set("CONTENT", Utils.escape4Json(content));

        TemplatesParser templatesParser = getTemplatesParser();
        // The message body is generated before the client is opened, so a template failure needs
        // no cleanup.
        JsonObject messagePayload = templatesParser.generateJson(ROOT_MESSAGE_TEMPLATE, context);

        try (GraphApiClient client = getGraphApiClient(providerId)) {
            return client.createResource(chatThreadsUri.toString(), MediaType.APPLICATION_JSON, messagePayload);
        }
    }

    /**
     * Package-private factory that creates a new builder from this resource's request and
     * configuration client on every call.
     */
    GraphApiClient getGraphApiClient(String providerId) throws IOException {
        GraphApiClientBuilder builder = new GraphApiClientBuilder(httpServletRequest, getCMConfigClient());
        return builder.getClient(providerId);
    }

    TemplatesParser getTemplatesParser() {
        return new TemplatesParser();
    }

    /**
     * Only delegates to the inherited lookup; getTemplateContext reads the name field from the
     * object it returns.
     */
    @Override
    protected JsonObject getProviderConfig(String providerId) {
        return super.getProviderConfig(providerId);
    }
}
