/*
 * Drives the logging configuration service over plain HttpURLConnection. Setup clears the run,
 * starts the services and points install.dir at the install tree, whose generated log4j2.xml and
 * log files the tests then read. It signs in as admin and keeps the cam_passport name=value pair,
 * which write calls send as their Cookie header. call returns an Answer with status, headers and
 * body. store writes topic files straight into flipper as a trusted glug-service caller. await
 * polls once a second for up to 180 seconds wherever the effect has to show up in a file rather
 * than in the reply.
 */
package com.ibm.bi.logging.glug.rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import biservices.host.RunningProgram;

/**
 * The logging configuration service as its callers use it, started with the flipper store by the
 * program's start command: topics, session logging cookies, the stored logging configuration and the log4j2
 * configuration it generates, which the host's logging then follows. Writes need a capability, which the
 * service asks the user-profile service for on behalf of the caller signed in (admin/admin, the dispatcher
 * stand-in's system administrator) through the gateway.
 */
class GlugServiceIT {

    /**
     * Requests go through RunningProgram.BASE, so they pass the gateway; path arguments of call
     * are relative to it.
     */
    private static final String GLUG = RunningProgram.BASE + "/glug-service/v1/glug";
    /**
     * Folder logging/ of the flipper repo config on the sync port, where store writes.
     */
    private static final String FLIPPER_FILES = "https://localhost:9302/flipper-service/v1/flipper/files/config/logging/";
    private static RunningProgram program;
    private static File install;
    /**
     * Holds "cam_passport=value", name included, so it can go as a Cookie header unchanged.
     */
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        // a fresh install: the stored configuration, the generated log4j2.xml and the logs start from their defaults
        RunningProgram.clearRun();
        program = RunningProgram.start("flipper configuration dispatcher userprofile glug gateway", "/glug-service/v1/glug/topics/builtin");
        install = new File("target/run/install").getAbsoluteFile();
        System.setProperty("install.dir", install.getPath());
        // Signs in through the gateway's login endpoint with namespace, user name and password as
        // JSON parameters.
        HttpURLConnection login = (HttpURLConnection) new URL(RunningProgram.BASE + "/bi/v1/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        login.getOutputStream().write(("{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
                + "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, login.getResponseCode());
        for (String cookie : login.getHeaderFields().get("Set-Cookie")) {
            if (cookie.startsWith("cam_passport=")) {
                // Keeps the part before the first ';', e.g. "cam_passport=abc; Path=/" gives
                // "cam_passport=abc"; if several match, the last one wins.
                admin = cookie.substring(0, cookie.indexOf(';'));
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /** An HTTP exchange with the service: status, headers and body. */
    private static final class Answer {
        int status;
        String body;
        Map<String, List<String>> headers;

        String cookie() {
            List<String> cookies = headers.get("Set-Cookie");
            // Returns only the first Set-Cookie header, or null when the reply set none.
            return cookies == null ? null : cookies.get(0);
        }
    }

    /**
     * The headers array holds name, value pairs in turn, e.g. "Cookie", admin; an odd count makes
     * headers[i + 1] throw.
     */
    private static Answer call(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(GLUG + path).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Content-Type is set before getOutputStream, since HttpURLConnection rejects request
        // properties once it has connected.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        Answer answer = new Answer();
        // getResponseCode completes the exchange; the headers and body are read after it.
        answer.status = c.getResponseCode();
        answer.headers = c.getHeaderFields();
        // For statuses of 400 and above getInputStream throws, so the error stream is read; that
        // may be null when there is no body, hence the empty string.
        InputStream in = answer.status < 400 ? c.getInputStream() : c.getErrorStream();
        answer.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        return answer;
    }

    /** Stores a file in the flipper store as the service itself does. */
    private static void store(String path, String text) throws IOException {
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            assertTrue(client.makeTrusted("glug-service"));
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            int status = client.updateResource(FLIPPER_FILES + path, "application/octet-stream", bytes.length, new ByteArrayInputStream(bytes));
            if (status == 404) {
                status = client.createResource(FLIPPER_FILES + path, "application/octet-stream", bytes.length, new ByteArrayInputStream(bytes));
            }
            assertTrue(status < 300, "flipper answered " + status);
        }
    }

    /**
     * Returns "" for a file that does not exist yet, so await conditions keep polling instead of
     * failing.
     */
    private static String read(String installPath) throws IOException {
        File file = new File(install, installPath);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * The condition is checked before any sleep, so one already met returns at once; otherwise it
     * is rechecked each second and the test fails once 180 s have passed.
     */
    private static void await(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 180_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(1000);
        }
    }

    @Test
    void builtinTopicsAreListedAndReadWithEtags() throws Exception {
        Answer list = call("GET", "/topics/builtin", null);
        assertEquals(200, list.status);
        // The built-in topic names come in this fixed order.
        assertEquals(List.of("DEFAULT", "FLIPPER", "CONFIG", "LOGGING", "REST"),
                JsonObject.parseString(list.body, false).getArray("topicNames"));

        Answer flipper = call("GET", "/topics/builtin/FLIPPER", null);
        assertEquals(200, flipper.status);
        assertTrue(flipper.body.contains("\"loggerName\":\"com.ibm.bi.jgitserver\",\"level\":\"DEBUG\""), flipper.body);
        String etag = flipper.headers.get("ETag").get(0);
        // Sending the ETag back as If-None-Match gives 304.
        assertEquals(304, call("GET", "/topics/builtin/FLIPPER", null, "If-None-Match", etag).status);

        assertEquals(404, call("GET", "/topics/builtin/NOSUCHTOPIC", null).status);
    }

    @Test
    void sessionLoggingCookiesAreMadeReadExtendedAndEndedAndSessionsGetTheirOwnLog() throws Exception {
        Answer created = call("POST", "/sessions", "{\"durationMin\": 90}");
        assertEquals(200, created.status);
        JsonObject session = JsonObject.parseString(created.body, false);
        // Asking for 90 minutes gets 3600 s back, and the cookie's Max-Age below carries the same
        // value.
        assertEquals(3600L, ((Number) session.get("durationSec")).longValue());
        String setCookie = created.cookie();
        assertTrue(setCookie.startsWith("ba-logging-session=") && setCookie.contains("Max-Age=3600"), setCookie);
        // Keeps only the name=value pair, e.g. "ba-logging-session=x; Max-Age=3600" gives
        // "ba-logging-session=x".
        String cookie = setCookie.substring(0, setCookie.indexOf(';'));

        Answer current = call("GET", "/sessions/current", null, "Cookie", cookie);
        assertEquals(200, current.status);
        assertEquals(session.getString("sessionID"), JsonObject.parseString(current.body, false).getString("sessionID"));

        // PUT extends the session named by the cookie and keeps its sessionID.
        Answer extended = call("PUT", "/sessions/current", null, "Cookie", cookie);
        assertEquals(200, extended.status);
        assertEquals(session.getString("sessionID"), JsonObject.parseString(extended.body, false).getString("sessionID"));

        // Without a cookie the reply body says there is no session; a cookie that cannot be read,
        // an unknown field such as durationHours, or a body that is not JSON gives 400, and
        // extending with no cookie gives 404.
        assertTrue(call("GET", "/sessions/current", null).body.contains("No active session."));
        assertEquals(400, call("GET", "/sessions/current", null, "Cookie", "ba-logging-session=garbage").status);
        assertEquals(400, call("POST", "/sessions", "{\"durationHours\": 1}").status);
        assertEquals(400, call("POST", "/sessions", "not json").status);
        assertEquals(404, call("PUT", "/sessions/current", null).status);

        // requests that carry the cookie are logged to that session's own file
        call("GET", "/topics/builtin", null, "Cookie", cookie);
        // The session's own log file under the install tree, named by its sessionID.
        String sessionLog = "logs/sessions/" + session.getString("sessionID") + ".log";
        // Polled because the line need not be on disk yet when the reply arrives; an IOException
        // counts as not yet.
        await("the session log", () -> {
            try {
                return read(sessionLog).contains("Glug service: GET /topics/builtin is called");
            } catch (IOException e) {
                return false;
            }
        });

        Answer ended = call("DELETE", "/sessions/current", null, "Cookie", cookie);
        assertEquals(204, ended.status);
        // Ending the session answers 204 and clears the cookie with Max-Age=0.
        assertTrue(ended.cookie().contains("Max-Age=0"), ended.cookie());
    }

    @Test
    void customTopicsAreCreatedListedReadUpdatedAndDeletedWhileWritesNeedACapability() throws Exception {
        String topic = "{\"loggerDefinitions\":[{\"loggerName\":\"com.example.gone\",\"level\":\"DEBUG\"}]}";
        // no signed-in user: no capability
        assertEquals(401, call("POST", "/topics/custom/deleteme", topic).status);
        // The same body is accepted with the admin cookie, and posting it a second time gives 409.
        assertEquals(201, call("POST", "/topics/custom/deleteme", topic, "Cookie", admin).status);
        assertEquals(409, call("POST", "/topics/custom/deleteme", topic, "Cookie", admin).status);
        // topic names are word characters; loggers have a level and a name of two terms at least
        Answer badName = call("POST", "/topics/custom/dele-te", topic, "Cookie", admin);
        assertEquals(400, badName.status);
        assertTrue(badName.body.contains("GLUG-TOPIC-E-009"), badName.body);
        Answer badLogger = call("POST", "/topics/custom/other", "{\"loggerDefinitions\":[{\"loggerName\":\"gone\",\"level\":\"DEBUG\"},"
                + "{\"loggerName\":\"com.example.loud\",\"level\":\"LOUD\"}]}", "Cookie", admin);
        assertEquals(400, badLogger.status);
        // One request with two faulty loggers reports both error codes, so validation does not
        // stop at the first fault.
        assertTrue(badLogger.body.contains("GLUG-TOPIC-E-002") && badLogger.body.contains("GLUG-TOPIC-E-004"), badLogger.body);

        // Reads need no cookie; only POST, PUT and DELETE answer 401 without one.
        Answer list = call("GET", "/topics/custom", null);
        assertEquals(200, list.status);
        assertTrue(JsonObject.parseString(list.body, false).getArray("topicNames").contains("deleteme"), list.body);
        Answer read = call("GET", "/topics/custom/deleteme", null);
        assertEquals(200, read.status);
        assertTrue(read.body.contains("com.example.gone"), read.body);

        String changed = "{\"loggerDefinitions\":[{\"loggerName\":\"com.example.changed\",\"level\":\"INFO\"}]}";
        assertEquals(401, call("PUT", "/topics/custom/deleteme", changed).status);
        assertEquals(200, call("PUT", "/topics/custom/deleteme", changed, "Cookie", admin).status);
        assertTrue(call("GET", "/topics/custom/deleteme", null).body.contains("com.example.changed"));

        assertEquals(401, call("DELETE", "/topics/custom/deleteme", null).status);
        assertEquals(204, call("DELETE", "/topics/custom/deleteme", null, "Cookie", admin).status);
        // After the delete the topic reads as 404 and is gone from the list.
        assertEquals(404, call("GET", "/topics/custom/deleteme", null).status);
        assertFalse(call("GET", "/topics/custom", null).body.contains("deleteme"));
    }

    @Test
    void theStoredConfigurationIsServedAndTheGeneratedLog4j2ConfigurationTakesEffect() throws Exception {
        Answer missing = call("GET", "/config/logging", null);
        assertEquals(200, missing.status);
        // With nothing stored yet, the service still answers 200 with an empty logsEnabled list;
        // this body is compared again at the end.
        assertTrue(missing.body.contains("\"logsEnabled\":[]"), missing.body);
        assertEquals(401, call("PUT", "/config/logging", "{\"logsEnabled\":[{\"topicName\":\"FLIPPER\"}]}").status);

        // before: the service's info lines stay out of the main log (the generated configuration has WARN)
        await("the generated configuration", () -> {
            try {
                return read("configuration/data/logging/log4j2.xml").contains("<MetricsNoOp name=\"metrics\"/>")
                        && read("configuration/data/logging/ipfclientconfig.xml").contains("IPFAppender");
            } catch (IOException e) {
                return false;
            }
        });
        call("GET", "/topics/builtin/NOSUCHTOPIC", null);
        // The failed lookup's line reaches the main log while the call's own line does not.
        assertTrue(read("logs/bi-services.log").contains("failed to load logging topic NOSUCHTOPIC"));
        assertFalse(read("logs/bi-services.log").contains("Glug service: GET /{topicName} is called"));

        // Puts the custom topic straight into flipper, so the configuration below can name it
        // without the topic endpoint.
        store("topics/glugdebug", "{\"loggerDefinitions\":[{\"loggerName\":\"com.ibm.bi.logging.glug\",\"level\":\"DEBUG\"}]}");
        // a configuration names known topics and is at most 200 KB
        Answer unknown = call("POST", "/config/logging", "{\"logsEnabled\":[{\"topicName\":\"nosuchtopic\",\"topicType\":\"custom\"}]}", "Cookie", admin);
        assertEquals(400, unknown.status);
        assertTrue(unknown.body.contains("GLUG-TOPIC-E-101"), unknown.body);
        // 200 × 1024 characters of padding alone reach 200 KB, and the JSON around it pushes the
        // body past the limit.
        Answer tooBig = call("PUT", "/config/logging", "{\"logsEnabled\":[{\"topicName\":\"glugdebug\",\"topicType\":\"custom\"}],\"padding\":\""
                + "x".repeat(200 * 1024) + "\"}", "Cookie", admin);
        assertEquals(400, tooBig.status);
        assertTrue(tooBig.body.contains("GLUG-TOPIC-E-100") && tooBig.body.contains("SizeLimitException"), tooBig.body);
        // The same configuration without padding is stored.
        assertEquals(200, call("PUT", "/config/logging", "{\"logsEnabled\":[{\"topicName\":\"glugdebug\",\"topicType\":\"custom\"}]}", "Cookie", admin).status);

        Answer stored = call("GET", "/config/logging", null);
        assertEquals(200, stored.status);
        assertTrue(stored.body.contains("glugdebug"), stored.body);
        Answer current = call("GET", "/config/logging/current", null);
        assertEquals(200, current.status);
        // current lists the loggers the enabled topics bring in, here the glugdebug logger.
        assertTrue(current.body.contains("com.ibm.bi.logging.glug"), current.body);
        assertNotEquals(missing.body, stored.body);

        // Each round makes a call and checks the main log for its debug line, which appears only
        // once the host runs on the regenerated configuration.
        await("the regenerated configuration in effect", () -> {
            try {
                call("GET", "/topics/builtin/FLIPPER", null);
                return read("logs/bi-services.log").contains("Glug service: GET /{topicName} is called");
            } catch (IOException e) {
                return false;
            }
        });
        // The regenerated log4j2.xml now carries the glugdebug logger.
        assertTrue(read("configuration/data/logging/log4j2.xml").contains("com.ibm.bi.logging.glug"));
    }

    @Test
    void theHostStartsTheHealthActivatorWhoseRegistryReportsTheServicesAndTheApplicationStates() throws Exception {
        // The host's own log must show the health feature started before any health endpoint is
        // checked.
        assertTrue(new String(Files.readAllBytes(new File("target/run/program.log").toPath()), StandardCharsets.UTF_8)
                .contains("bi-health-feature started."));
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            assertTrue(client.makeTrusted("health-check"));
            JsonObject health = client.getResource(RunningProgram.BASE + "/glug-service/health", "application/json");
            // The glug context reports its own check under the service's name.
            assertTrue(health.getObject("glug-service").getBoolean("healthy"), health.toString());

            // the bi context reports every check, the application states among them (first checked 120 s after the start)
            JsonObject[] all = new JsonObject[1];
            await("the application states", () -> {
                try {
                    all[0] = client.getResource(RunningProgram.BASE + "/bi/health", "application/json");
                    return all[0].getObject("wlpApps").containsKey("appStates");
                } catch (IOException e) {
                    return false;
                }
            });
            assertTrue(all[0].getObject("wlpApps").getBoolean("healthy"), all[0].toString());
            // The application states report glug-service as STARTED.
            assertEquals("STARTED", all[0].getObject("wlpApps").getObject("appStates").getString("glug-service"));
            assertTrue(all[0].getObject("glug-service").getBoolean("healthy"), all[0].toString());
        }
    }
}
