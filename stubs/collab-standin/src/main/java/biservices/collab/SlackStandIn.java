/*
 * Stand-in for Slack (its Web API, OAuth authorization and workspace sites), at /collab-standin/slack. It answers
 * only from what it was given and keeps what it is sent:
 *  - POST /workspaces with {"name", "users": [Slack users: id, name, deleted, is_bot, profile {real_name,
 *    display_name, image_24}], "channels": [Slack conversations: id, name, is_channel, is_private, is_mpim, is_im,
 *    is_archived, user, "members": [user ids]]} gives a workspace (a new one replaces one of the same name);
 *    GET /workspaces/{name} answers it as kept, with the conversations opened, the messages posted and the files
 *    uploaded since.
 *  - GET /oauth/authorize?client_id&team&user&state&redirect_uri: the user of the workspace authorizes the app:
 *    a redirect to redirect_uri with a code and the state.
 *  - /api/{method} (GET or POST, parameters in the query, a form or a multipart body), answered as Slack does
 *    ({"ok": true, ...} or {"ok": false, "error": code}): oauth.access (code for token), auth.test, auth.revoke,
 *    users.list, users.conversations, conversations.members, conversations.open, conversations.history,
 *    chat.postMessage, files.upload.
 *  - GET /files/{id}: an uploaded file's data; GET /{workspace}: the workspace's site (404 if there is none).
 */
package biservices.collab;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@WebServlet(urlPatterns = "/slack/*")
@MultipartConfig
public class SlackStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** workspace name -> workspace as given, with "messages" and "files" added */
	private final Map<String, ObjectNode> workspaces = new ConcurrentHashMap<>();
	/** code or token -> {workspace, user, client_id} */
	private final Map<String, ObjectNode> codes = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> tokens = new ConcurrentHashMap<>();
	private final Set<String> revoked = ConcurrentHashMap.newKeySet();
	/** file id -> data */
	private final Map<String, byte[]> fileData = new ConcurrentHashMap<>();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String path = path(req);
		if (path.equals("/workspaces")) {
			ObjectNode ws = (ObjectNode) MAPPER.readTree(req.getInputStream());
			ws.putArray("messages");
			ws.putArray("files");
			if (!ws.has("channels")) {
				ws.putArray("channels");
			}
			workspaces.put(ws.path("name").asText(), ws);
			resp.setStatus(HttpServletResponse.SC_CREATED);
			json(resp, ws);
		} else if (path.startsWith("/api/")) {
			json(resp, api(path.substring("/api/".length()), req));
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String path = path(req);
		if (path.startsWith("/api/")) {
			json(resp, api(path.substring("/api/".length()), req));
		} else if (path.startsWith("/workspaces/") && workspaces.containsKey(path.substring("/workspaces/".length()))) {
			json(resp, workspaces.get(path.substring("/workspaces/".length())));
		} else if (path.equals("/oauth/authorize")) {
			authorize(req, resp);
		} else if (path.startsWith("/files/") && fileData.containsKey(path.substring("/files/".length()))) {
			String id = path.substring("/files/".length());
			String type = URLConnection.guessContentTypeFromName(file(id).path("name").asText());
			resp.setContentType(type == null ? "application/octet-stream" : type);
			resp.getOutputStream().write(fileData.get(id));
		} else if (path.length() > 1 && workspaces.containsKey(path.substring(1))) {
			resp.setContentType("text/html");
			resp.getWriter().print("<html><body>" + path.substring(1) + "</body></html>");
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * The user comes from the query and approves at once. Slack instead signs the user in, shows a
	 * consent screen and checks redirect_uri against the app's registered URLs, none of which
	 * happens here.
	 */
	private void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ObjectNode ws = workspaces.get(String.valueOf(req.getParameter("team")));
		if (ws == null || user(ws, req.getParameter("user")) == null || req.getParameter("client_id") == null
				|| req.getParameter("redirect_uri") == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown workspace, user or app");
			return;
		}
		String code = "c" + UUID.randomUUID();
		codes.put(code, MAPPER.createObjectNode().put("workspace", ws.path("name").asText()).put("user", req.getParameter("user"))
				.put("client_id", req.getParameter("client_id")));
		String redirect = req.getParameter("redirect_uri");
		resp.sendRedirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
				+ URLEncoder.encode(String.valueOf(req.getParameter("state")), "UTF-8"));
	}

	private ObjectNode api(String method, HttpServletRequest req) throws IOException, ServletException {
		if (method.equals("oauth.access")) {
			ObjectNode grant = codes.remove(String.valueOf(req.getParameter("code")));
			if (grant == null) {
				return error("invalid_code");
			}
			// Only client_id is compared, and the scope answered is always "identify" whatever was
			// asked. Slack's oauth.access also requires the app's client_secret, which is ignored
			// here.
			if (!grant.path("client_id").asText().equals(req.getParameter("client_id"))) {
				return error("invalid_client_id");
			}
			String token = "xoxp-" + UUID.randomUUID();
			tokens.put(token, grant);
			ObjectNode ws = workspaces.get(grant.path("workspace").asText());
			return ok().put("access_token", token).put("scope", "identify").put("user_id", grant.path("user").asText())
					.put("team_name", ws.path("name").asText()).put("team_id", teamId(ws));
		}
		// The token is read only from the request parameters. Slack also takes it from an
		// "Authorization: Bearer" header, which gives not_authed here.
		String token = req.getParameter("token");
		if (token == null || token.isEmpty()) {
			return error("not_authed");
		}
		if (revoked.contains(token)) {
			return error("token_revoked");
		}
		ObjectNode grant = tokens.get(token);
		ObjectNode ws = grant == null ? null : workspaces.get(grant.path("workspace").asText());
		if (ws == null) {
			return error("invalid_auth");
		}
		String user = grant.path("user").asText();
		switch (method) {
		case "auth.test":
			return ok().put("url", "https://" + ws.path("name").asText() + ".slack.com/").put("team", ws.path("name").asText())
					.put("user", user(ws, user).path("name").asText()).put("team_id", teamId(ws)).put("user_id", user);
		case "auth.revoke":
			revoked.add(token);
			return ok().put("revoked", true);
		case "users.list":
			return page((ArrayNode) ws.path("users"), "members", req);
		case "users.conversations": {
			ArrayNode list = MAPPER.createArrayNode();
			String types = req.getParameter("types") == null ? "public_channel" : req.getParameter("types");
			for (JsonNode c : ws.path("channels")) {
				if (isMember(c, user) && types.contains(type(c)) && !("true".equals(req.getParameter("exclude_archived")) && c.path("is_archived").asBoolean())) {
					ObjectNode copy = ((ObjectNode) c.deepCopy()).without("members");
					for (String flag : new String[] { "is_channel", "is_private", "is_mpim", "is_im", "is_archived" }) {
						copy.put(flag, c.path(flag).asBoolean());
					}
					list.add(copy);
				}
			}
			return page(list, "channels", req);
		}
		case "conversations.members": {
			JsonNode c = channel(ws, req.getParameter("channel"));
			return c == null ? error("channel_not_found") : page((ArrayNode) c.path("members"), "members", req);
		}
		case "conversations.open":
			return open(ws, user, req.getParameter("users"));
		case "conversations.history": {
			JsonNode c = channel(ws, req.getParameter("channel"));
			if (c == null || !isMember(c, user)) {
				return error("channel_not_found");
			}
			ArrayNode messages = MAPPER.createArrayNode();
			// Messages come oldest first and all at once, whereas Slack's conversations.history
			// gives the newest first, in pages with has_more.
			for (JsonNode m : ws.path("messages")) {
				if (m.path("channel").asText().equals(c.path("id").asText())) {
					messages.add(m);
				}
			}
			return ok().set("messages", messages);
		}
		case "chat.postMessage": {
			JsonNode c = channel(ws, req.getParameter("channel"));
			if (c == null || !isMember(c, user)) {
				return error("channel_not_found");
			}
			if (req.getParameter("text") == null && req.getParameter("blocks") == null && req.getParameter("attachments") == null) {
				return error("no_text");
			}
			ObjectNode message = MAPPER.createObjectNode().put("type", "message").put("user", user).put("ts", ts());
			for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
				if (!p.getKey().equals("token")) {
					message.put(p.getKey(), p.getValue()[0]);
				}
			}
			synchronized (ws) {
				((ArrayNode) ws.path("messages")).add(message);
			}
			return ok().put("channel", c.path("id").asText()).put("ts", message.path("ts").asText()).set("message", message);
		}
		case "files.upload":
			return upload(ws, user, req);
		default:
			return error("unknown_method");
		}
	}

	/**
	 * The caller is always added, so even one other user gives a private multi-person conversation
	 * (is_mpim, an ID starting with G). Slack opens a direct message (an IM) for a single user.
	 */
	private ObjectNode open(ObjectNode ws, String user, String users) {
		Set<String> members = new TreeSet<>();
		members.add(user);
		for (String u : String.valueOf(users).split(",")) {
			if (user(ws, u.trim()) == null) {
				return error("user_not_found");
			}
			members.add(u.trim());
		}
		synchronized (ws) {
			for (JsonNode c : ws.path("channels")) {
				if (c.path("is_mpim").asBoolean() && members.equals(memberSet(c))) {
					return ok().set("channel", MAPPER.createObjectNode().put("id", c.path("id").asText()));
				}
			}
			ObjectNode c = MAPPER.createObjectNode().put("id", "G" + Long.toHexString(System.nanoTime()).toUpperCase())
					.put("name", "mpdm-" + String.join("--", members)).put("is_mpim", true).put("is_private", true);
			ArrayNode m = c.putArray("members");
			members.forEach(m::add);
			((ArrayNode) ws.path("channels")).add(c);
			return ok().set("channel", MAPPER.createObjectNode().put("id", c.path("id").asText()));
		}
	}

	private ObjectNode upload(ObjectNode ws, String user, HttpServletRequest req) throws IOException, ServletException {
		// Only a multipart "file" part is read. Slack also takes text content in a "content"
		// parameter, which gives no_file_data here.
		Part part = req.getContentType() != null && req.getContentType().startsWith("multipart/") ? req.getPart("file") : null;
		if (part == null) {
			return error("no_file_data");
		}
		List<String> channels = new ArrayList<>();
		// Without a channels parameter the text "null" is looked up as a channel and the call
		// fails with invalid_channel, whereas in Slack the channels are optional.
		for (String id : String.valueOf(req.getParameter("channels")).split(",")) {
			JsonNode c = channel(ws, id.trim());
			if (c == null || !isMember(c, user)) {
				return error("invalid_channel");
			}
			channels.add(c.path("id").asText());
		}
		String id = "F" + Long.toHexString(System.nanoTime()).toUpperCase();
		byte[] data = part.getInputStream().readAllBytes();
		String name = req.getParameter("filename") != null ? req.getParameter("filename") : part.getSubmittedFileName();
		String base = req.getRequestURL().toString();
		base = base.substring(0, base.indexOf("/api/"));
		ObjectNode file = MAPPER.createObjectNode().put("id", id).put("name", name).put("title", req.getParameter("title"))
				.put("user", user).put("size", data.length).put("initial_comment", req.getParameter("initial_comment"))
				.put("url_private", base + "/files/" + id);
		ArrayNode c = file.putArray("channels");
		channels.forEach(c::add);
		fileData.put(id, data);
		synchronized (ws) {
			((ArrayNode) ws.path("files")).add(file);
		}
		return ok().set("file", file);
	}

	private ObjectNode file(String id) {
		for (ObjectNode ws : workspaces.values()) {
			for (JsonNode f : ws.path("files")) {
				if (f.path("id").asText().equals(id)) {
					return (ObjectNode) f;
				}
			}
		}
		return MAPPER.createObjectNode();
	}

	/** One page of a list: limit and cursor (the offset of the page), next_cursor when there is more. */
	private static ObjectNode page(ArrayNode all, String name, HttpServletRequest req) {
		// The cursor is a plain offset: limit 2 and cursor 2 give items 2 and 3, with next_cursor
		// "4" if more follow. Slack's cursors are opaque, and a non-numeric cursor or limit throws
		// NumberFormatException here instead of an error reply.
		int limit = req.getParameter("limit") == null ? 100 : Integer.parseInt(req.getParameter("limit"));
		int from = req.getParameter("cursor") == null ? 0 : Integer.parseInt(req.getParameter("cursor"));
		ArrayNode items = MAPPER.createArrayNode();
		for (int i = from; i < all.size() && i < from + limit; i++) {
			items.add(all.get(i));
		}
		ObjectNode reply = ok();
		reply.set(name, items);
		reply.putObject("response_metadata").put("next_cursor", from + limit < all.size() ? String.valueOf(from + limit) : "");
		return reply;
	}

	private static String type(JsonNode c) {
		if (c.path("is_channel").asBoolean()) {
			return "public_channel";
		}
		if (c.path("is_mpim").asBoolean()) {
			return "mpim";
		}
		return c.path("is_im").asBoolean() ? "im" : "private_channel";
	}

	private static boolean isMember(JsonNode c, String user) {
		return memberSet(c).contains(user);
	}

	private static Set<String> memberSet(JsonNode c) {
		Set<String> members = new TreeSet<>();
		c.path("members").forEach(m -> members.add(m.asText()));
		return members;
	}

	private static JsonNode channel(ObjectNode ws, String id) {
		for (JsonNode c : ws.path("channels")) {
			if (c.path("id").asText().equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static JsonNode user(ObjectNode ws, String id) {
		for (JsonNode u : ws.path("users")) {
			if (u.path("id").asText().equals(id)) {
				return u;
			}
		}
		return null;
	}

	private static String teamId(ObjectNode ws) {
		return "T" + Integer.toHexString(ws.path("name").asText().hashCode()).toUpperCase();
	}

	private static String ts() {
		long now = System.currentTimeMillis();
		return (now / 1000) + "." + String.format("%06d", (now % 1000) * 1000 + (System.nanoTime() % 1000 + 1000) % 1000);
	}

	private static ObjectNode ok() {
		return MAPPER.createObjectNode().put("ok", true);
	}

	private static ObjectNode error(String code) {
		return MAPPER.createObjectNode().put("ok", false).put("error", code);
	}

	private static String path(HttpServletRequest req) {
		return req.getPathInfo() == null ? "/" : req.getPathInfo();
	}

	private static void json(HttpServletResponse resp, JsonNode body) throws IOException {
		resp.setContentType("application/json");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		MAPPER.writeValue(resp.getOutputStream(), body);
	}
}
