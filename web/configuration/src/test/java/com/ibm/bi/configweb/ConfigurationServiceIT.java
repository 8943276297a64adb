/*
 * Integration tests that start the flipper, configuration and gateway components once for the
 * class and call the configuration endpoints over REST, checking status codes, error text and
 * returned values. start() runs before any test and stop() after all of them, so every test shares
 * one running process and its store. Each test opens its own RESTClient through client() or
 * trusted() and closes it with try-with-resources. put() and post() send a JSON string as a UTF-8
 * body with its exact byte length and hand back the HTTP status.
 */
package com.ibm.bi.configweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import biservices.host.RunningProgram;

/**
 * The configuration service as its callers use it: through the gateway (/bi/v1/configuration), with the flipper
 * store it keeps the values in, started by the program's start command. No user is signed in (the user-profile
 * service is not part of this run), so the operations for system administrators are refused here.
 */
class ConfigurationServiceIT {

    /**
     * Base path of the configuration service behind the gateway; every URL in the tests starts
     * with it except the health check.
     */
    private static final String CONFIG = "/bi/v1/configuration";
    /**
     * Set once in start() and closed in stop(); shared by all tests.
     */
    private static RunningProgram program;

    @BeforeAll
    static void start() throws Exception {
        // Starts the three named components in one program, with the ping path given as the
        // address to check.
        program = RunningProgram.start("flipper configuration gateway", CONFIG + "/ping");
        // Points install.dir at the run's install directory, which the clients made by trusted()
        // rely on when they sign requests as a service.
        System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * A new client with a default config on each call; the caller owns it and closes it.
     */
    private static RESTClient client() {
        return RESTClientFactory.getInstance().getClient(new RESTClientConfig());
    }

    /**
     * Asserting makeTrusted stops a test at once instead of letting it go on unsigned and fail
     * later with a misleading status.
     */
    private static RESTClient trusted(String service) {
        RESTClient client = client();
        assertTrue(client.makeTrusted(service));
        return client;
    }

    /**
     * Encodes first so the declared length counts bytes, not characters: a value holding one
     * two-byte character such as é is one byte longer than its char count.
     */
    private static int put(RESTClient client, String url, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return client.updateResource(url, "application/json", body.length, new ByteArrayInputStream(body));
    }

    /**
     * Like put(), but creates the resource with a POST.
     */
    private static int post(RESTClient client, String url, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return client.createResource(url, "application/json", body.length, new ByteArrayInputStream(body));
    }

    @Test
    void keysAreReadFromTheStartupSettingsAndUnknownKeysHaveNoValue() throws Exception {
        // Reads need no signed-in user: the query form and the path form give the same
        // contentManager value, sync=true still answers the startup value 10, and a key with no
        // setting answers myDefault.
        try (RESTClient client = client()) {
            assertEquals("http://localhost:9300/p2pd/servlet",
                    client.getResource(CONFIG + "/keys?keys=contentManager", "application/json").getString("contentManager"));
            assertEquals("http://localhost:9300/p2pd/servlet",
                    client.getResource(CONFIG + "/keys/global/contentManager", "application/json").getString("contentManager"));
            assertEquals("10", client.getResource(CONFIG + "/keys?keys=GlugService.maxLoggingFiles&sync=true", "application/json")
                    .getString("GlugService.maxLoggingFiles"));
            assertEquals("myDefault", client.getResource(CONFIG + "/keys?keys=no.such.key", "application/json").getString("no.such.key"));

            // listing and changing keys is for system administrators
            assertEquals(401, client.getResource(CONFIG + "/keys"));
            assertEquals(401, client.getResource(CONFIG + "/keysUpdated"));
            // Writes are refused with 403, not the 401 of the listing reads above.
            assertEquals(403, put(client, CONFIG + "/keys/global", "{\"GlugService.maxLoggingFiles\":\"12\"}"));
            assertEquals(403, client.deleteResource(CONFIG + "/keys/global/GlugService.maxLoggingFiles", "application/json"));
        }
    }

    @Test
    void secureKeysAreForTrustedRequestsOnly() throws Exception {
        try (RESTClient client = client()) {
            // Without a trust token the secure endpoint answers 400, not 401.
            assertEquals(400, client.getResource(CONFIG + "/securekeys?keys=contentManager"));
        }
        // Acting as config-service the same key can be read, but writes are still refused.
        try (RESTClient client = trusted("config-service")) {
            assertEquals("http://localhost:9300/p2pd/servlet",
                    client.getResource(CONFIG + "/securekeys?keys=contentManager", "application/json").getString("contentManager"));
            // AAA.global is NOWRITE in configACLDef.json; a key without a write rule needs a system administrator
            assertEquals(403, put(client, CONFIG + "/securekeys/global", "{\"AAA.global\":\"x\"}"));
            // The error body names the refused key, which shows the 403 comes from the write rule
            // for AAA.global.
            assertTrue(client.getErrorResponseString().contains("'AAA.global' is not allowed to update"));
            assertEquals(403, put(client, CONFIG + "/securekeys/global", "{\"GlugService.maxLoggingFiles\":\"12\"}"));
        }
    }

    @Test
    void trustedAuthenticationSettingsPersistAndAreReadBackByTheServices() throws Exception {
        // Escaped for use inside a JSON string literal, so the quotes and the newline survive the
        // JSON body.
        String aaa = "<crn:parameter name=\\\"AAA\\\" opaque=\\\"true\\\"><crn:value><crn:parameter name=\\\"inactivityTimeout\\\">"
                + "<crn:value xsi:type=\\\"xsd:int\\\">1800</crn:value></crn:parameter>"
                + "<crn:instances name=\\\"authProvider\\\">\\n</crn:instances></crn:value></crn:parameter>";
        // What the service should hand back once the JSON escapes are undone: each escaped quote
        // becomes a quote and the escaped n a real newline.
        String expected = aaa.replace("\\\"", "\"").replace("\\n", "\n");
        try (RESTClient client = trusted("config-service")) {
            // A value whose parameter is not named AAA is refused with 400 even from
            // config-service.
            assertEquals(400, post(client, CONFIG + "/namespaces/trust/AAA", "{\"AAA.global\":\"<crn:parameter name=\\\"BBB\\\"/>\"}"));
            assertEquals(201, post(client, CONFIG + "/namespaces/trust/AAA", "{\"AAA.global\":\"" + aaa + "\"}"));
        }
        try (RESTClient client = trusted("admin-service")) {
            // The same body from admin-service is refused with 400, so this write is accepted here
            // only from config-service.
            assertEquals(400, post(client, CONFIG + "/namespaces/trust/AAA", "{\"AAA.global\":\"" + aaa + "\"}"));
        }
        try (RESTClient client = client()) {
            // sync=true reads the stored value, so the new value shows at once.
            assertEquals(expected, client.getResource(CONFIG + "/keys?keys=AAA.global&sync=true", "application/json").getString("AAA.global"));
            // the cached value comes from ConfigurationPropertyFactory, which polls the flipper store
            long deadline = System.currentTimeMillis() + 30_000;
            String cached;
            do {
                Thread.sleep(1000);
                cached = client.getResource(CONFIG + "/keys?keys=AAA.global", "application/json").getString("AAA.global");
            } while (!expected.equals(cached) && System.currentTimeMillis() < deadline);
            assertEquals(expected, cached);
            // namespaces are managed by users with capabilities, which the user-profile service tells
            assertEquals(403, client.getResource(CONFIG + "/namespaces/authProviders"));
        }
    }

    @Test
    void tenantSettingsAreKeptPerSubject() throws Exception {
        try (RESTClient client = client()) {
            // t1 has no notification settings yet, so the listing is empty; the unknown subject
            // other answers 404.
            assertTrue(client.getResource(CONFIG + "/tenants?tenantID=t1&subject=notification", "application/json").isEmpty());
            assertEquals(404, client.getResource(CONFIG + "/tenants/t1/other"));
            assertEquals(403, put(client, CONFIG + "/tenants/t1/notification", "{\"mail.from\":\"a@b.c\"}"));
            assertEquals(403, client.deleteResource(CONFIG + "/tenants/t1", "application/json"));
        }
    }

    @Test
    void uiDocLabelsTheSettingsInTheLocaleAndShowsTheirValues() throws Exception {
        try (RESTClient client = client()) {
            for (String locale : new String[] { "en", "fr" }) {
                // The answer keys its category array by the locale asked for.
                JsonArray categories = client.getResource(CONFIG + "/uiDoc?locale=" + locale, "application/json").getArray(locale);
                // In both locales the first category is expected to be labelled Logging, with
                // maxLoggingFiles and its value 10 as its first child.
                JsonObject logging = (JsonObject) categories.get(0);
                assertEquals("Logging", logging.getString("label"));
                JsonObject maxFiles = (JsonObject) logging.getArray("children").get(0);
                assertEquals("GlugService.maxLoggingFiles", maxFiles.getString("id"));
                assertEquals("10", maxFiles.getString("value"));
            }
        }
    }

    @Test
    void pingStatusHealthAndDisabledDebugApis() throws Exception {
        try (RESTClient client = client()) {
            assertEquals(200, client.getResource(CONFIG + "/ping"));
            // The ping body is plain text, read from the response stream.
            assertEquals("The configuration service is running.", IOUtils.toString(client.getResponseStream(), StandardCharsets.UTF_8));
            // A status request for a service other than this one is refused with 400.
            assertEquals(400, client.getResource(CONFIG + "/servers/status/service?service=otherService"));
            // The health check sits outside /bi/v1.
            assertEquals(200, client.getResource("/configuration/health"));
            // The debug trust-test endpoint answers 403; its testurl is the ping path,
            // percent-encoded.
            assertEquals(403, client.getResource(CONFIG + "/configdbg/testTrustRequest?testurl=%2Fbi%2Fv1%2Fconfiguration%2Fping"));
        }
    }
}
