/*
 * JAX-RS resource for the Slack workspaces of one configured provider. It lists and describes
 * workspaces by splitting the provider's comma-separated workspace URL list and rendering each
 * entry through a JSON template. It also passes token tests, conversation and user lookups,
 * message posting and token revocation through to Slack helpers. Most Slack calls run in this
 * order: build a SlackConfig from the provider config, load the stored token for the provider and
 * workspace, point the config at the right workspace URL, compare tags, call the helper, then
 * check the reply with checkResult. Each request builds its own SlackConfig, and the private
 * helpers change it in place.
 */
package com.ibm.bi.collaboration.resources.slack;

import com.ibm.bi.collaboration.auth.AuthTokensDAO;
import com.ibm.bi.collaboration.exceptions.InvalidTokenException;
import com.ibm.bi.collaboration.model.SlackConfig;
import com.ibm.bi.collaboration.model.SlackToken;
import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.collaboration.utilities.Constants;
import com.ibm.bi.collaboration.utilities.CustomStatus;
import com.ibm.bi.collaboration.utilities.UploadUtils;
import com.ibm.bi.collaboration.utilities.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.wink.common.model.multipart.InMultiPart;

@Path("/collaboration/providers/slack/{providerId}/workspaces")
@Produces({ "application/json" })
@Api(value = "/slack/workspaces", description = "Operations about Slack workspaces")
public class SlackWorkspaceResource extends BaseResource {
	// Classpath location of the workspace template that getJsonFromTemplate fills from the context
	// built by getTemplateContext.
	private static final String TEMPLATE = "/com/ibm/bi/collaboration/resources/slack/slack.workspace.template.json";

	// Slack error codes that checkResult turns into an InvalidTokenException instead of a generic
	// service error.
	private static final String[] REAUTH_ERRORS = new String[] { "not_authed", "missing_scope", "token_revoked"};
	
	@GET
	@Produces({ "application/json" })
	@ApiOperation(value = "Returns all workspaces.")
	public Response getSlackWorkspaces(
			@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId) {
		JsonArray workspaces = new JsonArray();
		SlackConfig slackConfig = new SlackConfig(getProviderConfig(providerId));
		// For example, "a.slack.com, ,b.slack.com" splits into three parts. The blank one is
		// skipped, so two workspaces are returned.
		String[] urls = slackConfig.getWorkspaceUrl().split(",");
		for (String url : urls) {
			url = url.trim();
			if (!url.isEmpty()) {
				// This overwrites the shared config, so getWorkspaceId and the label reflect the
				// current entry. After the loop the config holds the last non-blank entry.
				slackConfig.setWorkspaceUrl(url);
				JsonObject ctx = getTemplateContext(slackConfig, slackConfig.getWorkspaceId());
				JsonObject workspace = getJsonFromTemplate(TEMPLATE, ctx);
				workspaces.add(workspace);
			}
		}
		return buildResponse(Response.Status.OK, workspaces);
	}

	// Returns the name alone when it equals the URL, otherwise name + "." + URL. For example,
	// "Sales" and "team.slack.com" give "Sales.team.slack.com".
	private String getWorkspaceLabel(SlackConfig config) {
		String name = config.getName();
		String workspaceUrl = config.getWorkspaceUrl();
		if (name.equals(workspaceUrl)) {
			return name;
		}
		return name + "." + workspaceUrl;
	}
	
	@GET
	@Path("{workspaceId}")
	@Produces({ "application/json" })
	@ApiOperation(value = "Returns a Slack workspace.")
	public Response getSlackWorkspace(
			@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
			@ApiParam(name = "workspaceId", value = "workspace ID", required = true) @PathParam("workspaceId") String workspaceId) {
		SlackConfig slackConfig = new SlackConfig(getProviderConfig(providerId));
		// The id from the path is used as given; the configured URL list is matched against it
		// to pick the entry used for the label.
		updateUrlById(slackConfig, workspaceId);
		JsonObject ctx = getTemplateContext(slackConfig, workspaceId);
		JsonObject ws = getJsonFromTemplate(TEMPLATE, ctx);
		return buildResponse(Response.Status.OK, ws);
	}

	private JsonObject getTemplateContext(SlackConfig slackConfig, String workspaceId) {
		JsonObject spec = new JsonObject();
		// Only the label goes through escape4Json. The type, provider id and workspace id are set
		// as they are.
		spec.set("WORKSPACE_LABEL", Utils.escape4Json(getWorkspaceLabel(slackConfig)));
		spec.set("PROVIDER_TYPE", slackConfig.getType());
		spec.set("PROVIDER_ID", slackConfig.getId());
		spec.set("WORKSPACE_ID", workspaceId);
		return spec;
	}
	
	@GET
	@Path("{workspaceId}/me")
	@Produces({ "application/json" })
	@ApiOperation(value = "Tests access tokens.")
	public Response testToken(
			@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
			@ApiParam(name = "workspaceId", value = "workspace ID", required = true) @PathParam("workspaceId") String workspaceId) {
		SlackConfig slackConfig = new SlackConfig(getProviderConfig(providerId));
		SlackToken slackToken = new SlackToken(createAuthTokensDAO().getAccessToken(providerId, workspaceId));
		// This must run before validateToken, so that the workspace URL reported by a failed check
		// belongs to this workspace.
		updateConfigUrl(slackConfig, slackToken, workspaceId);
		String token = validateToken(slackConfig, slackToken);
		JsonObject responseJson = createSlackMessagingHelper().testToken(token);
		checkResult(slackConfig, responseJson);
		return buildResponse(Response.Status.OK, responseJson);
	}
	
	@GET
	@Path("{workspaceId}/conversations")
	@Produces({ "application/json" })
	@ApiOperation(value = "Gets all conversations.")
	public Response getConversations(
			@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
			@ApiParam(name = "workspaceId", value = "workspace ID", required = true) @PathParam("workspaceId") String workspaceId,
			@ApiParam(name = "payload", value = "JSON string", required = false) @QueryParam("payload") String payload)
			throws IOException {
		// An absent or empty payload becomes an empty object, so later set calls always have a
		// target.
		JsonObject payloadJson = payload != null && !payload.isEmpty() ? JsonObject.parseString(payload, true) : new JsonObject();
		
		SlackConfig slackConfig = new SlackConfig(getProviderConfig(providerId));
		updatePayload(providerId, workspaceId, payloadJson, slackConfig);
		JsonObject responseJson = createSlackMessagingHelper().getConversations(payloadJson);
		checkResult(slackConfig, responseJson);
		return buildResponse(Response.Status.OK, responseJson);
	}

	// Loads the stored token, aligns the config URL and checks the tag. It then writes the token
	// and workspaceId into the payload, replacing any values the caller supplied. Both payloadJson
	// and slackConfig are changed.
	private void updatePayload(String providerId, String workspaceId, JsonObject payloadJson, SlackConfig slackConfig) {
		SlackToken slackToken = new SlackToken(createAuthTokensDAO().getAccessToken(providerId, workspaceId));
		updateConfigUrl(slackConfig, slackToken, workspaceId);
		String token = validateToken(slackConfig, slackToken);
		payloadJson.set("token", token);
		payloadJson.set("workspaceId", workspaceId);
	}
	
	// A workspace URL stored with the token wins. Otherwise the configured list is searched by id.
	// If both are null, the config keeps its original, possibly comma-separated value.
	private void updateConfigUrl(SlackConfig slackConfig, SlackToken slackToken, String workspaceId) {
		String wsUrl = slackToken.getWorkspaceUrl();
		if (wsUrl != null) {
			slackConfig.setWorkspaceUrl(wsUrl);
		} else if (workspaceId != null) {
			updateUrlById(slackConfig, workspaceId);
		}
	}

	// Sets each non-blank entry in turn and stops at the first whose derived id equals
	// workspaceId. With "a,b", a match on a leaves a set, and no match leaves b set. workspaceId
	// must be non-null whenever a non-blank entry exists.
	private void updateUrlById(SlackConfig slackConfig, String workspaceId) {
		String[] urls = slackConfig.getWorkspaceUrl().split(",");
		for (String url : urls) {
			url = url.trim();
			if (!url.isEmpty()) {
				slackConfig.setWorkspaceUrl(url);
				if (workspaceId.equals(slackConfig.getWorkspaceId())) {
					break;
				}
			}
		}
	}
	
	// Delegates to the helper's checkWorkspace. It is called just before an invalid-token
	// exception is thrown, so a problem with the workspace itself is checked first.
	void validateWorkspace(String workspace) {
		createSlackMessagingHelper().checkWorkspace(workspace);
	}

	String validateToken(SlackConfig slackConfig, SlackToken slackToken) {
		// A tag mismatch means the stored token does not belong to this configuration. After the
		// workspace check, "token_invalid" is thrown. When the tags match, the raw token string is
		// returned.
		if (!slackConfig.getTag().equals(slackToken.getTag())) {
			validateWorkspace(slackConfig.getWorkspaceUrl());
			throw new InvalidTokenException("token_invalid", slackConfig);
		}
		return slackToken.getToken();
	}

	SlackMessagingHelper createSlackMessagingHelper() {
		return new SlackMessagingHelper(httpServletRequest);
	}

	@POST
	@Path("{workspaceId}/messaging")
	@Consumes({ "multipart/form-data", "multipart/form-data; boundary=----Testing" })
	@Produces({ "application/json" })
	@ApiOperation(value = "Sends messages with or without screenshot to Slack")
	public Response messaging(
			@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
			@ApiParam(name = "workspaceId", value = "workspace ID", required = true) @PathParam("workspaceId") String workspaceId,
			@ApiParam(value = "multipart request", required = true) InMultiPart inMultiPart) throws IOException {
		SlackConfig slackConfig = new SlackConfig(getProviderConfig(providerId));
		SlackToken slackToken = new SlackToken(createAuthTokensDAO().getAccessToken(providerId, workspaceId));
		updateConfigUrl(slackConfig, slackToken, workspaceId);
		String token = validateToken(slackConfig, slackToken); 

		// The first part is the JSON payload string. An optional second part holds the file bytes.
		List<Object> results = parseMultipart(inMultiPart);
		String payload = (String) results.get(0);
		byte[] file = results.size() > 1 ? (byte[]) results.get(1) : null;

		JsonObject data = JsonObject.parseString(payload, true);
		SlackMessagingHelper messagingHelper = createSlackMessagingHelper();
		// The channel is resolved once, so the message and the upload go to the same channel.
		String channel = getChannel(token, slackConfig, messagingHelper, data);
		
		JsonObject msgData = (JsonObject) data.get("message");
		// The message is posted only when a non-empty "message" object is present. Its token and
		// channel fields are overwritten.
		if (msgData != null && !msgData.isEmpty()) {
			msgData.set("token", token);
			msgData.set("channel", channel);
			JsonObject pmJson = messagingHelper.postMessage(msgData);
			checkResult(slackConfig, pmJson);
		}

		// Upload happens only for non-empty bytes. A message and a file can both be sent in one
		// request.
		if (file != null && file.length > 0) {
			String comment = data.getString("comment");
			String filename = data.getString("filename");
			JsonObject ufJson = messagingHelper.uploadFile(file, channel, comment, token, filename);
			checkResult(slackConfig, ufJson);
		}

		// The caller gets only {"ok": true}, not Slack's replies.
		JsonObject resJson = new JsonObject();
		resJson.set("ok", true);
		return buildResponse(Response.Status.OK, resJson);
	}

	// A comma in "channel" means a list of users. Entries are trimmed and blanks removed, so "U1,
	// U2," becomes ["U1","U2"]. A multi-user group is then created, and its channel id is used.
	// Without a comma, the value is returned unchanged. "channel" must be present.
	String getChannel(String token, SlackConfig slackConfig, SlackMessagingHelper messagingHelper, JsonObject data) {
		String channel = data.getString("channel");
		if (channel.indexOf(",") != -1) {
			String[] users = StringUtils.stripAll(data.getString("channel").split(","));
			List<String> list = new ArrayList<>(Arrays.asList(users));
			list.removeAll(Arrays.asList(""));
			users = list.toArray(new String[0]);
			JsonObject mpimJson = messagingHelper.createMultiUserGroup(token, users);
			checkResult(slackConfig, mpimJson);
			channel = mpimJson.getObject("channel").getString("id");
		}
		return channel;
	}

	void checkResult(SlackConfig slackConfig, JsonObject responseJson) {
		// A reply with ok true returns quietly.
		if (!responseJson.getBoolean("ok")) {
			String error = responseJson.getString("error");
			// Re-auth errors check the workspace and then raise InvalidTokenException, carrying
			// Slack's "needed" field. Any other error returns Slack's reply as the body, with
			// CustomStatus.SERVICE_ERROR.
			if (Arrays.asList(REAUTH_ERRORS).contains(error)) {
				validateWorkspace(slackConfig.getWorkspaceUrl());
				throw new InvalidTokenException(error, responseJson.getString("needed"), slackConfig);
			} else {
				throw new WebApplicationException(Response.status(CustomStatus.SERVICE_ERROR).//
						type(MediaType.APPLICATION_JSON).//
						entity(responseJson).//
						build());
			}
		}
	}

	@GET
	@Path("{workspaceId}/revoke")
	@Produces({ "application/json" })
	@ApiOperation(value = "Revokes access tokens.")
	public Response revoke(
			@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
			@ApiParam(name = "workspaceId", value = "workspace ID", required = true) @PathParam("workspaceId") String workspaceId,
			@ApiParam(name = "payload", value = "JSON string", required = false) @QueryParam("payload") String payload) {
		// No SlackConfig is built and no tag check is done here. The stored token goes straight to
		// the auth.revoke endpoint.
		SlackToken slackToken = new SlackToken(createAuthTokensDAO().getAccessToken(providerId, workspaceId));
		JsonObject responseJson = createSlackAuthHelper().revokeToken(Constants.slackApi("auth.revoke"), slackToken.getToken());
		// Failure is handled inline rather than through checkResult, so re-auth errors also come
		// back as SERVICE_ERROR with Slack's reply.
		if (!responseJson.getBoolean("ok")) {
			throw new WebApplicationException(Response.status(CustomStatus.SERVICE_ERROR).//
					type(MediaType.APPLICATION_JSON).//
					entity(responseJson).//
					build());
		}
		return buildResponse(Response.Status.OK, responseJson);
	}
	
	SlackAuthHelper createSlackAuthHelper() {
		return new SlackAuthHelper(httpServletRequest);
	}

	AuthTokensDAO createAuthTokensDAO() {
		return new AuthTokensDAO(httpServletRequest);
	}

	@Override
	protected JsonObject getProviderConfig(String providerId) {
		return super.getProviderConfig(providerId);
	}

	@GET
	@Path("{workspaceId}/users")
	@Produces({ "application/json" })
	@ApiOperation(value = "Gets users in a workspace by pagination.")
	@SuppressWarnings("WeakerAccess")
	public Response getUsers(
			@ApiParam(name = "providerId", value = "provider ID", required = true) @PathParam("providerId") String providerId,
			@ApiParam(name = "workspaceId", value = "workspace ID", required = true) @PathParam("workspaceId") String workspaceId,
			@ApiParam(name = "payload", value = "JSON string", required = false) @QueryParam("payload") String payload)
					throws IOException {
		JsonObject payloadJson = payload != null && !payload.isEmpty() ? JsonObject.parseString(payload, true) : new JsonObject();
		// The default is applied before the cache check, so cached and live lookups both see it.
		updateUsersPayloadDefault(payloadJson);
		
		SlackMessagingHelper helper = createSlackMessagingHelper();
		// A cache hit skips token lookup, tag validation and checkResult entirely.
		if (helper.isUsersCacheAvailable(workspaceId)) {
			return buildResponse(Response.Status.OK, helper.getUsersByCache(workspaceId, payloadJson));
		}

		SlackConfig slackConfig = new SlackConfig(getProviderConfig(providerId));
		updatePayload(providerId, workspaceId, payloadJson, slackConfig);
		JsonObject responseJson = helper.getUsers(payloadJson);
		checkResult(slackConfig, responseJson);
		return buildResponse(Response.Status.OK, responseJson);
	}

	@SuppressWarnings("WeakerAccess")
	private static void updateUsersPayloadDefault(JsonObject payload) {
		// excludeDeleted is set to true only when absent. An explicit false from the caller is
		// kept.
		if (payload.get("excludeDeleted") == null) {
			payload.set("excludeDeleted", true);
		}
	}

	//for unit test mocking
	List<Object> parseMultipart(InMultiPart inMultiPart) throws IOException {
		// Returns the parsed parts in the order messaging expects: payload string first, then
		// optional bytes.
		return UploadUtils.parseMultipart(inMultiPart);
	}
}
