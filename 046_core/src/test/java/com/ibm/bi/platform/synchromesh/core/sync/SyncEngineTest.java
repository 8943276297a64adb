/*
 * Runs the sync engine against an in-process HttpServer whose address is set as the bi.endpoint
 * system property, so requests on the program's own address reach it. The handler records each
 * request as one line in received and answers from a per-path queue filled by answer. The
 * BeforeEach hook empties both, so each test starts with no answers and no record. Tests cover the
 * default sequence run by SyncManager on an executor, an empty batch, retry with a response
 * chained into the next request, a failing request, and the ancestor filter.
 */
package com.ibm.bi.platform.synchromesh.core.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.platform.synchromesh.common.exception.GenericException;
import com.ibm.bi.platform.synchromesh.core.api.json.sync.SyncRequest;
import com.ibm.bi.platform.synchromesh.core.api.json.sync.SyncResponse;
import com.ibm.bi.platform.synchromesh.core.request.RequestEnvironment;
import com.ibm.bi.platform.synchromesh.core.sync.config.SyncEngineConfig;
import com.ibm.bi.platform.synchromesh.core.sync.handler.BatchHandler;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sync engine running its sequences against a local HTTP server standing for the program's
 * address (bi.endpoint): the default sequence run by SyncManager on the executor, retries, the
 * chaining of responses, and a failure.
 */
class SyncEngineTest {

    /**
     * Shared by all tests; created once in startServer and stopped in stopServer.
     */
    static HttpServer server;
    /** "METHOD path?query body" of each request the server got */
    static final List<String> received = new ArrayList<>();
    /** answers (status, body) per path, in order; an unlisted path answers 404 */
    static final Map<String, Deque<Object[]>> answers = new HashMap<>();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for bi.endpoint.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            // The handler runs on the server's thread while the test thread reads the list, hence
            // the lock.
            synchronized (received) {
                received.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
            }
            Deque<Object[]> queue = answers.get(path);
            // An unlisted path, or one whose queue is used up, gets 404 with an empty body.
            Object[] answer = queue == null || queue.isEmpty() ? new Object[] { 404, "" } : queue.poll();
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Set after start so the URL carries the port the server actually bound.
        System.setProperty("bi.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        System.clearProperty("bi.endpoint");
        // Shuts down the shared client factory once the last test has run.
        RESTClientFactory.getInstance().shutdown();
    }

    @BeforeEach
    void clear() {
        received.clear();
        answers.clear();
    }

    static void answer(String path, int status, String body) {
        answers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Object[] { status, body });
    }

    /** A caller's request without cookies or headers. */
    static HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(SyncEngineTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getServerName".equals(method.getName()) ? "127.0.0.1"
                        : method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? 0 : null);
    }

    static RequestEnvironment environment(ExecutorService executor) {
        return new RequestEnvironment(request(), executor, new UserPreferences(), "/sync/v1");
    }

    @Test
    void batchIsPostedAsynchronouslyThroughTheDefaultSequence() throws Exception {
        // The default sequence posts to this path, and 204 with no body completes it.
        answer("/bi/v1/sync/modules/update", 204, "");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        JSONObject batch = JSONObject.parse("{\"batch\":[{\"add\":[{\"id\":\"m1\"}],\"delete\":[\"s2\"]},{\"update\":[{\"id\":\"m3\"}]}]}");

        // handleBatch hands the work to the executor, so shutdown and awaitTermination wait for
        // that task before the record is read.
        environment(executor).getSyncManager().handleBatch(batch);
        executor.shutdown();
        assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));

        // Both batch entries together make three notifications, sent in a single POST.
        assertEquals(1, received.size());
        String prefix = "POST /bi/v1/sync/modules/update ";
        assertTrue(received.get(0).startsWith(prefix), received.get(0));
        JSONArray data = (JSONArray) JSONObject.parse(received.get(0).substring(prefix.length())).get("data");
        assertEquals(3, data.size());
    }

    @Test
    void batchWithoutNotificationsSendsNothing() throws Exception {
        // A null executor is enough here because BatchHandler.run is called directly on the test
        // thread.
        RequestEnvironment env = environment(null);
        SyncEngine engine = env.createSyncEngine(new SyncEngineConfig(SyncEngineConfig.DEFAULT));

        new BatchHandler(env, engine, JSONObject.parse("{\"batch\":[{}]}")).run();

        // An entry with no actions gives no data, so the sequence sends nothing.
        assertEquals(0, received.size());
    }

    @Test
    void retriedRequestsResponseIsSentToTheNextRequestWithItsWarnings() throws Exception {
        String first = "{\"data\":[{\"id\":\"x\"}],\"meta\":{\"errors\":[{\"code\":\"W1\"}]}}";
        // /first answers 503, then 200, so the RETRY onError action makes exactly one retry.
        answer("/first", 503, "");
        answer("/first", 200, first);
        answer("/second/m1", 201, "{\"data\":[]}");
        // Step two is a PUT whose {id} is replaced by the environment parameter module, set to m1
        // below; it counts as success only on 201.
        SyncEngineConfig config = new SyncEngineConfig("{\"batch\":["
                + "{\"url\":{\"path\":\"/first\",\"params\":[{\"key\":\"q\",\"value\":\"x\"}]},\"onError\":[\"RETRY\"]},"
                + "{\"method\":\"put\",\"url\":{\"path\":\"/second/{id}\",\"params\":[{\"pattern\":\"{id}\",\"variable\":\"module\"}]},"
                + "\"onSuccess\":[201]}]}");
        RequestEnvironment env = environment(null);
        env.setParam("module", "m1");

        SyncResponse response = env.createSyncEngine(config).batch(request("m1"));

        assertEquals(3, received.size());
        assertTrue(received.get(0).startsWith("GET /first?q=x "), received.get(0));
        assertTrue(received.get(1).startsWith("GET /first?q=x "), received.get(1));
        String put = "PUT /second/m1 ";
        assertTrue(received.get(2).startsWith(put), received.get(2));
        // The PUT's body is the whole response of the retried GET.
        assertEquals(JSONObject.parse(first), JSONObject.parse(received.get(2).substring(put.length())));
        assertEquals(201, response.getResponse().getResponseCode());
        // The meta errors of the earlier response come back as warnings of the sequence.
        assertEquals("W1", ((JSONObject) response.getWarnings().get(0)).get("code"));
    }

    @Test
    void failedRequestStopsTheSequenceWithItsStatusAndFirstError() throws Exception {
        // The body lists two errors, and only the first becomes the exception's entity.
        answer("/fail", 409, "{\"errors\":[{\"status\":\"409\",\"title\":\"conflict\"},{\"title\":\"second\"}]}");
        SyncEngineConfig config = new SyncEngineConfig("{\"batch\":["
                + "{\"method\":\"POST\",\"url\":{\"path\":\"/fail\"}},{\"url\":{\"path\":\"/never\"}}]}");

        GenericException e = assertThrows(GenericException.class, () -> environment(null).createSyncEngine(config).batch(request("m1")));

        assertEquals(409, e.getHTTPStatusCode());
        assertEquals("conflict", ((JSONObject) e.getRESTResponseEntity(null)).get("title"));
        // Only one request was made, so /never is not reached after the failure.
        assertEquals(1, received.size());
    }

    @Test
    void filterKeepsOnlyNotificationsUnderAMonitoredAncestor() throws Exception {
        // n1 has B among its ancestors, n2 has no ancestors, and n3 has only X.
        SyncRequest request = new SyncRequest("{\"data\":[{\"id\":\"n1\",\"attributes\":{\"contentAttributes\":{\"ancestors\":[\"X\",\"B\"]}}},"
                + "{\"id\":\"n2\",\"attributes\":{\"contentAttributes\":{}}},{\"id\":\"n3\",\"attributes\":{\"contentAttributes\":{\"ancestors\":[\"X\"]}}}]}");

        environment(null).createSyncEngine(new SyncEngineConfig("{\"ancestors\":[\"A\",\"B\"]}")).filter(request);

        // Only a notification with an ancestor from the configured A or B is kept; one without
        // ancestors is dropped too.
        assertEquals(1, request.getData().size());
        assertEquals("n1", ((JSONObject) request.getData().get(0)).get("id"));
    }

    /**
     * A one-entry batch that adds the module with the given id.
     */
    static SyncRequest request(String id) throws Exception {
        return SyncRequest.fromNotification(JSONObject.parse("{\"batch\":[{\"add\":[{\"id\":\"" + id + "\"}]}]}"));
    }
}
