/*
 * Stand-in for Microsoft Graph, at /collab-standin/graph. It answers only from what it was given and keeps what it
 * is sent:
 *  - PUT /tenant with {"me": {a user: id, displayName, mail, ...}, "teams": [{id, displayName, description,
 *    "channels": [{id, displayName, description}]}]} gives the signed-in user and the teams the user has joined;
 *    GET /tenant answers it as kept, with the chat threads posted since under each channel's "chatThreads".
 *  - With a bearer token (Authorization: Bearer ...; without one: 401 InvalidAuthenticationToken), as Graph answers
 *    them: GET /v1.0/me, GET /beta/me/joinedTeams, GET /beta/groups/{team}/channels, POST (keeps a root message,
 *    201) and GET /beta/groups/{team}/channels/{channel}/chatThreads. An unknown team or channel gives 404.
 */
package biservices.collab;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a Graph tenant held in memory, which PUT /tenant replaces, giving each channel an empty
 * chatThreads list. GET and POST then answer the Graph paths from that tenant, after a bearer
 * header check, and a posted chat thread is added to its channel.
 */
@WebServlet(urlPatterns = "/graph/*")
public class GraphStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern CHANNELS = Pattern.compile("/(?:v1\\.0|beta)/groups/([^/]+)/channels");
	private static final Pattern THREADS = Pattern.compile("/(?:v1\\.0|beta)/groups/([^/]+)/channels/([^/]+)/chatThreads");

	private volatile ObjectNode tenant = MAPPER.createObjectNode();

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!"/tenant".equals(req.getPathInfo())) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ObjectNode given = (ObjectNode) MAPPER.readTree(req.getInputStream());
		for (JsonNode team : given.path("teams")) {
			for (JsonNode channel : team.path("channels")) {
				((ObjectNode) channel).putArray("chatThreads");
			}
		}
		tenant = given;
		json(resp, HttpServletResponse.SC_OK, tenant);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = String.valueOf(req.getPathInfo());
		if (path.equals("/tenant")) {
			json(resp, HttpServletResponse.SC_OK, tenant);
			return;
		}
		if (!authorized(req, resp)) {
			return;
		}
		Matcher m;
		if (path.equals("/v1.0/me") || path.equals("/beta/me")) {
			if (tenant.has("me")) {
				json(resp, HttpServletResponse.SC_OK, tenant.get("me"));
			} else {
				error(resp, HttpServletResponse.SC_NOT_FOUND, "Request_ResourceNotFound", "No signed-in user");
			}
		} else if (path.equals("/v1.0/me/joinedTeams") || path.equals("/beta/me/joinedTeams")) {
			ArrayNode value = MAPPER.createArrayNode();
			for (JsonNode team : tenant.path("teams")) {
				value.add(((ObjectNode) team.deepCopy()).without("channels"));
			}
			json(resp, HttpServletResponse.SC_OK, MAPPER.createObjectNode().set("value", value));
		} else if ((m = CHANNELS.matcher(path)).matches()) {
			JsonNode team = find(tenant.path("teams"), m.group(1));
			if (team == null) {
				error(resp, HttpServletResponse.SC_NOT_FOUND, "NotFound", "No team " + m.group(1));
				return;
			}
			ArrayNode value = MAPPER.createArrayNode();
			for (JsonNode channel : team.path("channels")) {
				value.add(((ObjectNode) channel.deepCopy()).without("chatThreads"));
			}
			json(resp, HttpServletResponse.SC_OK, MAPPER.createObjectNode().set("value", value));
		} else if ((m = THREADS.matcher(path)).matches() && channel(m) != null) {
			json(resp, HttpServletResponse.SC_OK, MAPPER.createObjectNode().set("value", channel(m).path("chatThreads")));
		} else {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "NotFound", "Not found: " + path);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!authorized(req, resp)) {
			return;
		}
		Matcher m = THREADS.matcher(String.valueOf(req.getPathInfo()));
		ObjectNode channel = m.matches() ? channel(m) : null;
		if (channel == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "NotFound", "Not found: " + req.getPathInfo());
			return;
		}
		JsonNode body = MAPPER.readTree(req.getInputStream());
		JsonNode content = body == null ? null : body.path("rootMessage").path("body").get("content");
		if (content == null || content.asText().isEmpty()) {
			error(resp, HttpServletResponse.SC_BAD_REQUEST, "BadRequest", "A chat thread needs a root message with a body");
			return;
		}
		ObjectNode root = ((ObjectNode) body.get("rootMessage").deepCopy()).put("id", UUID.randomUUID().toString())
				.put("createdDateTime", java.time.Instant.now().toString());
		root.set("from", MAPPER.createObjectNode().set("user", tenant.path("me")));
		ObjectNode thread = MAPPER.createObjectNode().put("id", root.get("id").asText());
		thread.set("rootMessage", root);
		synchronized (this) {
			((ArrayNode) channel.path("chatThreads")).add(thread);
		}
		json(resp, HttpServletResponse.SC_CREATED, thread);
	}

	private ObjectNode channel(Matcher m) {
		JsonNode team = find(tenant.path("teams"), m.group(1));
		return team == null ? null : (ObjectNode) find(team.path("channels"), m.group(2));
	}

	private static JsonNode find(JsonNode list, String id) {
		for (JsonNode item : list) {
			if (item.path("id").asText().equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static boolean authorized(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String auth = req.getHeader("Authorization");
		// Any non-empty bearer token passes here, unlike Microsoft Graph, which rejects a token it
		// cannot validate with 401 InvalidAuthenticationToken.
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
			error(resp, HttpServletResponse.SC_UNAUTHORIZED, "InvalidAuthenticationToken", "Access token is empty.");
			return false;
		}
		return true;
	}

	private static void error(HttpServletResponse resp, int status, String code, String message) throws IOException {
		ObjectNode error = MAPPER.createObjectNode();
		error.putObject("error").put("code", code).put("message", message);
		json(resp, status, error);
	}

	private static void json(HttpServletResponse resp, int status, JsonNode body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		MAPPER.writeValue(resp.getOutputStream(), body);
	}
}
