package com.ibm.bi.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import biservices.host.RunningProgram;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The search service on its embedded Solr, started with the program's start command and called the way trusted
 * services call it (X-CA-Authorization); the user identity (user-profile service) is not started here.
 */
class SearchServiceIT {

    private static final String SEARCH = RunningProgram.BASE + "/search/v1";
    private static RunningProgram program;

    @BeforeAll
    static void start() throws Exception {
        // the indexes of an earlier run go: each run starts from the install's (empty) indexes
        FileUtils.deleteDirectory(new File("target/run/install/data/search"));
        program = RunningProgram.start("search", "/search/v1/health/readiness");
        System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    private static RESTClient trusted() {
        RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig());
        assertTrue(client.makeTrusted("search-it"));
        return client;
    }

    private static int post(RESTClient client, String path, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return client.createResource(SEARCH + path, "application/json", body.length, new ByteArrayInputStream(body));
    }

    private static int put(RESTClient client, String path, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return client.updateResource(SEARCH + path, "application/json", body.length, new ByteArrayInputStream(body));
    }

    /** DELETE with a JSON body (which RESTClient does not send), as a trusted caller. */
    private static int deleteWithBody(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SEARCH + path).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty(RESTClient.TRUST_HEADER, JCAMCrypto.createTrustedRequestSession().generateToken("search-it"));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    private static List<String> ids(JsonObject results) {
        List<String> ids = new ArrayList<>();
        for (Object o : results.getArray("results")) {
            ids.add(((JsonObject) o).getString("id"));
        }
        return ids;
    }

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
            assertEquals(201, post(client, "/collections", "{\"id\":\"books\",\"fields\":[{\"name\":\"title\",\"type\":\"text_general\",\"stored\":true},"
                    + "{\"name\":\"year\",\"type\":\"pint\",\"stored\":true}]}"));
            assertEquals(409, post(client, "/collections", "{\"id\":\"books\"}"));
            assertTrue(client.getResource(SEARCH + "/collections", "application/json").containsKey("books"));

            assertEquals(201, post(client, "/collections/books/documents", "{\"id\":\"b1\",\"title\":\"Solr in action\",\"year\":2014}"));
            assertEquals(200, put(client, "/collections/books/documents", "{\"documents\":[{\"id\":\"b2\",\"title\":\"Lucene in action\",\"year\":2010},"
                    + "{\"id\":\"b3\",\"title\":\"Search patterns\",\"year\":2016}]}"));
            assertEquals(404, post(client, "/collections/nobooks/documents", "{\"id\":\"b4\"}"));

            assertEquals(List.of("b1", "b2"), ids(client.getResource(SEARCH + "/collections/books/select?q=title:action&fl=id&sort=id%20asc", "application/json")));
            JsonObject batch = client.getResource(SEARCH + "/collections/books/select?q=title:action&q=title:patterns&fl=id", "application/json");
            assertEquals(List.of("b3"), ids(batch.getObject("title:patterns")));
            assertEquals(2L, batch.getObject("title:action").getLong("totalResults"));
            // the static smarts cores (empty) with their locale core, cacheable for a day
            assertEquals(200, client.getResource(SEARCH + "/collections/smarts_clue/select?q=*:*&locale=es"));
            assertTrue(client.getResponseHeader("Cache-Control").contains("max-age=86400"));
            assertEquals(404, client.getResource(SEARCH + "/collections/nobooks/select?q=*:*"));

            assertEquals(200, client.deleteResource(SEARCH + "/collections/books/documents?query=year:%5B2015%20TO%20*%5D", "application/json"));
            assertEquals(200, client.deleteResource(SEARCH + "/collections/books/documents/b1", "application/json"));
            assertEquals(List.of("b2"), ids(client.getResource(SEARCH + "/collections/books/select?q=*:*&fl=id", "application/json")));

            assertEquals(200, client.deleteResource(SEARCH + "/collections/books", "application/json"));
            assertEquals(404, client.getResource(SEARCH + "/collections/books"));
        }
    }

    @Test
    void cmIndexIsFilledSearchedAndSuggestedFrom() throws Exception {
        try (RESTClient client = trusted()) {
            assertEquals(200, post(client, "/indices", "{\"instance\":\"it\",\"version\":\"1\"}"));
            assertEquals(200, post(client, "/indices/cm/objects", "{\"objects\":["
                    + "{\"id\":\"root\",\"type\":\"content\",\"defaultName\":\"Team content\",\"ancestors\":\"/\",\"owner\":\"admin\"},"
                    + "{\"id\":\"f1\",\"type\":\"folder\",\"name\":{\"en\":\"Sales reports\",\"fr\":\"Rapports de ventes\",\"defaultLocale\":\"en\"},"
                    + " \"defaultName\":\"Sales reports\",\"ancestors\":\"/root\",\"owner\":\"admin\"},"
                    + "{\"id\":\"r1\",\"type\":\"report\",\"name\":{\"en\":\"Quarterly revenue\",\"defaultLocale\":\"en\"},\"defaultName\":\"Quarterly revenue\","
                    + " \"ancestors\":\"/root/f1\",\"owner\":\"admin\"},"
                    + "{\"id\":\"d1\",\"type\":\"dashboard\",\"name\":{\"en\":\"Revenue dashboard\",\"defaultLocale\":\"en\"},\"defaultName\":\"Revenue dashboard\","
                    + " \"ancestors\":\"/root\",\"owner\":\"admin\"}]}"));
            assertEquals(400, post(client, "/indices/cm/objects", "{\"objects\":\"r2\"}"));

            assertEquals(List.of("r1", "d1"), ids(client.getResource(SEARCH + "/search/cm?query=revenue&fields=id", "application/json")));
            assertEquals(List.of("r1"), ids(client.getResource(SEARCH + "/search/cm?query=revenue&fields=id&filter=type%7Creport", "application/json")));
            assertEquals(List.of("r1"), ids(client.getResource(SEARCH + "/search/cm?query=revenue&fields=id&ancestors=f1", "application/json")));
            assertEquals(List.of("f1"), ids(client.getResource(SEARCH + "/search/cm?query=rapports&lang=fr&fields=id", "application/json")));
            JsonArray suggestions = client.getResource(SEARCH + "/suggest/cm?term=quar", "application/json").getArray("results");
            assertEquals(List.of("Quarterly revenue"), suggestions);

            // upsert replaces, add keeps the indexed one, a batch adds and deletes
            assertEquals(200, put(client, "/indices/cm/objects", "{\"id\":\"r1\",\"type\":\"report\",\"name\":{\"en\":\"Annual revenue\",\"defaultLocale\":\"en\"},"
                    + "\"defaultName\":\"Annual revenue\",\"ancestors\":\"/root/f1\",\"owner\":\"admin\"}"));
            assertEquals(200, post(client, "/indices/cm/objects", "{\"id\":\"r1\",\"type\":\"report\",\"defaultName\":\"Ignored\",\"ancestors\":\"/root/f1\"}"));
            assertEquals(200, post(client, "/indices/cm/objects/batch", "{\"batch\":[{\"add\":[{\"id\":\"m1\",\"type\":\"dashboard\","
                    + "\"name\":{\"en\":\"Margin dashboard\",\"defaultLocale\":\"en\"},\"ancestors\":\"/root\",\"owner\":\"admin\"}],\"delete\":[\"d1\"]}]}"));
            assertEquals(List.of("r1"), ids(client.getResource(SEARCH + "/search/cm?query=annual%20revenue%20ignored&fields=id", "application/json")));
            assertEquals(List.of("m1"), ids(client.getResource(SEARCH + "/search/cm?query=margin&fields=id", "application/json")));

            assertEquals(200, put(client, "/indices/cm/permissions", "{\"objects\":[{\"id\":\"f1\",\"descendants\":[\"r1\"],"
                    + "\"permissions\":{\"grant\":{\"read\":[\"Authors\"],\"traverse\":[\"Authors\"]}}}]}"));
            assertEquals(200, client.deleteResource(SEARCH + "/indices/cm/objects/m1", "application/json"));
            assertEquals(200, deleteWithBody("/indices/cm/objects", "{\"objectIds\":[\"r1\"]}"));
            assertEquals(List.of(), ids(client.getResource(SEARCH + "/search/cm?query=margin%20revenue&fields=id", "application/json")));

            assertEquals(404, client.getResource(SEARCH + "/indices/nothere"));
            assertEquals(200, client.deleteResource(SEARCH + "/indices/cm", "application/json"));
            assertEquals(new JsonObject(), client.getResource(SEARCH + "/indices/cm", "application/json"));
        }
    }

    @Test
    void administrationNeedsATrustedCallerOrAnAdministrator() throws Exception {
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            assertEquals(401, client.getResource(SEARCH + "/collections"));
            assertEquals(401, post(client, "/indices", "{\"instance\":\"it\",\"version\":\"1\"}"));
        }
    }
}
