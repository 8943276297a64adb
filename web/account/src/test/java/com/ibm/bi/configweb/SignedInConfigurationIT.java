/*
 * Starts a group of web applications as one running program and signs in once as the
 * administrator, then drives the configuration REST endpoints through the gateway with that
 * session. The tests cover global keys, namespace providers and their connection tests,
 * authentication settings, tenant settings in both URL forms, and the ConfigUtil tool run as a
 * child JVM against a copy of the install. Every request goes through the shared HTTP client,
 * whose cookie manager holds the session that start() opened, so all tests depend on start()
 * having succeeded. The helpers call, body and results build requests and check statuses, so each
 * test reads as a series of calls and expected replies.
 */
package com.ibm.bi.configweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import biservices.host.RunningProgram;

/**
 * The configuration service used by a signed-in system administrator (the administrator of the dispatcher
 * stand-in, signed in through the user-profile service), through the gateway, with the account service's built-in
 * LDAP as a namespace to test; and ConfigUtil's REST options run as a user runs them against this program.
 * (Kept with the account service's tests: it starts the account service, whose own test starts the configuration service.)
 */
class SignedInConfigurationIT {

    /**
     * Base URL of the configuration service at the gateway; every endpoint path in the tests is
     * appended to it.
     */
    private static final String CONFIG = RunningProgram.BASE + "/bi/v1/configuration";
    /**
     * Bind user of the LDAP namespace that namespacesAreAddedChangedTestedAndDeleted posts, with
     * the password filled in per request.
     */
    private static final String ADMIN_DN = "uid=admin,ou=system";
    /**
     * Made absolute so the path still resolves when a child process runs in another working
     * directory; ConfigUtil's copy of the install goes under it.
     */
    private static final File RUN = new File("target/run").getAbsoluteFile();
    /**
     * One client for the whole class: its CookieManager keeps the cookies of the sign-in in
     * start(), so every later call goes as the signed-in administrator. Connecting may take 10 s,
     * while call() gives each request 60 s.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Set by start() and closed by stop(); it stays null if start() fails before the assignment.
     */
    private static RunningProgram program;

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.clearRun();
        // The space-separated list names the web applications to run, and the ping path passed
        // with it lies under the configuration service.
        program = RunningProgram.start("flipper configuration dispatcher userprofile account gateway", "/bi/v1/configuration/ping");
        // the web applications start one after the other, the account service (and its LDAP) last
        long deadline = System.currentTimeMillis() + 120_000;
        // -1 stands for "no answer yet", so the final assertion reports it if the gateway never
        // replied.
        int ready = -1;
        do {
            Thread.sleep(1000);
            try {
                // The credentials go as query parameters; a 200 leaves the session cookies in
                // HTTP's cookie manager for all later calls.
                ready = call("GET", RunningProgram.BASE + "/bi/v1/login?CAMNamespace=BI&CAMUsername=admin&CAMPassword=admin", null).statusCode();
                if (ready == 200) {
                    // ads_state is asked only after the sign-in works, and ready stays 200 only if
                    // both answer 200; a 200 sign-in with a failing ads_state keeps the loop
                    // going.
                    ready = call("GET", RunningProgram.BASE + "/bi/v1/ads_state", null).statusCode();
                }
            } catch (IOException notYet) {
                // A refused connection while the gateway is not yet listening throws IOException;
                // it counts as not ready and the loop tries again.
                ready = -1;
            }
        } while (ready != 200 && System.currentTimeMillis() < deadline);
        // When the deadline passes, setup fails with the last status seen, for example -1 or 503.
        assertEquals(200, ready);
    }

    @AfterAll
    static void stop() throws Exception {
        // Skips close when start() threw before the program was assigned.
        if (program != null) {
            program.close();
        }
    }

    /**
     * Builds a request with a 60 s timeout and sends it on the shared client. A JSON body sets
     * Content-Type, and a null body sends no body with any method, so GET and DELETE carry none.
     * The reply body is read as a string.
     */
    private static HttpResponse<String> call(String method, String url, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
        if (json != null) {
            b.header("Content-Type", "application/json");
        }
        b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts the status and puts the reply body in the failure message, so a wrong status shows
     * what the server said; returns the body.
     */
    private static String body(HttpResponse<String> response, int status) {
        assertEquals(status, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Expects 200 and parses the body as a JSON array; the test endpoints answer one result object
     * per namespace tried.
     */
    private static JsonArray results(HttpResponse<String> response) throws Exception {
        return JsonArray.parseString(body(response, 200), false);
    }

    @Test
    void keysAreChangedByTheSystemAdministrator() throws Exception {
        // The read URL of the key, used both after the PUT and after the DELETE.
        String key = CONFIG + "/keys?keys=GlugService.maxLoggingFiles&sync=true";
        // Sets a global override of 12 for the key.
        body(call("PUT", CONFIG + "/keys/global", "{\"GlugService.maxLoggingFiles\":\"12\"}"), 200);
        assertEquals("12", JsonObject.parseString(body(call("GET", key, null), 200), false).getString("GlugService.maxLoggingFiles"));
        assertTrue(body(call("GET", CONFIG + "/keys", null), 200).contains("\"GlugService.maxLoggingFiles\""));
        body(call("DELETE", CONFIG + "/keys/global/GlugService.maxLoggingFiles", null), 204);
        // Once the global override is deleted, the read gives "10" again, the value the key has
        // without the override.
        assertEquals("10", JsonObject.parseString(body(call("GET", key, null), 200), false).getString("GlugService.maxLoggingFiles"));
    }

    @Test
    void namespacesAreAddedChangedTestedAndDeleted() throws Exception {
        String local = "{\"id\":\"Local\",\"name\":\"Local\",\"class\":\"LDAP\",\"connection\":\"localhost:10389\","
                + "\"bindCredentials\":{\"username\":\"" + ADMIN_DN + "\",\"password\":\"%s\"}}";
        // The providers go as a JSON array; String.format puts "secret" into the %s of the
        // password field. 201 means the namespace was created.
        body(call("POST", CONFIG + "/namespaces/authProviders", "[" + String.format(local, "secret") + "]"), 201);
        // the stored namespace is tried by the sign-in (its credentials are kept encrypted)
        JsonObject result = results(call("GET", CONFIG + "/namespaces/test?nsid=Local", null)).getObject(0);
        // Passing the whole result as the message shows status and message together if the test
        // fails.
        assertEquals("success", result.getString("status"), result.toString());
        // NorbeviaEx is not added here, so it already exists in the configuration before this test
        // runs.
        assertEquals("success", results(call("GET", CONFIG + "/namespaces/test?nsid=NorbeviaEx", null)).getObject(0).getString("status"));
        // POST tests definitions that are not stored: Local with the wrong password, and an OIDC
        // entry with only an id and class. The results come back in the order of the entries.
        JsonArray tried = results(call("POST", CONFIG + "/namespaces/test",
                "[" + String.format(local, "wrong") + ",{\"id\":\"Other\",\"class\":\"OIDC\"}]"));
        assertEquals("failed", tried.getObject(0).getString("status"));
        // The failed bind's message carries the LDAP error name INVALID_CREDENTIALS.
        assertTrue(tried.getObject(0).getString("message").contains("INVALID_CREDENTIALS"));
        assertEquals("failed", tried.getObject(1).getString("status"));
        // An unknown id answers 404 instead of a "failed" result.
        assertEquals(404, call("GET", CONFIG + "/namespaces/test?nsid=Nope", null).statusCode());

        // The PUT body holds only the connection field; the next test's message names the new host
        // and port, which shows the stored definition was changed.
        body(call("PUT", CONFIG + "/namespaces/authProviders?nsid=Local", "{\"connection\":\"localhost:10999\"}"), 200);
        result = results(call("GET", CONFIG + "/namespaces/test?nsid=Local", null)).getObject(0);
        assertTrue(result.getString("message").contains("localhost:10999"), result.toString());
        // DELETE answers 204 with no body, and the read after it answers 404.
        body(call("DELETE", CONFIG + "/namespaces/authProviders?nsid=Local", null), 204);
        assertEquals(404, call("GET", CONFIG + "/namespaces/authProviders?nsid=Local", null).statusCode());

        // the configuration tool tests the namespaces of the install's startup settings
        assertTrue(body(call("POST", CONFIG + "/namespaces/testcnfg", "{\"namespaceID\":\"NorbeviaEx\"}"), 200).contains("NorbeviaEx,success,"));
        // testcnfg answers 200 with text holding "id,status," for each namespace; an unknown id is
        // reported as failed, not as an HTTP error.
        assertTrue(body(call("POST", CONFIG + "/namespaces/testcnfg", "{\"namespaceID\":\"Nope\"}"), 200).contains("Nope,failed,"));
    }

    @Test
    void authenticationSettingsAreChanged() throws Exception {
        // The value is sent as a JSON string, and the read gives the same string back.
        body(call("PUT", CONFIG + "/namespaces/authentication", "{\"inactivityTimeout\":\"1800\"}"), 200);
        assertEquals("1800", JsonObject.parseString(body(call("GET", CONFIG + "/namespaces/authentication", null), 200), false)
                .getString("inactivityTimeout"));
    }

    @Test
    void tenantSettingsAreKeptInBothForms() throws Exception {
        // The settings are written once in the path form (/tenants/{id}/{subject}) and once in the
        // query form (tenantID and subject). Each is then read in the other form, which shows both
        // forms reach the same store.
        body(call("PUT", CONFIG + "/tenants/t1/notification", "{\"mail.from\":\"a@b.c\"}"), 200);
        body(call("PUT", CONFIG + "/tenants?tenantID=t2&subject=notification", "{\"mail.from\":\"x@y.z\"}"), 200);
        assertEquals("a@b.c", JsonObject.parseString(body(call("GET", CONFIG + "/tenants?tenantID=t1&subject=notification", null), 200), false)
                .getString("mail.from"));
        assertEquals("x@y.z", JsonObject.parseString(body(call("GET", CONFIG + "/tenants/t2/notification", null), 200), false)
                .getString("mail.from"));
        // Deletes in the path form for t1 and the query form for t2.
        body(call("DELETE", CONFIG + "/tenants/t1", null), 204);
        body(call("DELETE", CONFIG + "/tenants?tenantID=t2", null), 204);
        // A deleted tenant's subject reads as an empty object with 200, not 404.
        assertEquals("{}", body(call("GET", CONFIG + "/tenants/t1/notification", null), 200));
    }

    @Test
    void configUtilSignsInAndPullsTheSettings() throws Exception {
        File tool = new File(RUN, "tool");
        // The install lies two folders up from the module's working directory. copy replaces
        // existing files, so a rerun refreshes the tool's files.
        copy(new File("../../install").toPath(), tool.toPath());
        // The tool's logs folder is made before the first run.
        new File(tool, "logs").mkdirs();
        String url = RunningProgram.BASE;
        // ConfigUtil exits 0 when the sign-in works and 1 when the password is wrong.
        assertEquals(0, configUtil("-testLogin", tool.getPath(), url, "admin", "admin", "BI").status);
        assertEquals(1, configUtil("-testLogin", tool.getPath(), url, "admin", "wrong", "BI").status);
        // the six-argument form is that of a standby content manager: it pulls the content managers, CM and AAA of the
        // program's install over those of the install it works on
        File file = new File(tool, "configuration/cogstartup.xml");
        // Replaces the element text localhost:9088 with dbhost:9088 in cogstartup.xml, so the pull
        // below can be seen writing the program's value back.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace(">localhost:9088<", ">dbhost:9088<").getBytes(StandardCharsets.UTF_8));
        // Six arguments: option, tool folder (also the working directory), server URL, user,
        // password and namespace.
        Answer pulled = configUtil("-getConfigREST", tool.getPath(), url, "admin", "admin", "BI");
        // The tool's output is the message if the exit code is not 0.
        assertEquals(0, pulled.status, pulled.out);
        String cogstartup = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The text is back to localhost:9088, so the pull rewrote the file in place.
        assertTrue(cogstartup.contains(">localhost:9088<"), cogstartup);
    }

    /** The exit code and output of a process. */
    private static final class Answer {
        /**
         * Exit code of the child process.
         */
        final int status;
        /**
         * Standard output and standard error merged, decoded as UTF-8.
         */
        final String out;

        Answer(int status, String out) {
            this.status = status;
            this.out = out;
        }
    }

    /**
     * Runs the ConfigUtil class in a new JVM from this JVM's java.home, with the same class path,
     * followed by the given arguments. args[1] is used as the working directory, so every call
     * needs at least two arguments, with the tool folder second.
     */
    private static Answer configUtil(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "ConfigUtil"));
        command.addAll(Arrays.asList(args));
        return run(new File(args[1]), command.toArray(new String[0]));
    }

    private static Answer run(File dir, String... command) throws Exception {
        // Merging stderr into stdout leaves one stream to read, so the child cannot stall on an
        // unread error pipe.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Reads until the child closes its output; waitFor comes after this read, so output goes
        // to the pipe buffer only briefly.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails if the child has not exited within 120 s of its output closing; exitValue below
        // needs the process to have ended.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return new Answer(p.exitValue(), out);
    }

    /**
     * Mirrors a folder tree: Files.walk visits each folder before its entries, so the target
     * folders exist before any file is copied into them.
     */
    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> files = Files.walk(source)) {
            // The cast of the method reference to Iterable lets the stream be walked with
            // for-each, and try-with-resources closes the folder handles of the walk.
            for (Path p : (Iterable<Path>) files::iterator) {
                // Going through toString lets source and target be on different file systems. The
                // root itself maps to the target folder, since its relative path is empty.
                Path to = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    // Replaces existing files; NOFOLLOW_LINKS copies a symbolic link as a link
                    // rather than the file it points to.
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
                }
            }
        }
    }
}
