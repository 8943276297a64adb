/*
 * Exercises the flipper file store directly on its sync port over HTTPS, starting only flipper.
 * trusted() gives a client marked as config-service with a username header, and the tests use it
 * for file create, read, update and delete under ETag preconditions, for folder listing, and for a
 * git clone of the repo. Request headers set on a client stay on it for later calls, so each
 * conditional header is set back to null once its check is done. The access test also reaches the
 * store untrusted and through the gateway base.
 */
package com.ibm.bi.flipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import biservices.host.RunningProgram;

/** The flipper store as its trusted callers use it: on the sync port, through the program's start command. */
class FlipperServiceIT {

    /**
     * The sync port, not RunningProgram.BASE; the access test shows the gateway base refuses these
     * paths.
     */
    private static final String FLIPPER = "https://localhost:9302/flipper-service";
    private static RunningProgram program;

    @BeforeAll
    static void start() throws Exception {
        program = RunningProgram.start("flipper", "/flipper-service/health");
        // Set after start and before any test builds a client.
        System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * Fails the calling test if the client cannot be made trusted; the caller owns the client and
     * closes it with try-with-resources.
     */
    private static RESTClient trusted() {
        RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig());
        assertTrue(client.makeTrusted("config-service"));
        client.setRequestHeader("x-bi-flipper-username", "tester");
        return client;
    }

    private static InputStream body(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void filesAreCreatedReadUpdatedAndDeletedWithEtags() throws Exception {
        // Path after /files/ is the repo ("config", the first name /repos lists) and then the
        // file's path inside it.
        String file = FLIPPER + "/v1/flipper/files/config/it/one.properties";
        try (RESTClient client = trusted()) {
            assertEquals("config", client.getResource(FLIPPER + "/v1/flipper/repos", "application/json").getArray("repos").get(0));

            // The length argument must equal the byte count of the body, 5 for "a=one".
            assertEquals(201, client.createResource(file, "application/octet-stream", 5, body("a=one")));
            String etag = client.getResponseHeader("ETag");
            assertNotNull(etag);
            // Creating a file that exists is refused with 409 instead of overwriting it.
            assertEquals(409, client.createResource(file, "application/octet-stream", 5, body("a=two")));

            assertEquals(200, client.getResource(file));
            assertEquals("a=one", IOUtils.toString(client.getResponseStream(), StandardCharsets.UTF_8));
            // Sending the current ETag as If-None-Match turns the read into 304 with no body.
            client.setRequestHeader("If-None-Match", etag);
            assertEquals(304, client.getResource(file));
            client.setRequestHeader("If-None-Match", null);

            // An If-Match other than the file's current ETag is refused with 409, and the file
            // keeps its content.
            client.setRequestHeader("If-Match", "0000000000000000000000000000000000000000");
            assertEquals(409, client.updateResource(file, "application/octet-stream", 5, body("a=two")));
            client.setRequestHeader("If-Match", etag);
            assertEquals(200, client.updateResource(file, "application/octet-stream", 5, body("a=two")));
            String newEtag = client.getResponseHeader("ETag");
            // Each successful write gives the file a new ETag.
            assertNotEquals(etag, newEtag);
            client.setRequestHeader("If-Match", null);

            JsonObject folder = client.getResource(FLIPPER + "/v1/flipper/folders/config/it", "application/json");
            assertTrue(folder.toString().contains("one.properties"), folder.toString());

            // The ETag from before the update is now stale, so the delete is refused.
            client.setRequestHeader("If-Match", etag);
            assertEquals(409, client.deleteResource(file, "application/json"));
            client.setRequestHeader("If-Match", newEtag);
            // 204 and then 404 show the file is gone.
            assertEquals(204, client.deleteResource(file, "application/json"));
            client.setRequestHeader("If-Match", null);
            assertEquals(404, client.getResource(file));

            // A percent-encoded space in the name is accepted.
            assertEquals(201, client.createResource(FLIPPER + "/v1/flipper/files/config/it/two%20words.properties",
                    "application/octet-stream", 5, body("c=one")));
        }
    }

    @Test
    void onlyTrustedCallersOnTheSyncPortAreServed() throws Exception {
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            // An untrusted client gets 400, with or without an X-CA-Authorization header it made
            // up.
            assertEquals(400, client.getResource(FLIPPER + "/v1/flipper/repos"));
            client.setRequestHeader("X-CA-Authorization", "forged");
            assertEquals(400, client.getResource(FLIPPER + "/v1/flipper/repos"));
            // The same resource reached through the gateway base answers 403.
            assertEquals(403, client.getResource(RunningProgram.BASE + "/flipper-service/v1/flipper/repos"));
        }
        try (RESTClient client = trusted()) {
            assertEquals(200, client.getResource(FLIPPER + "/v1/flipper/diag"));
            assertEquals(200, client.getResource(FLIPPER + "/health"));
        }
    }

    @Test
    void gitReadsTheCommittedFiles() throws Exception {
        String file = FLIPPER + "/v1/flipper/files/config/it/cloned.properties";
        try (RESTClient client = trusted()) {
            // Length 3 matches "b=1".
            assertEquals(201, client.createResource(file, "application/octet-stream", 3, body("b=1")));
        }
        File target = new File("target/clone");
        // Removes any clone from an earlier run, since git refuses to clone into a non-empty
        // directory.
        org.apache.commons.io.FileUtils.deleteDirectory(target);
        // -c turns off certificate checks for this one clone; inheritIO puts git's output in the
        // test log.
        Process git = new ProcessBuilder("git", "-c", "http.sslVerify=false", "clone", "-q",
                FLIPPER + "/git/config", target.getPath()).inheritIO().start();
        assertEquals(0, git.waitFor());
        // The file written over REST appears at it/cloned.properties in the clone, so every write
        // becomes a commit in the repo.
        assertEquals("b=1", Files.readString(new File(target, "it/cloned.properties").toPath()));
    }
}
