/*
 * Exercises the secure-gateway REST service end to end over HTTP. Setup clears the run directory,
 * starts the listed services and signs in as admin. It keeps the cam_passport cookie value in a
 * static field, and call attaches that value to every request. Each test creates gateways or
 * destinations through /bi/v1/securegateways, then checks the result twice: through the service's
 * own replies and by reading the manager's records directly with the account API key. Helpers
 * unwrap replies, decode secure keys, unpack certificate zips and switch the session's tenant over
 * SOAP. Tests that clear passport restore it in a finally block, because every test shares that
 * field.
 */
package com.ibm.bi.admin.securegateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.admin.core.utils.CredentialHelper;
import com.ibm.bi.crypto.tunnel.tls.ClientTlsCredentials;
import com.ibm.bi.crypto.tunnel.utils.Certificates;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/**
 * The secure-gateway service as the program's start runs it, called through the gateway (/bi/v1/securegateways) by
 * the administrator of the dispatcher stand-in; it keeps its records in the stand-in's Content Manager and drives the
 * Secure Gateway manager stand-in (/sg-manager), which the test also reads directly with the account's API key.
 */
class SecureGatewayServiceIT {

    private static final String SG = RunningProgram.BASE + "/bi/v1/securegateways";
    /**
     * Manager URL used to read what the service pushed, bypassing the service entirely.
     */
    private static final String MANAGER = RunningProgram.BASE + "/sg-manager/v1/sgconfig";
    /**
     * Sent as the whole Authorization header value, with no scheme in front of it.
     */
    private static final String API_KEY = "local-account-api-key";
    /**
     * One client shared by every request; connection setup gets 10 seconds, and call sets a
     * separate 60 second limit per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

    private static RunningProgram program;
    /**
     * Shared by all tests; while it is null, call sends no cookie, which is how the 403 checks run
     * signed out.
     */
    private static String passport;

    @BeforeAll
    static void start() throws Exception {
        // a fresh Content Manager store
        RunningProgram.clearRun();
        // Tests create gateways with fixed names such as "IT gateway one", so a store kept from an
        // earlier run would turn createGateway into the 409 duplicate-name answer checked later.
        program = RunningProgram.start("flipper configuration dispatcher userprofile gateway sg-manager securegateway", "/sg-service/v1/securegateways/ping");
        // the test makes trust tokens and reads secure keys with the keys of the program's install
        System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
        // Signs in with query parameters; on a status other than 200 the reply body becomes the
        // failure message.
        HttpResponse<String> login = HTTP.send(HttpRequest.newBuilder(URI.create(RunningProgram.BASE + "/bi/v1/login?CAMNamespace=BI&CAMUsername=admin&CAMPassword=admin"))
                .timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, login.statusCode(), login.body());
        // Scans every Set-Cookie header and keeps the text between "cam_passport=" and the first
        // ';', e.g. "cam_passport=abc; Path=/" gives "abc"; if several match, the last wins.
        for (String cookie : login.headers().allValues("Set-Cookie")) {
            if (cookie.startsWith("cam_passport=")) {
                passport = cookie.substring("cam_passport=".length()).split(";")[0];
            }
        }
        // Without a passport every later call would run unauthenticated and the tests would fail
        // with 403s instead.
        assertNotNull(passport);
    }

    @AfterAll
    static void stop() throws Exception {
        // program stays null when start threw, and this guard keeps a NullPointerException from
        // hiding that first failure.
        if (program != null) {
            program.close();
        }
    }

    /** A request of the signed-in administrator (headers: name, value, ...); json is the body or null. */
    private static HttpResponse<String> call(String method, String url, String json, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).header("Accept", "application/json");
        if (passport != null) {
            b.header("Cookie", "cam_passport=" + passport);
        }
        // headers holds name/value pairs, so it must have an even number of entries;
        // "Authorization", API_KEY adds one header.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        // Content-Type is sent only when there is a body, so GET and DELETE go out without it.
        if (json != null) {
            b.header("Content-Type", "application/json");
        }
        // Bodiless methods still go through method(...) with noBody, so one builder path serves
        // GET, POST, PUT and DELETE alike.
        b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response, int status) throws Exception {
        // Status is checked before parsing, so a wrong code fails with the reply body as the
        // message instead of a parse error.
        assertEquals(status, response.statusCode(), response.body());
        return JsonObject.parseString(response.body(), false);
    }

    /** The one object of a reply's "data". */
    private static JsonObject first(HttpResponse<String> response, int status) throws Exception {
        // Single-object replies wrap their result in a "data" array that must hold exactly one
        // entry.
        JsonArray data = json(response, status).getArray("data");
        assertEquals(1, data.size(), data.toString());
        return data.getObject(0);
    }

    /** The manager's record of a path under /v1/sgconfig, read with the account's API key. */
    private static JsonObject manager(String path, int status) throws Exception {
        // The expected status lets tests assert 404 after a delete as well as 200 for a live
        // record.
        return json(call("GET", MANAGER + path, null, "Authorization", API_KEY), status);
    }

    private static JsonObject createGateway(String name) throws Exception {
        // tokenExpInDays travels as the string "30"; the name is pasted into the JSON as is, so it
        // must not contain quotes or backslashes.
        return first(call("POST", SG, "{\"defaultName\":\"" + name + "\",\"tokenExpInDays\":\"30\"}"), 201);
    }

    /**
     * Linear search by defaultName that returns the first match, or null when nothing matches,
     * which the tests use to prove a deletion.
     */
    private static JsonObject byName(JsonArray items, String name) {
        for (Object item : items) {
            if (name.equals(((JsonObject) item).getString("defaultName"))) {
                return (JsonObject) item;
            }
        }
        return null;
    }

    @Test
    void gatewaysAreKeptInTheStoreAndInTheManager() throws Exception {
        // Two gateways, so that one can be updated and the other deleted.
        JsonObject one = createGateway("IT gateway one");
        JsonObject two = createGateway("IT gateway two");
        assertEquals("ENABLED", one.getString("status"));
        // The token the service answers must be the jwt the manager holds for the same gatewayID.
        assertEquals(one.getString("securityToken"), manager("/" + one.getString("gatewayID"), 200).getString("jwt"));

        // The list can hold gateways made by other tests in the shared store, so entries are found
        // by name, not by position.
        JsonArray list = json(call("GET", SG, null), 200).getArray("data");
        for (JsonObject listed : new JsonObject[] { byName(list, "IT gateway one"), byName(list, "IT gateway two") }) {
            assertEquals("gateway", listed.getString("type"));
            assertEquals(Boolean.FALSE, listed.getBoolean("invalid"));
            assertEquals("ENABLED", listed.getString("status"));
        }
        // Records are addressed by the store's "id" in service paths, while the manager knows them
        // by "gatewayID".
        JsonObject got = first(call("GET", SG + "/" + one.getString("id"), null), 200);
        assertEquals(one.getString("gatewayID"), got.getString("gatewayID"));
        assertEquals("30", got.getString("tokenExpInDays"));

        // One PUT renames, disables, regenerates the token and shortens the expiry; the reply
        // echoes the new name.
        assertEquals("IT gateway 1", first(call("PUT", SG + "/" + one.getString("id"),
                "{\"defaultName\":\"IT gateway 1\",\"enabled\":false,\"regenToken\":true,\"tokenExpInDays\":\"10\"}"), 200).getString("defaultName"));
        JsonObject updated = first(call("GET", SG + "/" + one.getString("id"), null), 200);
        assertEquals("DISABLED", updated.getString("status"));
        assertEquals("10", updated.getString("tokenExpInDays"));
        // regenToken must produce a different token, and the next line shows that the new one
        // reached the manager.
        assertNotEquals(one.getString("securityToken"), updated.getString("securityToken"));
        assertEquals(updated.getString("securityToken"), manager("/" + one.getString("gatewayID"), 200).getString("jwt"));

        // Deleting answers 204, after which the name is gone from the list and the manager answers
        // 404 for its gatewayID.
        assertEquals(204, call("DELETE", SG + "/" + two.getString("id"), null).statusCode());
        assertEquals(null, byName(json(call("GET", SG, null), 200).getArray("data"), "IT gateway two"));
        manager("/" + two.getString("gatewayID"), 404);

        assertEquals("The SG service is running.", json(call("GET", SG + "/ping", null), 200).getString("message"));
        // The downloads reply is a bare array, not wrapped in "data"; it must hold four entries
        // and no "MD5" anywhere in its text.
        JsonArray downloads = JsonArray.parseString(call("GET", SG + "/downloads", null).body(), false);
        assertEquals(4, downloads.size());
        assertFalse(downloads.toString().contains("MD5"), downloads.toString());

        // the checks of the input, the store's duplicate names, the manager's refusal
        assertTrue(json(call("POST", SG, "{\"defaultName\":\"IT gateway x\",\"tokenExpInDays\":\"366\"}"), 400).getString("errorMessage").contains("366 is invalid"));
        // A missing defaultName is refused, and the error names the field in brackets.
        assertTrue(json(call("POST", SG, "{\"tokenExpInDays\":\"9\"}"), 400).getString("errorMessage").contains("[defaultName]"));
        // A PUT carrying only regenToken is refused with 400, even on an existing gateway.
        assertEquals(400, call("PUT", SG + "/" + one.getString("id"), "{\"regenToken\":true}").statusCode());
        // "IT gateway 1" is the name given to gateway one above, so creating it again hits the
        // store's duplicate check.
        assertEquals(409, call("POST", SG, "{\"defaultName\":\"IT gateway 1\",\"tokenExpInDays\":\"9\"}").statusCode());
    }

    @Test
    void destinationsGetClientCredentialsThatTrustTheGateway() throws Exception {
        JsonObject gateway = createGateway("IT destinations");
        // Destinations live under the gateway's store id, not its gatewayID.
        String destinations = SG + "/" + gateway.getString("id") + "/destinations";
        // Unlike tokenExpInDays, the port is sent as a JSON number.
        JsonObject db1 = first(call("POST", destinations, "{\"defaultName\":\"db one\",\"host\":\"db1.example\",\"port\":50000}"), 201);
        first(call("POST", destinations, "{\"defaultName\":\"db two\",\"host\":\"db2.example\",\"port\":50001}"), 201);

        JsonArray list = json(call("GET", destinations, null), 200).getArray("data");
        // The gateway is new, so its list holds exactly the two destinations just made.
        assertEquals(2, list.size());
        JsonObject listed = byName(list, "db one");
        assertEquals(db1.getString("destinationID"), listed.getString("destinationID"));
        // The host comes back as connection_info.OnPremHost, and the owning gatewayID is copied
        // onto each destination.
        assertEquals("db1.example", listed.getObject("connection_info").getString("OnPremHost"));
        assertEquals(gateway.getString("gatewayID"), listed.getString("gatewayID"));
        // the gateway's ACL allows nothing yet
        assertEquals(Boolean.TRUE, listed.getBoolean("blockedByACL"));

        // Partial update: only the name and port are sent.
        json(call("PUT", destinations + "/" + db1.getString("id"), "{\"defaultName\":\"db 1\",\"port\":50002}"), 200);
        JsonObject got = first(call("GET", destinations + "/" + db1.getString("id"), null), 200);
        assertEquals("db 1", got.getString("defaultName"));
        // The JSON number comes back as a long, hence 50002L.
        assertEquals(50002L, got.getObject("connection_info").getLong("OnPremPort"));
        // No data-server connections exist yet, so the array prints as "[]".
        assertEquals("[]", got.getArray("dataserver_connections").toString());

        // The securekey listing gives each destination with its secureKeyID, and the
        // per-destination path must agree with it.
        JsonArray withKeys = json(call("GET", destinations + "/securekey", null), 200).getArray("data");
        assertEquals(2, withKeys.size());
        String secureKeyID = byName(withKeys, "db 1").getString("secureKeyID");
        assertEquals(secureKeyID, first(call("GET", destinations + "/" + db1.getString("id") + "/securekey", null), 200).getString("secureKeyID"));

        // the secure key, for a trusted service only: the destination's client credentials, which trust the
        // gateway's certificate and whose own certificate the manager was given
        JsonObject key = first(call("GET", SG + "/securekey/" + secureKeyID, null, "X-CA-Authorization", trustToken("moser")), 200);
        assertEquals(Boolean.TRUE, key.getBoolean("isEncrypted"));
        // The secure key arrives as hex. It is turned into bytes and then Base64 so that it fits a
        // credential XML's encryptedValue for CredentialHelper.decode. That decode yields another
        // Base64 string holding the serialized client credentials.
        String encrypted = Base64.getEncoder().encodeToString(hex(key.getString("secureKey")));
        String stored = CredentialHelper.decode("<credential><encryptedValue>" + encrypted + "</encryptedValue></credential>", false)
                .getObject("credential").getString("secureKey");
        ClientTlsCredentials credentials = ClientTlsCredentials.deserialize(new ByteArrayInputStream(Base64.getDecoder().decode(stored)));
        String destinationPath = "/" + gateway.getString("gatewayID") + "/destinations/" + db1.getString("destinationID");
        // The manager's certificate download is a zip, read here into entry name to text.
        Map<String, String> certs = zip(MANAGER + destinationPath + "/cert");
        // The gateway certificate in the zip must be the first certificate the client credentials
        // trust.
        assertEquals(Certificates.x509CertificateFromPem(new ByteArrayInputStream(certs.get("secureGatewayCert.pem").getBytes(StandardCharsets.UTF_8))),
                credentials.trustedCertificates()[0]);
        X509Certificate client = credentials.certificateChain()[0];
        // The client certificate's PEM must match the zip's client-certificate entry, which shows
        // the manager was given it.
        assertEquals(new String(Certificates.pemEncodedCertificateContent(client), StandardCharsets.UTF_8), certs.get("norbevia.pem"));
        // Without a trust header the key is refused with 400, and a valid token for the service
        // "content" is refused as an untrusted service.
        assertEquals(400, call("GET", SG + "/securekey/" + secureKeyID, null).statusCode());
        assertTrue(call("GET", SG + "/securekey/" + secureKeyID, null, "X-CA-Authorization", trustToken("content")).body().contains("untrusted service"));

        assertEquals(204, call("DELETE", destinations + "/" + db1.getString("id"), null).statusCode());
        assertEquals(1, json(call("GET", destinations, null), 200).getArray("data").size());
        // Deleting through the service also removes the destination from the manager.
        manager(destinationPath, 404);

        assertTrue(json(call("POST", destinations, "{\"defaultName\":\"db three\",\"port\":1}"), 400).getString("errorMessage").contains("[host]"));
        // Same name under the same gateway is a duplicate, answered 409.
        assertEquals(409, call("POST", destinations, "{\"defaultName\":\"db two\",\"host\":\"db2.example\",\"port\":50001}").statusCode());
    }

    @Test
    void updatesTheManagerRefusesLeaveTheStoreAsItWas() throws Exception {
        JsonObject gateway = createGateway("IT refused");
        String destinations = SG + "/" + gateway.getString("id") + "/destinations";
        JsonObject db = first(call("POST", destinations, "{\"defaultName\":\"db refused\",\"host\":\"db.example\",\"port\":50000}"), 201);
        String onManager = MANAGER + "/" + gateway.getString("gatewayID");

        // Removes the destination on the manager behind the service's back, so the service's next
        // update is refused there with 404.
        json(call("DELETE", onManager + "/destinations/" + db.getString("destinationID"), null, "Authorization", API_KEY), 200);
        assertEquals(404, call("PUT", destinations + "/" + db.getString("id"), "{\"defaultName\":\"db renamed\"}").statusCode());
        // After the refusal the store still holds the old name, not "db renamed".
        assertNotNull(byName(json(call("GET", destinations, null), 200).getArray("data"), "db refused"));

        // Same check for a whole gateway: the manager loses it, the rename answers 404 and the
        // store keeps "IT refused".
        json(call("DELETE", onManager, null, "Authorization", API_KEY), 200);
        assertEquals(404, call("PUT", SG + "/" + gateway.getString("id"), "{\"defaultName\":\"IT renamed\"}").statusCode());
        assertNotNull(byName(json(call("GET", SG, null), 200).getArray("data"), "IT refused"));
    }

    @Test
    void clientsAreTestedAndTenantsPurged() throws Exception {
        JsonObject gateway = createGateway("IT clients");
        // The gateway's own security token lets the test act as a connecting client on the
        // manager.
        String bearer = "Bearer " + gateway.getString("securityToken");
        String connect = MANAGER + "/" + gateway.getString("gatewayID") + "/clients";
        // Client c1 reports averages and one error keyed by a numeric string; c2 reports a warning
        // instead.
        json(call("POST", connect, "{\"id\":\"c1\",\"serverAverage\":\"18.25\",\"clientAverage\":\"31.25\",\"errors\":{\"1555449046179\":\"The ACL batch file is not valid.\"}}",
                "Authorization", bearer), 200);
        json(call("POST", connect, "{\"id\":\"c2\",\"serverAverage\":\"2.5\",\"clientAverage\":\"4.5\",\"warnings\":{\"1555449046200\":\"slow\"}}",
                "Authorization", bearer), 200);
        String clients = SG + "/" + gateway.getString("id") + "/clients/";

        JsonObject latency = first(call("GET", clients + "c1/latencyTest", null), 200);
        assertEquals("c1", latency.getString("clientID"));
        assertEquals("31.25", latency.getString("clientAverage"));
        assertEquals("4.5", first(call("GET", clients + "c2/latencyTest", null), 200).getString("clientAverage"));
        // A client id the manager never saw yields 500, not 404.
        assertEquals(500, call("GET", clients + "c9/latencyTest", null).statusCode());
        JsonObject logs = first(call("GET", clients + "c1/logs", null), 200);
        // eTimes lists the keys of c1's errors.
        assertEquals("[1555449046179]", logs.getArray("eTimes").toString());
        assertEquals("slow", first(call("GET", clients + "c2/logs", null), 200).getObject("warnings").getString("1555449046200"));
        JsonObject listed = byName(json(call("GET", SG, null), 200).getArray("data"), "IT clients");
        // With two clients reported, the gateway lists as connected and carries both in
        // connectedClientsArr.
        assertEquals(Boolean.TRUE, listed.getBoolean("connected"));
        assertEquals(2, listed.getArray("connectedClientsArr").size());

        assertEquals(Boolean.TRUE, first(call("GET", SG + "/status/checkAvailability", null), 200).getBoolean("canCreate"));
        assertEquals(Boolean.TRUE, first(call("GET", SG + "/status/checkAvailability/" + gateway.getString("id") + "/destinations", null), 200).getBoolean("canCreate"));

        // two gateways of tenant t1, made by a session that writes to t1, are purged from the store and the manager
        selectTenant("t1");
        JsonObject t1a = createGateway("IT tenant a");
        JsonObject t1b = createGateway("IT tenant b");
        selectTenant("");
        // t2 owns nothing and answers 204, while t1 owns two gateways and answers 200.
        assertEquals(204, call("DELETE", SG + "/admin?tenantID=t2", null).statusCode());
        assertEquals(200, call("DELETE", SG + "/admin?tenantID=t1", null).statusCode());
        JsonArray left = json(call("GET", SG, null), 200).getArray("data");
        assertEquals(null, byName(left, "IT tenant a"));
        assertEquals(null, byName(left, "IT tenant b"));
        // Purging t1 leaves gateways outside the tenant, such as "IT clients", in place.
        assertNotNull(byName(left, "IT clients"));
        manager("/" + t1a.getString("gatewayID"), 404);
        manager("/" + t1b.getString("gatewayID"), 404);
        assertEquals(404, call("DELETE", SG + "/admin?tenantID=", null).statusCode());
        String signedIn = passport;
        passport = null;
        // Signed out, the purge is forbidden; passport is restored in finally so a failure here
        // does not sign out the other tests.
        try {
            assertEquals(403, call("DELETE", SG + "/admin?tenantID=t1", null).statusCode());
        } finally {
            passport = signedIn;
        }
    }

    @Test
    void testPassThroughsReachTheManager() throws Exception {
        // /testsg forwards calls to the manager on behalf of the signed-in administrator.
        String test = SG + "/testsg";
        assertEquals(200, call("GET", test + "/testping", null).statusCode());
        String signedIn = passport;
        passport = null;
        try {
            assertEquals(403, call("GET", test + "/testping", null).statusCode());
        } finally {
            passport = signedIn;
        }
        // Creates a config on the manager through the pass-through; the reply carries its _id and
        // its jwt.
        JsonObject made = json(call("POST", test + "/sgconfig", "{\"desc\":\"made by test\",\"token_exp\":5}"), 200);
        String id = made.getString("_id");
        assertEquals("made by test", json(call("GET", test + "/v1/sgconfig/" + id, null), 200).getString("desc"));
        // The jwt is accepted as a query parameter, while a wrong one yields 500.
        assertEquals(id, json(call("GET", test + "/jwt/v1/sgconfig/" + id + "?jwttoken=" + made.getString("jwt"), null), 200).getString("_id"));
        assertEquals(500, call("GET", test + "/jwt/v1/sgconfig/" + id + "?jwttoken=wrong", null).statusCode());
        // The client list reply is a bare array of five entries.
        assertEquals(5, JsonArray.parseString(call("GET", test + "/v1list/getClientList", null).body(), false).size());

        assertEquals("renamed", json(call("PUT", test + "/jwt/sgconfig/" + id + "?jwt=" + made.getString("jwt"), "{\"desc\":\"renamed\"}"), 200).getString("desc"));
        // Uploads a server certificate with the destination; the certificate listing below names
        // both zip entries in responseMessage.
        JsonObject destination = json(call("POST", test + "/jwt/sgconfig/" + id + "/destinations?useAuthToken=true",
                "{\"desc\":\"d\",\"ip\":\"db.example\",\"port\":1,\"serverCert\":[{\"buffer\":\"pem\",\"originalname\":\"norbevia.pem\"}]}"), 200);
        String names = json(call("GET", test + "/jwt/v1stream/sgconfig/" + id + "/destinations/" + destination.getString("_id") + "/cert?useAuthToken=true", null), 200)
                .getString("responseMessage");
        assertTrue(names.contains("secureGatewayCert.pem") && names.contains("norbevia.pem"), names);
        // The pass-through makes a trusted request as the service "moser" to the ping path and
        // returns the ping reply.
        JsonObject trusted = json(call("GET", test + "/testTrustRequest?testurl=" + "/bi/v1/securegateways/ping&useTrustedRequest=true&serviceName=moser", null), 200);
        assertEquals("The SG service is running.", trusted.getString("message"));

        String other = json(call("POST", test + "/sgconfig", "{\"desc\":\"other\",\"token_exp\":5}"), 200).getString("_id");
        // sgids takes a comma-separated list, and both configs are gone from the manager
        // afterwards.
        assertEquals(200, call("DELETE", test + "/sglist?sgids=" + id + "," + other, null).statusCode());
        manager("/" + id, 404);
        manager("/" + other, 404);
        // Repeating the delete fails with a message naming the missing id; a missing sgids and an
        // empty config path also give 400.
        assertTrue(json(call("DELETE", test + "/sglist?sgids=" + id, null), 400).getString("errorMessage").contains(id + "- id not found"));
        assertEquals(400, call("DELETE", test + "/sglist", null).statusCode());
        assertEquals(400, call("GET", test + "/v1/", null).statusCode());
    }

    private static String trustToken(String service) throws Exception {
        // Works only after start has set install.dir, since the token is signed with the install's
        // keys.
        return JCAMCrypto.createTrustedRequestSession().generateToken(service);
    }

    private static byte[] hex(String hex) {
        // Two hex digits per byte, e.g. "0aff" gives {10, -1}; with an odd length the last digit
        // is dropped, because length / 2 rounds down.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The files of a zip the manager answers. */
    private static Map<String, String> zip(String url) throws Exception {
        HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", API_KEY).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        Map<String, String> entries = new HashMap<>();
        // The whole body is held in memory and each entry is read as UTF-8 text; an entry name
        // that repeats overwrites the earlier one.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // On a ZipInputStream, readAllBytes reads only to the end of the current entry.
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** The tenant the signed-in session writes new objects to (the Content Manager's selectTenants over SOAP). */
    private static void selectTenant(String tenant) throws Exception {
        // Proxy that implements just enough of HttpServletRequest for SoapContext: the current
        // passport as its cookie, fixed scheme, host and port, and no headers.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SecureGatewayServiceIT.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, method, args) -> {
                    switch (method.getName()) {
                    case "getCookies":
                        return new Cookie[] { new Cookie("cam_passport", passport) };
                    case "getScheme":
                        return "http";
                    case "getServerName":
                        return "localhost";
                    case "getServerPort":
                        return 9300;
                    case "getHeaderNames":
                    case "getHeaders":
                        return Collections.emptyEnumeration();
                    default:
                        // Every other method answers 0 for int, false for boolean and null
                        // otherwise.
                        return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // The SOAP call goes to the running program's /bi/v1 and passes the same tenant as both
        // arguments of selectTenants.
        new BiBus(new SoapContext(request), RunningProgram.BASE + "/bi/v1").saCamService.selectTenants(tenant, tenant);
    }
}
