/*
 * Integration tests that start one multi-service program for the whole class and call the search
 * service's REST API through it. Trusted calls go straight to the service through RESTClient via
 * trusted(), post, put and deleteWithBody; user calls go through the gateway via signIn, send and
 * user, carrying the sign-in cookies. start() must finish before any test, because it clears
 * earlier data, starts the program and waits for the content index "cm" to appear. Every test
 * shares that one program. The tests that fill "cm" delete it at their end, and ids and sortedIds
 * turn each search answer into a list of result ids.
 */
package com.ibm.bi.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import biservices.host.RunningProgram;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The search service on its embedded Solr, started with the program's start command and called the way trusted
 * services call it (X-CA-Authorization), and the way users call it through the gateway (/bi/v1/search, /bi/v1/suggest):
 * signed in through the dispatcher stand-in (a system administrator), or without a passport as its anonymous user,
 * each with the identity the user-profile service gives. Outputs are saved in the Content Manager through the
 * ExpressBus service; the background extraction runs every 2 seconds (BI_JAVA_OPTS in the pom). Settings are changed
 * through the configuration service.
 */
class SearchServiceIT {

    /**
     * Base URL of every trusted call; gateway calls build their own URL from RunningProgram.BASE
     * plus "/bi/v1".
     */
    private static final String SEARCH = RunningProgram.BASE + "/search/v1";
    /**
     * Set once in start() and shared by every test; stop() closes it.
     */
    private static RunningProgram program;

    /**
     * Runs once before any test; the deletions must come before the program starts so the services
     * do not open old data.
     */
    @BeforeAll
    static void start() throws Exception {
        // the indexes and the Content Manager store of an earlier run go: each run starts from the install's (empty) indexes
        FileUtils.deleteDirectory(new File("target/run/install/data/search"));
        // Removing this directory drops the Content Manager store, so objects saved by an earlier
        // run cannot show up in this run's results.
        FileUtils.deleteDirectory(new File("target/run/data"));
        // requests without a passport run as the anonymous user, who is not an administrator
        File settings = new File("target/run/install/configuration/dispatcher-standin.properties");
        // Copying over the file each run resets it, so appending below adds exactly one
        // "anonymous=true" line instead of one more per run.
        FileUtils.copyFile(new File("../../install/configuration/dispatcher-standin.properties"), settings);
        // The last argument true appends to the freshly copied file rather than replacing it.
        FileUtils.writeStringToFile(settings, "anonymous=true\n", StandardCharsets.UTF_8, true);
        // The first argument lists the services to run; the second is the search service's
        // readiness probe path.
        program = RunningProgram.start("flipper configuration dispatcher userprofile expressbus search gateway", "/search/v1/health/readiness");
        // Points this test JVM at the same install directory the program was started from.
        System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
        // the store's indexer creates the index of the store once the search service is ready (the tests then add to it)
        try (RESTClient client = trusted()) {
            // Null means no answer has been read yet; the loop keeps polling until the answer is a
            // non-empty JSON object.
            JsonObject cm = null;
            // At most 120 tries with 500 ms sleeps, about 60 seconds; start() then returns whether
            // or not the index appeared.
            for (int i = 0; i < 120 && (cm == null || cm.isEmpty()); i++) {
                // The sleep comes before the first request, so the indexer gets half a second
                // before the first check.
                Thread.sleep(500);
                cm = client.getResourceAsJson(SEARCH + "/indices/cm", "application/json");
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down every service started by start().
        program.close();
    }

    /**
     * Each call builds a new client and marks it trusted under the name "search-it"; the assert
     * fails the calling test if that is refused, and callers close the client with
     * try-with-resources.
     */
    private static RESTClient trusted() {
        RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig());
        assertTrue(client.makeTrusted("search-it"));
        return client;
    }

    /**
     * Sends the JSON as a POST under SEARCH and returns only the HTTP status code; the byte
     * length, not the character count, is passed as the content length.
     */
    private static int post(RESTClient client, String path, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return client.createResource(SEARCH + path, "application/json", body.length, new ByteArrayInputStream(body));
    }

    /**
     * Same as post but with PUT, again returning only the status code.
     */
    private static int put(RESTClient client, String path, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return client.updateResource(SEARCH + path, "application/json", body.length, new ByteArrayInputStream(body));
    }

    /** DELETE with a JSON body (which RESTClient does not send), as a trusted caller. */
    private static int deleteWithBody(String path, String json) throws Exception {
        // Uses HttpURLConnection directly, so the trust header below must be set by hand with a
        // token for the same "search-it" name trusted() uses.
        HttpURLConnection c = (HttpURLConnection) new URL(SEARCH + path).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty(RESTClient.TRUST_HEADER, JCAMCrypto.createTrustedRequestSession().generateToken("search-it"));
        c.setRequestProperty("Content-Type", "application/json");
        // Without setDoOutput the connection would not allow the body to be written.
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and returns its status.
        return c.getResponseCode();
    }

    /** Signs in, as the administrator or else without credentials as the anonymous user; answers the cookies to send. */
    private static String signIn(boolean admin) throws Exception {
        // The anonymous path is a plain GET of /login with no cookies; the administrator path
        // POSTs namespace, user name and password, and both must answer 200.
        HttpResponse<String> login = !admin ? user(null, "/login") : send(null, "POST", "/login", "{\"parameters\":["
                + "{\"name\":\"CAMNamespace\",\"value\":\"BI\"},{\"name\":\"CAMUsername\",\"value\":\"admin\"},"
                + "{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}");
        assertEquals(200, login.statusCode(), login::body);
        StringBuilder cookies = new StringBuilder();
        // Each Set-Cookie value is cut at its first ';' to drop attributes, and pairs are joined
        // with "; ", leaving a trailing "; ". Example: "XSRF-TOKEN=t9; Path=/" becomes
        // "XSRF-TOKEN=t9; ".
        login.headers().allValues("Set-Cookie").forEach(c -> cookies.append(c.split(";", 2)[0]).append("; "));
        return cookies.toString();
    }

    /** A request with a JSON body through the gateway, with the cookies of a sign-in and their XSRF token. */
    private static HttpResponse<String> send(String cookies, String method, String path, String json) throws Exception {
        // The path is relative to the gateway's /bi/v1, and the body is always sent as JSON with
        // the given method.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(RunningProgram.BASE + "/bi/v1" + path)).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json));
        if (cookies != null) {
            // The regex keeps the value between "XSRF-TOKEN=" and the next ';', which signIn's
            // trailing "; " always provides. Example: "cam_passport=p1; XSRF-TOKEN=t9; " gives
            // "t9". If no XSRF-TOKEN cookie is present, nothing matches and the whole cookie line
            // is sent.
            b.header("Cookie", cookies).header("X-XSRF-Token", cookies.replaceAll(".*XSRF-TOKEN=([^;]*);.*", "$1"));
        }
        // A new HttpClient without a cookie handler, so only the Cookie header set above carries
        // the session.
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET through the gateway as a browser does: with the cookies of a sign-in (cam_passport), or none. */
    private static HttpResponse<String> user(String cookies, String path) throws Exception {
        // With null cookies the request reaches the gateway with no passport, as the anonymous
        // user.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(RunningProgram.BASE + "/bi/v1" + path));
        if (cookies != null) {
            b.header("Cookie", cookies);
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts 200, with the body as the failure message, before parsing; sorting by natural order
     * (null comparator) makes comparisons independent of ranking.
     */
    private static List<String> sortedIds(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response::body);
        List<String> ids = ids((JsonObject) new JsonParser().parse(new StringReader(response.body())));
        ids.sort(null);
        return ids;
    }

    /**
     * Keeps the order the service returned, so callers that compare with a fixed list also test
     * the ranking.
     */
    private static List<String> ids(JsonObject results) {
        List<String> ids = new ArrayList<>();
        for (Object o : results.getArray("results")) {
            ids.add(((JsonObject) o).getString("id"));
        }
        return ids;
    }

    /**
     * Uses a plain client with no trust header, so the probes must answer without credentials.
     */
    @Test
    void probesAnswer200OnceInitialized() throws Exception {
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            assertEquals(200, client.getResource(SEARCH + "/health/readiness"));
            assertEquals(200, client.getResource(SEARCH + "/health/liveness"));
        }
    }

    @Test
    void collectionsAreCreatedFilledSelectedAndDeleted() throws Exception {
        try (RESTClient client = trusted()) {
            // Creates "books" with a text title and an integer year; posting the same id again
            // must give 409.
            assertEquals(201, post(client, "/collections", "{\"id\":\"books\",\"fields\":[{\"name\":\"title\",\"type\":\"text_general\",\"stored\":true},"
                    + "{\"name\":\"year\",\"type\":\"pint\",\"stored\":true}]}"));
            assertEquals(409, post(client, "/collections", "{\"id\":\"books\"}"));
            // The collection listing is a JSON object keyed by collection id.
            assertTrue(client.getResource(SEARCH + "/collections", "application/json").containsKey("books"));

            // A single document POST answers 201, while the PUT of a "documents" array answers
            // 200.
            assertEquals(201, post(client, "/collections/books/documents", "{\"id\":\"b1\",\"title\":\"Solr in action\",\"year\":2014}"));
            assertEquals(200, put(client, "/collections/books/documents", "{\"documents\":[{\"id\":\"b2\",\"title\":\"Lucene in action\",\"year\":2010},"
                    + "{\"id\":\"b3\",\"title\":\"Search patterns\",\"year\":2016}]}"));
            // Adding to an unknown collection gives 404 rather than creating it.
            assertEquals(404, post(client, "/collections/nobooks/documents", "{\"id\":\"b4\"}"));

            // "title:action" matches "Solr in action" (b1) and "Lucene in action" (b2) but not b3;
            // sort=id asc fixes the order.
            assertEquals(List.of("b1", "b2"), ids(client.getResource(SEARCH + "/collections/books/select?q=title:action&fl=id&sort=id%20asc", "application/json")));
            // With two q parameters, the answer is an object keyed by each query string, each
            // holding its own results and totalResults.
            JsonObject batch = client.getResource(SEARCH + "/collections/books/select?q=title:action&q=title:patterns&fl=id", "application/json");
            assertEquals(List.of("b3"), ids(batch.getObject("title:patterns")));
            assertEquals(2L, batch.getObject("title:action").getLong("totalResults"));
            // the static smarts cores (empty) with their locale core, cacheable for a day
            assertEquals(200, client.getResource(SEARCH + "/collections/smarts_clue/select?q=*:*&locale=es"));
            assertTrue(client.getResponseHeader("Cache-Control").contains("max-age=86400"));
            // Selecting from an unknown collection gives 404.
            assertEquals(404, client.getResource(SEARCH + "/collections/nobooks/select?q=*:*"));

            // The decoded query is year:[2015 TO *], which removes b3 (2016) but keeps b1 (2014);
            // b1 is then removed by id, leaving b2.
            assertEquals(200, client.deleteResource(SEARCH + "/collections/books/documents?query=year:%5B2015%20TO%20*%5D", "application/json"));
            assertEquals(200, client.deleteResource(SEARCH + "/collections/books/documents/b1", "application/json"));
            assertEquals(List.of("b2"), ids(client.getResource(SEARCH + "/collections/books/select?q=*:*&fl=id", "application/json")));

            // After the collection is deleted, a GET of it must give 404.
            assertEquals(200, client.deleteResource(SEARCH + "/collections/books", "application/json"));
            assertEquals(404, client.getResource(SEARCH + "/collections/books"));
        }
    }

    @Test
    void cmIndexIsFilledSearchedAndSuggestedFrom() throws Exception {
        try (RESTClient client = trusted()) {
            // Asks the service to create the cm index with instance "it" and version "1"; this
            // answers 200 even though start() waited for cm to exist.
            assertEquals(200, post(client, "/indices", "{\"instance\":\"it\",\"version\":\"1\"}"));
            // Four objects in one "objects" array: root, folder f1 with English and French names,
            // report r1 under f1, and dashboard d1 under root.
            assertEquals(200, post(client, "/indices/cm/objects", "{\"objects\":["
                    + "{\"id\":\"root\",\"type\":\"content\",\"defaultName\":\"Team content\",\"ancestors\":\"/\",\"owner\":\"admin\"},"
                    + "{\"id\":\"f1\",\"type\":\"folder\",\"name\":{\"en\":\"Sales reports\",\"fr\":\"Rapports de ventes\",\"defaultLocale\":\"en\"},"
                    + " \"defaultName\":\"Sales reports\",\"ancestors\":\"/root\",\"owner\":\"admin\"},"
                    + "{\"id\":\"r1\",\"type\":\"report\",\"name\":{\"en\":\"Quarterly revenue\",\"defaultLocale\":\"en\"},\"defaultName\":\"Quarterly revenue\","
                    + " \"ancestors\":\"/root/f1\",\"owner\":\"admin\"},"
                    + "{\"id\":\"d1\",\"type\":\"dashboard\",\"name\":{\"en\":\"Revenue dashboard\",\"defaultLocale\":\"en\"},\"defaultName\":\"Revenue dashboard\","
                    + " \"ancestors\":\"/root\",\"owner\":\"admin\"}]}"));
            // An "objects" value that is a string and not an array is refused with 400.
            assertEquals(400, post(client, "/indices/cm/objects", "{\"objects\":\"r2\"}"));

            // "revenue" matches r1 ("Quarterly revenue") and d1 ("Revenue dashboard"); the list is
            // unsorted, so r1 must rank first.
            assertEquals(List.of("r1", "d1"), ids(client.getResource(SEARCH + "/search/cm?query=revenue&fields=id", "application/json")));
            // %7C is '|', giving filter=type|report, which keeps only the report.
            assertEquals(List.of("r1"), ids(client.getResource(SEARCH + "/search/cm?query=revenue&fields=id&filter=type%7Creport", "application/json")));
            // ancestors=f1 keeps only objects whose ancestor path holds f1, so r1 ("/root/f1")
            // stays and d1 ("/root") goes.
            assertEquals(List.of("r1"), ids(client.getResource(SEARCH + "/search/cm?query=revenue&fields=id&ancestors=f1", "application/json")));
            // lang=fr searches the French names, so "rapports" finds folder f1.
            assertEquals(List.of("f1"), ids(client.getResource(SEARCH + "/search/cm?query=rapports&lang=fr&fields=id", "application/json")));
            // Suggestions complete the prefix "quar" to the full name.
            JsonArray suggestions = client.getResource(SEARCH + "/suggest/cm?term=quar", "application/json").getArray("results");
            assertEquals(List.of("Quarterly revenue"), suggestions);

            // upsert replaces, add keeps the indexed one, a batch adds and deletes
            assertEquals(200, put(client, "/indices/cm/objects", "{\"id\":\"r1\",\"type\":\"report\",\"name\":{\"en\":\"Annual revenue\",\"defaultLocale\":\"en\"},"
                    + "\"defaultName\":\"Annual revenue\",\"ancestors\":\"/root/f1\",\"owner\":\"admin\"}"));
            // POSTing an id that is already indexed answers 200 but leaves the PUT version in
            // place, so the search below finds r1 only by "annual revenue".
            assertEquals(200, post(client, "/indices/cm/objects", "{\"id\":\"r1\",\"type\":\"report\",\"defaultName\":\"Ignored\",\"ancestors\":\"/root/f1\"}"));
            // Each batch entry holds an "add" list and a "delete" list of ids; this one adds m1
            // and removes d1.
            assertEquals(200, post(client, "/indices/cm/objects/batch", "{\"batch\":[{\"add\":[{\"id\":\"m1\",\"type\":\"dashboard\","
                    + "\"name\":{\"en\":\"Margin dashboard\",\"defaultLocale\":\"en\"},\"ancestors\":\"/root\",\"owner\":\"admin\"}],\"delete\":[\"d1\"]}]}"));
            assertEquals(List.of("r1"), ids(client.getResource(SEARCH + "/search/cm?query=annual%20revenue%20ignored&fields=id", "application/json")));
            assertEquals(List.of("m1"), ids(client.getResource(SEARCH + "/search/cm?query=margin&fields=id", "application/json")));

            // Grants read and traverse on f1, passing r1 as its descendant in the same call.
            assertEquals(200, put(client, "/indices/cm/permissions", "{\"objects\":[{\"id\":\"f1\",\"descendants\":[\"r1\"],"
                    + "\"permissions\":{\"grant\":{\"read\":[\"Authors\"],\"traverse\":[\"Authors\"]}}}]}"));
            // m1 is removed by path, r1 by a DELETE body, and d1 went in the batch, so the search
            // for "margin revenue" returns none.
            assertEquals(200, client.deleteResource(SEARCH + "/indices/cm/objects/m1", "application/json"));
            assertEquals(200, deleteWithBody("/indices/cm/objects", "{\"objectIds\":[\"r1\"]}"));
            assertEquals(List.of(), ids(client.getResource(SEARCH + "/search/cm?query=margin%20revenue&fields=id", "application/json")));

            // An unknown index answers 404, but after cm is deleted its GET answers an empty
            // object, the state start() waits to leave.
            assertEquals(404, client.getResource(SEARCH + "/indices/nothere"));
            assertEquals(200, client.deleteResource(SEARCH + "/indices/cm", "application/json"));
            assertEquals(new JsonObject(), client.getResource(SEARCH + "/indices/cm", "application/json"));
        }
    }

    @Test
    void usersFindWhatTheirPermissionsLetThemSee() throws Exception {
        String admin = signIn(true);
        // /users/~ returns the signed-in user's account; its id becomes an object and the ancestor
        // of "mine", so "mine" lies in the administrator's own folder.
        String account = ((JsonObject) new JsonParser().parse(new StringReader(user(admin, "/users/~").body()))).getString("id");
        // After JSON parsing each array holds one string, CAMID("::Everyone") or CAMID("::System
        // Administrators").
        String everyone = "[\"CAMID(\\\"::Everyone\\\")\"]";
        String admins = "[\"CAMID(\\\"::System Administrators\\\")\"]";
        try (RESTClient client = trusted()) {
            assertEquals(200, post(client, "/indices", "{\"instance\":\"it\",\"version\":\"1\"}"));
            // top grants read and traverse to everyone; board only to administrators; sales and
            // margin are readable by everyone but margin sits under board; costs only by
            // administrators; secret is hidden; mine sits under the account.
            assertEquals(200, post(client, "/indices/cm/objects", "{\"objects\":["
                    + "{\"id\":\"top\",\"type\":\"content\",\"defaultName\":\"Team content\",\"ancestors\":\"/\",\"tenantID\":\"\","
                    + " \"permissions\":{\"grant\":{\"read\":" + everyone + ",\"traverse\":" + everyone + "}}},"
                    + "{\"id\":\"board\",\"type\":\"folder\",\"defaultName\":\"Board\",\"ancestors\":\"/top\",\"tenantID\":\"\","
                    + " \"permissions\":{\"grant\":{\"read\":" + admins + ",\"traverse\":" + admins + "}}},"
                    + "{\"id\":\"sales\",\"type\":\"report\",\"name\":{\"en\":\"Forecast sales\",\"defaultLocale\":\"en\"},\"defaultName\":\"Forecast sales\","
                    + " \"ancestors\":\"/top\",\"tenantID\":\"\",\"permissions\":{\"grant\":{\"read\":" + everyone + "}}},"
                    + "{\"id\":\"costs\",\"type\":\"report\",\"name\":{\"en\":\"Forecast costs\",\"defaultLocale\":\"en\"},\"defaultName\":\"Forecast costs\","
                    + " \"ancestors\":\"/top\",\"tenantID\":\"\",\"permissions\":{\"grant\":{\"read\":" + admins + "}}},"
                    + "{\"id\":\"margin\",\"type\":\"report\",\"name\":{\"en\":\"Forecast margin\",\"defaultLocale\":\"en\"},\"defaultName\":\"Forecast margin\","
                    + " \"ancestors\":\"/top/board\",\"tenantID\":\"\",\"permissions\":{\"grant\":{\"read\":" + everyone + "}}},"
                    + "{\"id\":\"secret\",\"type\":\"report\",\"defaultName\":\"Forecast secret\",\"hidden\":\"true\",\"ancestors\":\"/top\",\"tenantID\":\"\","
                    + " \"permissions\":{\"grant\":{\"read\":" + everyone + "}}},"
                    + "{\"id\":\"" + account + "\",\"type\":\"account\",\"defaultName\":\"admin\",\"ancestors\":\"/\"},"
                    + "{\"id\":\"mine\",\"type\":\"report\",\"name\":{\"en\":\"Forecast draft\",\"defaultLocale\":\"en\"},\"defaultName\":\"Forecast draft\","
                    + " \"ancestors\":\"/" + account + "\",\"tenantID\":\"\",\"permissions\":{\"grant\":{\"read\":" + everyone + "}}}]}"));
            // a trusted search lists the hidden report; the administrator's searches after it (on the same pool) do not
            assertTrue(ids(client.getResource(SEARCH + "/search/cm?query=forecast&fields=id", "application/json")).contains("secret"));
        }

        // the administrator sees everything; the anonymous user what is granted to everyone, below folders it may traverse,
        // and not what is in another user's folders
        assertEquals(List.of("costs", "margin", "mine", "sales"), sortedIds(user(admin, "/search/cm?query=forecast&fields=id")));
        // scope=mycontent keeps only objects under the caller's own account, which is just "mine".
        assertEquals(List.of("mine"), sortedIds(user(admin, "/search/cm?query=forecast&fields=id&scope=mycontent")));
        // scope=teamcontent keeps objects under team content, so "mine" under the account drops
        // out.
        assertEquals(List.of("costs", "margin", "sales"), sortedIds(user(admin, "/search/cm?query=forecast&fields=id&scope=teamcontent")));
        // Without cookies, costs (administrators only), margin (board not traversable), mine
        // (another user's folder) and secret (hidden) all drop out.
        assertEquals(List.of("sales"), sortedIds(user(null, "/search/cm?query=forecast&fields=id")));
        assertEquals(List.of("Forecast sales"), ((JsonObject) new JsonParser().parse(new StringReader(user(null, "/suggest/cm?term=fore").body())))
                .getArray("results"));
        try (RESTClient client = trusted()) {
            // Granting traverse on board to everyone opens its contents, so margin now appears for
            // the anonymous user.
            assertEquals(200, put(client, "/indices/cm/permissions", "{\"objects\":[{\"id\":\"board\",\"permissions\":{\"grant\":{\"traverse\":" + everyone + "}}}]}"));
            assertEquals(List.of("margin", "sales"), sortedIds(user(null, "/search/cm?query=forecast&fields=id")));
            // Once the index is deleted, gateway search and suggest on cm must give 404.
            assertEquals(200, client.deleteResource(SEARCH + "/indices/cm", "application/json"));
            assertEquals(404, user(admin, "/search/cm?query=forecast").statusCode());
            assertEquals(404, user(admin, "/suggest/cm?term=fore").statusCode());
        }
    }

    @Test
    void theContentManagerChecksPermissionsWhenSoConfigured() throws Exception {
        // Two sign-ins: the anonymous one carries session cookies, unlike the cookie-less calls
        // made with null below.
        String admin = signIn(true);
        String anonymous = signIn(false);
        // one result is an object of the Content Manager (the administrator's account, put in place of the document the
        // store's indexer made of it), the other is not
        String account = ((JsonObject) new JsonParser().parse(new StringReader(user(admin, "/users/~").body()))).getString("id");
        try (RESTClient client = trusted()) {
            assertEquals(200, post(client, "/indices", "{\"instance\":\"it\",\"version\":\"1\"}"));
            // PUT replaces the documents with these ids, so the account's document now reads
            // "Budget plan" under top.
            assertEquals(200, put(client, "/indices/cm/objects", "{\"objects\":[{\"id\":\"top\",\"type\":\"content\",\"defaultName\":\"Team content\",\"ancestors\":\"/\"},"
                    + "{\"id\":\"" + account + "\",\"type\":\"report\",\"defaultName\":\"Budget plan\",\"ancestors\":\"/top\"},"
                    + "{\"id\":\"gone\",\"type\":\"report\",\"defaultName\":\"Budget draft\",\"ancestors\":\"/top\"}]}"));
        }
        // Sorted so it can be compared with sortedIds results.
        List<String> both = new ArrayList<>(List.of(account, "gone"));
        both.sort(null);
        try {
            // Retries the configuration write every 500 ms, up to 120 times, until it answers 200.
            for (int i = 0; i < 120 && send(admin, "PUT", "/configuration/keys/global", "{\"SearchService.enablePostFilterPermissionCheck\":\"true\"}").statusCode() != 200; i++) {
                Thread.sleep(500);
            }
            // Starting from both ids forces at least one search; polling stops once the anonymous
            // session sees only the account, or after about 60 seconds.
            List<String> found = both;
            for (int i = 0; i < 120 && !found.equals(List.of(account)); i++) {
                Thread.sleep(500);
                found = sortedIds(user(anonymous, "/search/cm?query=budget&fields=id"));
            }
            // With the check on, the signed-in anonymous user keeps only the account, the object
            // the Content Manager holds.
            assertEquals(List.of(account), found);
            // Without any sign-in cookies, the same search returns nothing.
            assertEquals(List.of(), sortedIds(user(null, "/search/cm?query=budget&fields=id")));
            // The administrator still sees both results.
            assertEquals(both, sortedIds(user(admin, "/search/cm?query=budget&fields=id")));
        } finally {
            // Turning the check off again in finally keeps later tests on the default filtering
            // even if an assertion above failed.
            assertEquals(200, send(admin, "PUT", "/configuration/keys/global", "{\"SearchService.enablePostFilterPermissionCheck\":\"false\"}").statusCode());
            // back to the visibility filter, by which the anonymous user sees neither (they belong to no tenant)
            for (int i = 0; i < 120 && !sortedIds(user(anonymous, "/search/cm?query=budget&fields=id")).isEmpty(); i++) {
                // Polls up to 120 times, 500 ms apart, until the anonymous session sees no
                // results.
                Thread.sleep(500);
            }
            try (RESTClient client = trusted()) {
                // Deletes cm so later tests start without this test's objects.
                assertEquals(200, client.deleteResource(SEARCH + "/indices/cm", "application/json"));
            }
        }
    }

    @Test
    void savedOutputsGetTheirTextInTheBackground() throws Exception {
        // an HTML output saved in the Content Manager, which the store's indexer puts into the index
        String admin = signIn(true);
        // The output's content is sent as Base64 text in the JSON "data" field.
        String html = Base64.getEncoder().encodeToString("<html><body><p>Widget profits rose</p></body></html>".getBytes(StandardCharsets.UTF_8));
        // Saving through the gateway as the administrator; 201 is required and the body is shown
        // on failure.
        HttpResponse<String> added = send(admin, "POST", "/expressbus/content-manager", "{\"parentPath\":\"/content\",\"objects\":[{\"type\":\"output\","
                + "\"defaultName\":\"q3\",\"dataType\":\"text/html\",\"data\":\"" + html + "\"}]}");
        assertEquals(201, added.statusCode(), added::body);
        // The answer is a JSON array of the created objects; the first one's id is the output.
        String output = ((JsonArray) new JsonParser().parse(new StringReader(added.body()))).getObject(0).getString("id");

        try (RESTClient client = trusted()) {
            List<String> found = List.of();
            // Up to 60 polls of 500 ms, about 30 seconds; a null answer keeps the previous, empty
            // list, so the loop goes on.
            for (int i = 0; i < 60 && found.isEmpty(); i++) {
                Thread.sleep(500);
                JsonObject results = client.getResourceAsJson(SEARCH + "/search/cm?query=profits&fields=id", "application/json");
                found = results == null ? found : ids(results);
            }
            // The failure message lists the ids that were found.
            assertTrue(found.contains(output), found::toString);
            assertEquals(200, client.deleteResource(SEARCH + "/indices/cm", "application/json"));
        }
    }

    @Test
    void aReportIsFoundByTheTextOfEachOfItsOutputs() throws Exception {
        // two text outputs of one report, both made text in the same background run
        String admin = signIn(true);
        // The report must exist before its outputs can be added under it.
        HttpResponse<String> added = send(admin, "POST", "/expressbus/content-manager", "{\"parentPath\":\"/content\",\"objects\":[{\"type\":\"report\",\"defaultName\":\"r2\"}]}");
        assertEquals(201, added.statusCode(), added::body);
        String report = ((JsonArray) new JsonParser().parse(new StringReader(added.body()))).getObject(0).getString("id");
        // Joins two output objects with a comma added only before the second; each output's name
        // equals its plain text.
        String outputs = "";
        for (String text : List.of("alpha widgets", "bravo gadgets")) {
            String data = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
            outputs += (outputs.isEmpty() ? "" : ",") + "{\"type\":\"output\",\"defaultName\":\"" + text + "\",\"dataType\":\"text/plain\",\"data\":\"" + data + "\"}";
        }
        // The escaped quotes give the parent path /content/report[@name="r2"], which places both
        // outputs under the new report.
        added = send(admin, "POST", "/expressbus/content-manager", "{\"parentPath\":\"/content/report[@name=\\\"r2\\\"]\",\"objects\":[" + outputs + "]}");
        assertEquals(201, added.statusCode(), added::body);

        try (RESTClient client = trusted()) {
            // the report is found by the first output's text, and its combined content holds the text of both
            List<Object> combined = List.of();
            // Polls until the report's combinedContent holds at least two values, or for about 30
            // seconds.
            for (int i = 0; i < 60 && combined.size() < 2; i++) {
                Thread.sleep(500);
                JsonObject results = client.getResourceAsJson(SEARCH + "/search/cm?query=alpha&fields=id,combinedContent", "application/json");
                for (Object o : results == null ? List.of() : results.getArray("results")) {
                    JsonArray values = ((JsonObject) o).getArray("combinedContent");
                    // Only the hit whose id is the report's, and that carries combinedContent,
                    // replaces the list; other hits leave it as it was.
                    combined = report.equals(((JsonObject) o).getString("id")) && values != null ? values : combined;
                }
            }
            // Compared as sets because the order of the combined texts is not fixed.
            assertEquals(Set.of("alpha widgets", "bravo gadgets"), new HashSet<>(combined));
            assertEquals(200, client.deleteResource(SEARCH + "/indices/cm", "application/json"));
        }
    }

    @Test
    void administrationNeedsATrustedCallerOrAnAdministrator() throws Exception {
        // A plain client without trust or a passport must get 401 both when listing collections
        // and when creating an index.
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            assertEquals(401, client.getResource(SEARCH + "/collections"));
            assertEquals(401, post(client, "/indices", "{\"instance\":\"it\",\"version\":\"1\"}"));
        }
    }
}
