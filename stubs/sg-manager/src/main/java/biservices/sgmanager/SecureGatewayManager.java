/*
 * Stand-in for the Secure Gateway manager, the outside server the secure-gateway service drives (SG.sgManagerURL),
 * at /sg-manager. It keeps, in memory, the gateways, destinations and clients it is given; the query string
 * (org_id, space_id, ui) is not looked at.
 *  - Every call but the client list needs an Authorization header: "Bearer <jwt>" opens only the gateway the token was
 *    issued for (401, with TokenExpiredError once its expiry has passed); any other value is the account's API key.
 *  - POST /v1/sgconfig {desc, enf_tok_sec, token_exp (days)} makes a gateway {_id, jwt, expiry, status, enabled, host,
 *    port, connected, connectedClientsArr, ACL {allow, deny}, created_at, ...}; GET /v1/sgconfig answers
 *    {"gateways": {id: gateway}}; GET, PUT, DELETE /v1/sgconfig/{id}. PUT keeps the fields given; "enabled" sets the
 *    status, "regen_token" true issues a new jwt that expires token_exp days later.
 *  - POST /v1/sgconfig/{id}/destinations {desc, ip, port, serverCert [{buffer, originalname}], ...} makes a destination
 *    {_id, hostname, port (its cloud port), connection_info {OnPremHost, OnPremPort, ...}, status, ...} with a
 *    certificate of its own; GET, PUT (desc, enabled, ip, port and any other field), DELETE .../destinations/{d};
 *    GET .../destinations/{d}/cert: a zip of secureGatewayCert.pem and the server certificates uploaded.
 *  - POST /v1/sgconfig/{id}/clients {id, errors {time: message}, warnings {time: message}, serverAverage,
 *    clientAverage}: a client connects to the gateway; GET /v1/sgconfig/{id}/clientLogs answers
 *    {clientID: {errors, eTimes, warnings, wTimes}}; GET https://localhost:<gateway port + 1>/qualityTest/{id}/{client}
 *    (served with the install's CAM keystore) answers {clientID, time, serverAverage, clientAverage} of that client.
 *  - GET /v1/getClientList: the client downloads offered (client-list.json), to anyone.
 */
package biservices.sgmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

@WebServlet(urlPatterns = "/*", loadOnStartup = 1)
public class SecureGatewayManager extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final long DAY = 86_400_000L;
	private static final char[] KEYSTORE_PASSWORD = "NoPassWordSet".toCharArray();

	private final Map<String, ObjectNode> gateways = new ConcurrentHashMap<>();
	/** gateway id -> destination id -> destination; and -> client id -> client */
	private final Map<String, Map<String, ObjectNode>> destinations = new ConcurrentHashMap<>();
	private final Map<String, Map<String, ObjectNode>> clients = new ConcurrentHashMap<>();
	/** destination id -> PEM of the certificate the gateway shows for it */
	private final Map<String, String> certificates = new ConcurrentHashMap<>();
	private final AtomicInteger cloudPorts = new AtomicInteger(15000);
	private transient HttpsServer qualityTests;

	@Override
	public void init() {
		try {
			qualityTests = qualityTestServer();
		} catch (Exception e) {
			log("no quality-test port (the install's CAM keystore is needed): " + e);
		}
	}

	@Override
	public void destroy() {
		if (qualityTests != null) {
			qualityTests.stop(0);
		}
	}

	/** A reply: its status and JSON body, or a zip. */
	private static final class Reply {
		final int status;
		final JsonNode json;
		final byte[] zip;

		Reply(int status, JsonNode json, byte[] zip) {
			this.status = status;
			this.json = json;
			this.zip = zip;
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		String auth = req.getHeader("Authorization");
		Reply reply;
		try {
			if ((auth == null || auth.isEmpty()) && !"/v1/getClientList".equals(path)) {
				reply = error(401, "Unauthorized");
			} else if (!path.startsWith("/v1/")) {
				reply = error(404, "Not found: " + path);
			} else {
				JsonNode body = req.getContentLength() == 0 || "GET".equals(req.getMethod()) ? null : MAPPER.readTree(req.getInputStream());
				reply = answer(req.getMethod(), path.substring(4).split("/"), auth, body);
			}
		} catch (Exception e) {
			reply = error(500, e.toString());
		}
		resp.setStatus(reply.status);
		if (reply.zip != null) {
			resp.setContentType("application/zip");
			resp.getOutputStream().write(reply.zip);
		} else {
			resp.setContentType("application/json");
			MAPPER.writeValue(resp.getOutputStream(), reply.json);
		}
	}

	private Reply answer(String method, String[] p, String auth, JsonNode body) throws Exception {
		String route = method + " " + p[0] + "/" + p.length;
		if ("GET getClientList/1".equals(route)) {
			try (InputStream in = getClass().getResourceAsStream("client-list.json")) {
				return ok(MAPPER.readTree(in));
			}
		}
		if ("POST sgconfig/1".equals(route)) {
			return ok(createGateway(body));
		}
		if ("GET sgconfig/1".equals(route)) {
			return ok(MAPPER.createObjectNode().set("gateways", MAPPER.valueToTree(gateways)));
		}
		if (!"sgconfig".equals(p[0]) || p.length < 2) {
			return error(404, "Not found");
		}
		ObjectNode gateway = gateways.get(p[1]);
		if (gateway == null) {
			return error(404, "Gateway not found: " + p[1]);
		}
		Reply denied = access(gateway, auth);
		if (denied != null) {
			return denied;
		}
		String sub = p.length == 2 ? "" : p[2];
		if (p.length == 2) {
			switch (method) {
			case "GET":
				return ok(gateway);
			case "PUT":
				return ok(updateGateway(gateway, (ObjectNode) body));
			case "DELETE":
				gateways.remove(p[1]);
				destinations.remove(p[1]);
				clients.remove(p[1]);
				return ok(gateway);
			default:
			}
		} else if (p.length == 3 && "POST".equals(method) && "destinations".equals(sub)) {
			return ok(createDestination(gateway, (ObjectNode) body));
		} else if (p.length == 3 && "POST".equals(method) && "clients".equals(sub)) {
			return ok(connect(gateway, (ObjectNode) body));
		} else if (p.length == 3 && "GET".equals(method) && "clientLogs".equals(sub)) {
			return ok(clientLogs(p[1]));
		} else if (p.length >= 4 && "destinations".equals(sub)) {
			ObjectNode destination = table(destinations, p[1]).get(p[3]);
			if (destination == null) {
				return error(404, "Destination not found: " + p[3]);
			}
			if (p.length == 5 && "cert".equals(p[4]) && "GET".equals(method)) {
				return new Reply(200, null, certificateZip(destination));
			}
			if (p.length == 4) {
				switch (method) {
				case "GET":
					return ok(destination);
				case "PUT":
					return ok(updateDestination(destination, (ObjectNode) body));
				case "DELETE":
					table(destinations, p[1]).remove(p[3]);
					certificates.remove(p[3]);
					return ok(destination);
				default:
				}
			}
		}
		return error(404, "Not found");
	}

	/** null if auth opens the gateway, else the refusal. */
	private static Reply access(ObjectNode gateway, String auth) {
		if (auth == null || auth.isEmpty()) {
			return error(401, "Unauthorized");
		}
		// A value without the "Bearer " prefix opens every gateway here without being checked,
		// unlike the real manager, which accepts only a valid API key of the account.
		if (!auth.startsWith("Bearer ")) {
			return null;
		}
		if (!auth.substring(7).equals(gateway.path("jwt").asText())) {
			return error(401, "Invalid token");
		}
		if (gateway.path("expiry").asLong() < System.currentTimeMillis()) {
			return new Reply(401, MAPPER.createObjectNode().put("errorType", "TokenExpiredError").put("message", "jwt expired"), null);
		}
		return null;
	}

	private ObjectNode createGateway(JsonNode body) {
		ObjectNode gateway = MAPPER.createObjectNode();
		gateway.put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "_sg");
		gateway.setAll((ObjectNode) body);
		gateway.put("enabled", true).put("status", "ENABLED").put("host", "localhost")
				.put("port", qualityTests == null ? 0 : qualityTests.getAddress().getPort() - 1)
				.put("connected", false).put("created_at", Instant.now().toString());
		gateway.putArray("connectedClientsArr");
		ObjectNode acl = gateway.putObject("ACL");
		acl.putArray("allow");
		acl.putArray("deny");
		issueToken(gateway);
		gateways.put(gateway.get("_id").asText(), gateway);
		return gateway;
	}

	private static void issueToken(ObjectNode gateway) {
		// The token is a random UUID, not a signed JSON Web Token as the real manager issues, so
		// it has no header, claims or signature to decode; access only compares it as a string and
		// reads the expiry kept beside it.
		gateway.put("jwt", UUID.randomUUID().toString());
		gateway.put("expiry", System.currentTimeMillis() + gateway.path("token_exp").asLong(90) * DAY);
	}

	private static ObjectNode updateGateway(ObjectNode gateway, ObjectNode body) {
		for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			if (!field.getKey().equals("_id") && !field.getKey().equals("regen_token")) {
				gateway.set(field.getKey(), field.getValue());
			}
		}
		if (body.has("enabled")) {
			gateway.put("status", body.get("enabled").asBoolean() ? "ENABLED" : "DISABLED");
		}
		if (body.path("regen_token").asBoolean()) {
			issueToken(gateway);
		}
		return gateway;
	}

	private ObjectNode createDestination(ObjectNode gateway, ObjectNode body) throws Exception {
		ObjectNode destination = MAPPER.createObjectNode();
		destination.put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
		destination.setAll(body);
		destination.remove(List.of("ip", "port"));
		destination.put("enabled", true).put("status", "ENABLED").put("hostname", gateway.get("host").asText())
				.put("port", cloudPorts.incrementAndGet()).put("created_at", Instant.now().toString());
		ObjectNode connection = destination.putObject("connection_info");
		connection.set("OnPremHost", body.get("ip"));
		connection.set("OnPremPort", body.get("port"));
		connection.set("clientPort", body.get("clientPort"));
		connection.put("sni", body.path("sni").asText(""));
		String id = destination.get("_id").asText();
		certificates.put(id, certificatePem(gateway.get("host").asText()));
		table(destinations, gateway.get("_id").asText()).put(id, destination);
		return destination;
	}

	private static ObjectNode updateDestination(ObjectNode destination, ObjectNode body) {
		ObjectNode connection = (ObjectNode) destination.get("connection_info");
		for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			switch (field.getKey()) {
			case "ip":
				connection.set("OnPremHost", field.getValue());
				break;
			case "port":
				connection.set("OnPremPort", field.getValue());
				break;
			case "enabled":
				destination.put("status", field.getValue().asBoolean() ? "ENABLED" : "DISABLED");
				destination.set("enabled", field.getValue());
				break;
			case "_id":
				break;
			default:
				destination.set(field.getKey(), field.getValue());
			}
		}
		return destination;
	}

	private byte[] certificateZip(ObjectNode destination) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("secureGatewayCert.pem"));
			zip.write(certificates.get(destination.get("_id").asText()).getBytes(StandardCharsets.UTF_8));
			for (JsonNode cert : destination.path("serverCert")) {
				zip.putNextEntry(new ZipEntry(cert.path("originalname").asText()));
				zip.write(cert.path("buffer").asText().getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	private ObjectNode connect(ObjectNode gateway, ObjectNode client) {
		String gatewayId = gateway.get("_id").asText();
		table(clients, gatewayId).put(client.path("id").asText(), client);
		ArrayNode connected = gateway.putArray("connectedClientsArr");
		table(clients, gatewayId).values().forEach(c -> connected.addObject().set("id", c.get("id")));
		gateway.put("connected", true);
		return gateway;
	}

	private ObjectNode clientLogs(String gatewayId) {
		ObjectNode logs = MAPPER.createObjectNode();
		table(clients, gatewayId).forEach((id, client) -> {
			ObjectNode log = logs.putObject(id);
			for (String kind : new String[] { "errors", "warnings" }) {
				JsonNode entries = client.path(kind).isObject() ? client.get(kind) : MAPPER.createObjectNode();
				log.set(kind, entries);
				ArrayNode times = log.putArray(kind.charAt(0) + "Times");
				new TreeSet<>(MAPPER.convertValue(entries, Map.class).keySet()).forEach(t -> times.add(Long.parseLong((String) t)));
			}
		});
		return logs;
	}

	private static Map<String, ObjectNode> table(Map<String, Map<String, ObjectNode>> tables, String gatewayId) {
		return tables.computeIfAbsent(gatewayId, k -> new ConcurrentHashMap<>());
	}

	private static String certificatePem(String host) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=" + host);
		long now = System.currentTimeMillis();
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), name,
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
	}

	/** The gateways' quality-test port: https on localhost with the install's CAM keystore, which the program trusts. */
	private HttpsServer qualityTestServer() throws Exception {
		KeyStore keystore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(System.getProperty("install.dir"), "configuration/certs/CAMKeystore.jks"))) {
			keystore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keystore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLSv1.2");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/qualityTest/", this::qualityTest);
		server.start();
		return server;
	}

	private void qualityTest(HttpExchange exchange) throws IOException {
		String[] p = exchange.getRequestURI().getPath().substring("/qualityTest/".length()).split("/");
		ObjectNode gateway = p.length == 2 ? gateways.get(p[0]) : null;
		ObjectNode client = gateway == null ? null : table(clients, p[0]).get(p[1]);
		Reply reply = client == null ? error(404, "No such client connected") : access(gateway, exchange.getRequestHeaders().getFirst("Authorization"));
		if (reply == null) {
			ObjectNode result = MAPPER.createObjectNode().put("clientID", p[1]).put("time", System.currentTimeMillis());
			result.set("serverAverage", client.get("serverAverage"));
			result.set("clientAverage", client.get("clientAverage"));
			reply = ok(result);
		}
		byte[] body = MAPPER.writeValueAsBytes(reply.json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Reply ok(JsonNode json) {
		return new Reply(200, json, null);
	}

	private static Reply error(int status, String message) {
		return new Reply(status, MAPPER.createObjectNode().put("error", message), null);
	}
}
