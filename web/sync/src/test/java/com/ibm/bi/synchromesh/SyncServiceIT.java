/*
 * Starts only the gateway and sync services and checks the sync routes with HttpURLConnection.
 * call sets up a request and writes its body if there is one. The request is answered once a test
 * reads the response code, and text reads the matching stream.
 */
package com.ibm.bi.synchromesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/** The sync service through the gateway paths its callers use, started with the program's start command. */
class SyncServiceIT {

    private static RunningProgram program;

    @BeforeAll
    static void start() throws Exception {
        // The second argument is a path under the sync service itself, while the tests use the
        // gateway's /bi/v1 routes.
        program = RunningProgram.start("gateway sync", "/sync/v1/resources/version");
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * Opens a connection, and the request completes when the response code or a stream is read;
     * body is JSON text or null for none.
     */
    private static HttpURLConnection call(String method, String path, String accept, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(RunningProgram.BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", accept);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String text(HttpURLConnection c) throws Exception {
        // Codes of 400 and up come on the error stream, which can be null; the text is then empty.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void versionIsServedThroughBothRoutes() throws Exception {
        HttpURLConnection c = call("GET", "/bi/v1/resources/version", "application/json", null);
        assertEquals(200, c.getResponseCode());
        assertTrue(text(c).contains("\"version\""));
        // The same version reply is reached under /bi/v1/resources and /bi/v1/sync/resources.
        assertEquals(200, call("GET", "/bi/v1/sync/resources/version", "application/json", null).getResponseCode());
        // Asking for XML yields 406, so only JSON is served.
        assertEquals(406, call("GET", "/bi/v1/resources/version", "application/xml", null).getResponseCode());
    }

    @Test
    void batchesAreTakenAndBadOnesRefused() throws Exception {
        // Two batch entries: one adds and updates, the other deletes by bare id.
        String batch = "{\"batch\":[{\"add\":[{\"id\":\"m1\"}],\"update\":[{\"id\":\"m2\"}]},{\"delete\":[\"m3\"]}]}";
        assertEquals(204, call("POST", "/bi/v1/resources/batch", "application/json", batch).getResponseCode());
        HttpURLConnection bad = call("POST", "/bi/v1/resources/batch", "application/json", "{\"batch\":[");
        // Truncated JSON gives 500, not 400, with the service's error code in the body.
        assertEquals(500, bad.getResponseCode());
        assertTrue(text(bad).contains("SYN-GEN-0001"));
    }

    @Test
    void moduleUpdatesAreAccepted() throws Exception {
        String update = "{\"items\":[{\"id\":\"m1\"},{\"id\":\"m2\"}]}";
        assertEquals(204, call("POST", "/bi/v1/sync/modules/update", "application/json", update).getResponseCode());
        // The route takes POST only; a GET answers 405.
        assertEquals(405, call("GET", "/bi/v1/sync/modules/update", "application/json", null).getResponseCode());
    }
}
