/*
 * Starts the admin service together with the services it works with, signs in as the administrator
 * on a shared cookie-holding client, then drives the admin REST endpoints. Requests go through the
 * gateway (BI) or to the service's own context (ADMIN), and they cover capabilities and licence
 * levels, profile settings, account and namespace look-ups, data sources, activities and
 * schedules, licences and production mode, disk usage, tenants and COS connections. Some tests put
 * store objects or events in place directly with a BiBus, built from a proxied servlet request
 * that carries the sign-in's cam_passport cookie. All tests share one store and one session, so
 * they give objects unique names or delete what they make.
 */
package com.ibm.bi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import biservices.host.RunningProgram;

/**
 * The admin service as its callers use it: signed in (/bi/v1/login) as the administrator of the dispatcher
 * stand-in, through the gateway (/bi/v1/...) where it routes the admin paths, else at the service's own context
 * (/admin-service/v1: most paths under /users, /groups, /roles and /namespaces).
 */
class AdminServiceIT {

    /**
     * Gateway base: the admin paths the gateway routes are reached here.
     */
    private static final String BI = RunningProgram.BASE + "/bi/v1";
    /**
     * The admin service's own context, for the paths the gateway does not route.
     */
    private static final String ADMIN = RunningProgram.BASE + "/admin-service/v1";
    /**
     * Shared by all tests through call(method, url, json); its CookieManager keeps the cookies of
     * the sign-in in start().
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();

    /** Ids the Content Manager gives directory objects: x and the CAMID in URL-safe Base64 ('=' as '_'). */
    private static final String NAMESPACE = camId("BI");
    /**
     * The administrator's account id, built from the CAMID of user admin in namespace BI.
     */
    private static final String ADMIN_ACCOUNT = camId("BI:u:admin");
    private static final String ANONYMOUS = camId("::Anonymous");
    private static final String EVERYONE = camId("::Everyone");
    private static final String SYSTEM_ADMINISTRATORS = camId("::System Administrators");

    /**
     * Set by start() and closed by stop().
     */
    private static RunningProgram program;

    @BeforeAll
    static void start() throws Exception {
        // a fresh runtime folder: the store of the dispatcher stand-in and the licence tags start as installed
        RunningProgram.clearRun();
        // The ping path lies under the admin service's own context, the last application in the
        // list.
        program = RunningProgram.start("flipper configuration dispatcher userprofile content search scheduling gateway admin", "/admin-service/v1/disk_usage");
        // the web applications start one after the other, the admin service last
        long deadline = System.currentTimeMillis() + 120_000;
        int login = -1;
        do {
            Thread.sleep(1000);
            try {
                // A 200 leaves the session cookies in HTTP for every later call.
                login = call("GET", BI + "/login?CAMNamespace=BI&CAMUsername=admin&CAMPassword=admin", null).statusCode();
                // After the sign-in works, a 404 from disk_usage means the admin context is not
                // deployed yet. Setting login to 404 keeps the loop going; any other reply ends
                // the wait.
                if (login == 200 && call("GET", ADMIN + "/disk_usage", null).statusCode() == 404) {
                    login = 404;
                }
            } catch (java.io.IOException notYet) {
                // A refused connection throws IOException and counts as not ready.
                login = -1;
            }
        } while (login != 200 && System.currentTimeMillis() < deadline);
        // Setup fails with the last status seen when the 120 s run out.
        assertEquals(200, login);
        // the keys of the install, for trusted requests of other services
        System.setProperty("install.dir", new File("target/run/install").getAbsolutePath());
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    private static String camId(String camid) {
        // Encodes the UTF-8 bytes URL-safe, then turns the '=' padding into '_' and puts 'x' in
        // front. For example, "BI" becomes Qkk= and then xQkk_.
        return "x" + Base64.getUrlEncoder().encodeToString(camid.getBytes(StandardCharsets.UTF_8)).replace('=', '_');
    }

    /** A request of the signed-in administrator (the cookies of the sign-in go along); json is the body or null. */
    private static HttpResponse<String> call(String method, String url, String json) throws Exception {
        // Sends on the shared client, so the administrator's cookies go along.
        return call(HTTP, method, url, json);
    }

    /**
     * Taking the client as a parameter lets a second client with its own cookie store act as
     * another session.
     */
    private static HttpResponse<String> call(HttpClient http, String method, String url, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
        if (json != null) {
            b.header("Content-Type", "application/json");
        }
        b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // The reply body is read as a string whatever the status, so error replies can still be
        // parsed.
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response, int status) throws Exception {
        // Puts the reply body in the failure message, so a wrong status shows the server's reply;
        // error replies are parsed too, which errorCode relies on.
        assertEquals(status, response.statusCode(), response.body());
        return JsonObject.parseString(response.body(), false);
    }

    private static void status(HttpResponse<String> response, int status) {
        assertEquals(status, response.statusCode(), response.body());
    }

    /** The first error code of an admin error reply ({"errors":[{"code":..}]}). */
    private static String errorCode(JsonObject reply) {
        // Only the first entry of errors is read.
        return reply.getArray("errors").getObject(0).getString("code");
    }

    private static String q(String value) {
        // URL-encodes with UTF-8 for query parameters; for example "u:,adm" becomes "u%3A%2Cadm",
        // and spaces become '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Linear search by defaultName in which the first match wins. It throws AssertionError when
     * the name is missing, so calls that ignore the result use it as an assertion that the item is
     * listed.
     */
    private static String idNamed(JsonArray data, String name) {
        for (Object o : data) {
            if (name.equals(((JsonObject) o).getString("defaultName"))) {
                return ((JsonObject) o).getString("id");
            }
        }
        throw new AssertionError(name + " is not in " + data);
    }

    @Test
    void capabilitiesAndLicenceLevelsOfAccountsGroupsAndRoles() throws Exception {
        // A user and a group both answer capabilities and a licence level at the admin service's
        // own context.
        for (String path : new String[] { "/users/" + ADMIN_ACCOUNT, "/groups/" + EVERYONE }) {
            assertNotNull(json(call("GET", ADMIN + path + "/capabilities", null), 200).getArray("data"), path);
            JsonObject license = json(call("GET", ADMIN + path + "/license", null), 200).getArray("data").getObject(0);
            assertNotNull(license.getString("infoLicense"), path);
        }
        // the capabilities are granted to the system administrators
        String admins = BI + "/roles/" + SYSTEM_ADMINISTRATORS;
        // Roles are reached through the gateway, and the system administrators' capabilities
        // include canManageTenants.
        assertTrue(json(call("GET", admins + "/capabilities", null), 200).toString().contains("canManageTenants"));
        assertEquals("adminLicense", json(call("GET", admins + "/license", null), 200).getArray("data").getObject(0).getObject("license").getString("id"));

        // The capability's id is looked up by its name in the list, then read by that id.
        String tenants = idNamed(json(call("GET", BI + "/capabilities", null), 200).getArray("data"), "canManageTenants");
        JsonObject capability = json(call("GET", BI + "/capabilities/" + tenants, null), 200).getArray("data").getObject(0);
        assertEquals("canManageTenants", capability.getString("userCapability"));
        assertTrue(capability.getArray("policies").toString().contains("System Administrators"), capability.toString());
        // a role's capabilities are updated in the capabilities' policies
        String tenantAdmins = ADMIN + "/roles/" + camId("::Tenant Administrators");
        // The body is a list of {id, accessRights}; granting execute to Tenant Administrators adds
        // that role to the capability's policies, as the next read shows.
        status(call("PUT", tenantAdmins + "/capabilities", "[{\"id\":\"" + tenants + "\",\"accessRights\":[{\"name\":\"execute\",\"access\":\"grant\"}]}]"), 204);
        assertTrue(json(call("GET", BI + "/capabilities/" + tenants, null), 200).toString().contains("Tenant Administrators"));
        assertTrue(json(call("GET", tenantAdmins + "/capabilities", null), 200).toString().contains("canManageTenants"));
        // (a capability of two roles: a licence level expands the members of both)
        status(call("GET", BI + "/users/" + ADMIN_ACCOUNT + "/license", null), 200);

        // Hiding the capability drops its id from the list; it is shown again right after, because
        // the other tests share the store.
        status(call("PUT", BI + "/capabilities/" + tenants, "{\"type\":\"securedFunction\",\"hidden\":true}"), 204);
        assertFalse(json(call("GET", BI + "/capabilities", null), 200).toString().contains(tenants));
        status(call("PUT", BI + "/capabilities/" + tenants, "{\"type\":\"securedFunction\",\"hidden\":false}"), 204);
        // a role's capabilities are asked of a user
        assertEquals("ADM-ERR-005", errorCode(json(call("GET", ADMIN + "/roles/" + ADMIN_ACCOUNT + "/capabilities", null), 400)));
    }

    @Test
    void profileSettingsOfRolesAreSetReadAndRemovedAndProfilesAreCopiedAndDeleted() throws Exception {
        String role = ADMIN + "/roles/" + SYSTEM_ADMINISTRATORS + "/user_profile_settings";
        // Sets a list-valued and a string-valued setting in one PUT.
        status(call("PUT", role, "{\"ui_excludedFeatures\":[\"share\"],\"ui_theme\":\"dark\"}"), 204);
        JsonObject settings = json(call("GET", role, null), 200);
        assertEquals("dark", settings.getString("ui_theme"));
        assertEquals("[\"share\"]", settings.getArray("ui_excludedFeatures").toString());
        // DELETE with fields answers the keys it removed, here only ui_theme.
        assertEquals("[\"ui_theme\"]", json(call("DELETE", role + "?fields=ui_theme", null), 200).getArray("keysRemoved").toString());
        assertFalse(json(call("GET", role, null), 200).containsKey("ui_theme"));
        // DELETE without fields is rejected with 400.
        status(call("DELETE", role, null), 400);

        // In a fresh runtime folder the public settings are an empty object.
        assertEquals("{}", json(call("GET", BI + "/public_profile_settings", null), 200).toString());
        status(call("PUT", BI + "/system_profile_settings", "{\"ui_theme\":\"light\"}"), 204);
        assertEquals("light", json(call("GET", BI + "/system_profile_settings", null), 200).getString("ui_theme"));

        // One target exists and one does not. The reply counts 1 under "succeded" and lists the
        // missing target by storeId under failedList.
        JsonObject copied = json(call("POST", ADMIN + "/users/" + ADMIN_ACCOUNT + "/copyProfile",
                "{\"preferences\":\"true\",\"folders\":\"true\",\"targetUsers\":[\"" + ANONYMOUS + "\",\"xNoSuchUser\"]}"), 200);
        assertEquals(1L, copied.getLong("succeded"));
        assertEquals("xNoSuchUser", copied.getArray("failedList").getObject(0).getString("storeId"));
        // After the copy, Anonymous has an account object; idNamed throws if it does not.
        idNamed(json(call("GET", BI + "/accounts", null), 200).getArray("data"), "Anonymous");
        // the profile is the account object of the user
        status(call("DELETE", ADMIN + "/users/" + ANONYMOUS + "/profile", null), 204);
        // Deleting the profile removes the account from the list, and a second delete answers 404.
        assertFalse(json(call("GET", BI + "/accounts", null), 200).toString().contains(ANONYMOUS));
        status(call("DELETE", ADMIN + "/users/" + ANONYMOUS + "/profile", null), 404);
    }

    @Test
    void lookUpsFindAccountsAndObjectsOfTheStore() throws Exception {
        // Reads the admin account's id from the account list by its name.
        assertEquals(ADMIN_ACCOUNT, idNamed(json(call("GET", BI + "/accounts", null), 200).getArray("data"), "admin"));
        // accounts whose CAM ids hold every piece of the filter
        JsonArray filtered = json(call("GET", BI + "/accounts?idSearchFilter=" + q("u:,adm"), null), 200).getArray("data");
        // Of all accounts only the admin's id holds both pieces, so exactly one comes back.
        assertEquals(1, filtered.size(), filtered.toString());
        assertEquals(ADMIN_ACCOUNT, filtered.getObject(0).getString("id"));

        // The namespace object is read by its encoded id and reports type "namespace".
        JsonObject namespace = json(call("GET", BI + "/admin/objects/" + NAMESPACE, null), 200).getArray("data").getObject(0);
        assertEquals("namespace", namespace.getString("type"));
        assertEquals(ADMIN_ACCOUNT, idNamed(json(call("GET", BI + "/admin/objects/" + NAMESPACE + "/items", null), 200).getArray("data"), "admin"));

        // A search with searchString matches admin; with no searchString, My Folders is listed
        // too.
        JsonArray found = json(call("GET", ADMIN + "/namespaces/" + NAMESPACE + "/search?searchString=adm", null), 200).getArray("data");
        assertEquals(ADMIN_ACCOUNT, idNamed(found, "admin"));
        idNamed(json(call("GET", ADMIN + "/namespaces/" + NAMESPACE + "/search", null), 200).getArray("data"), "My Folders");
        // An unknown namespace gives an empty list, not an error.
        assertTrue(json(call("GET", ADMIN + "/namespaces/xNoSuchNamespace/search?searchString=adm", null), 200).getArray("data").isEmpty());
    }

    @Test
    void dataSourcesConnectionsAndSignonsAreKeptAndConnectionsTested() throws Exception {
        // nanoTime makes the names unique, since the store is shared by all tests in the run.
        String name = "ds-" + System.nanoTime();
        status(call("POST", BI + "/datasources", "{\"defaultName\":\"" + name + "\"}"), 201);
        status(call("POST", BI + "/datasources", "{\"defaultName\":\"" + name + "-2\"}"), 201);
        JsonArray sources = json(call("GET", BI + "/datasources", null), 200).getArray("data");
        String ds = idNamed(sources, name);
        idNamed(sources, name + "-2");
        // Renames the first data source to name-1, which the read confirms.
        status(call("PUT", BI + "/datasources/" + ds, "{\"defaultName\":\"" + name + "-1\"}"), 204);
        assertEquals(name + "-1", json(call("GET", BI + "/datasources/" + ds, null), 200).getArray("data").getObject(0).getString("defaultName"));

        String connections = BI + "/datasources/" + ds + "/connections";
        // Two connections with different codes after LOCAL; only the first is changed below.
        status(call("POST", connections, "{\"defaultName\":\"sales\",\"connectionString\":\";LOCAL;jd-ss;URL=jdbc:sqlserver://db;\"}"), 201);
        status(call("POST", connections, "{\"defaultName\":\"hr\",\"connectionString\":\";LOCAL;OR;DSN=hr;\"}"), 201);
        String connection = idNamed(json(call("GET", connections, null), 200).getArray("data"), "sales");
        status(call("PUT", connections + "/" + connection, "{\"defaultName\":\"sales-db\"}"), 204);
        assertEquals("sales-db", json(call("GET", connections + "/" + connection, null), 200).getString("defaultName"));

        String signons = connections + "/" + connection + "/signons";
        // Two signons, so the list holds more than the one that is changed and deleted.
        status(call("POST", signons, "{\"defaultName\":\"reader\",\"credentialsEx\":{\"username\":\"u\",\"password\":\"p\"}}"), 201);
        status(call("POST", signons, "{\"defaultName\":\"writer\",\"credentialsEx\":{\"username\":\"w\",\"password\":\"q\"}}"), 201);
        JsonArray signonList = json(call("GET", signons, null), 200).getArray("data");
        String signon = idNamed(signonList, "reader");
        idNamed(signonList, "writer");
        status(call("PUT", signons + "/" + signon, "{\"credentialsEx\":{\"username\":\"u2\",\"password\":\"p2\"}}"), 204);
        // A signon created and then updated once reads version 2.
        assertEquals(2L, json(call("GET", signons + "/" + signon, null), 200).getLong("version"));
        // Each DELETE answers the number of objects removed; the signon, the connection and the
        // data source are removed in that order, and the data source then answers 404.
        assertEquals(1L, json(call("DELETE", signons + "/" + signon, null), 200).getLong("count"));
        assertEquals(1L, json(call("DELETE", connections + "/" + connection, null), 200).getLong("count"));
        assertEquals(1L, json(call("DELETE", BI + "/datasources/" + ds, null), 200).getLong("count"));
        status(call("GET", BI + "/datasources/" + ds, null), 404);
        // The second data source is removed too, so no data sources from this test are left.
        json(call("DELETE", BI + "/datasources/" + idNamed(json(call("GET", BI + "/datasources", null), 200).getArray("data"), name + "-2"), null), 200);

        // The reply's connCode is the field after LOCAL in the connection string, here jd-ss.
        JsonObject query = json(call("POST", BI + "/datasourceconnection/test",
                "{\"connectionString\":\"IBM_JD_CNX_STR:;LOCAL;jd-ss;URL=jdbc:sqlserver://db;\",\"userName\":\"u\",\"password\":\"p\"}"), 200);
        assertEquals("jd-ss", query.getArray("data").getObject(0).getString("connCode"));
        assertEquals(Boolean.TRUE, query.getArray("data").getObject(0).getBoolean("success"));
        JsonObject metadata = json(call("POST", BI + "/datasourceconnection/test_with_credential",
                "{\"connectionString\":\";LOCAL;OR;DSN=orcl;\",\"credentialString\":\"\"}"), 200);
        assertEquals(Boolean.TRUE, metadata.getArray("data").getObject(0).getBoolean("success"));
        // An unknown code after LOCAL and a missing connectionString both give ADM-ERR-007 with
        // 400.
        assertEquals("ADM-ERR-007", errorCode(json(call("POST", BI + "/datasourceconnection/test", "{\"connectionString\":\";LOCAL;zz;\"}"), 400)));
        assertEquals("ADM-ERR-007", errorCode(json(call("POST", BI + "/datasourceconnection/test", "{\"userName\":\"u\"}"), 400)));
    }

    @Test
    void activitiesAndSchedulesAreSummarisedAndEventsHeldAndReleased() throws Exception {
        // With no open interactive requests, the list is empty and the summary has two entries.
        JsonObject interactive = json(call("POST", BI + "/activities", "{\"type\":\"interactive\"}"), 200);
        assertEquals("[]", interactive.getArray("activities").toString());
        assertEquals(2, interactive.getArray("summary").size());
        // the event management and monitor services answer a conversation for the next requests
        assertNotNull(json(call("POST", BI + "/activities", "{\"type\":\"upcoming\"}"), 200).getString("tracking"));
        assertNotNull(json(call("POST", BI + "/activities", "{\"type\":\"current\"}"), 200).getString("tracking"));
        // sortBy is required and is sent as an empty JSON object, URL-encoded.
        JsonObject current = json(call("GET", BI + "/manage/activities/current?runType=interactive&sortBy=" + q("{}"), null), 200);
        assertEquals(0L, current.getObject("summary").getLong("total"));

        String byName = q("{\"propName\":\"defaultName\",\"order\":\"descending\"}");
        // The page size is 15 when maxObjects is not given.
        assertEquals(15L, json(call("GET", BI + "/manage/activities/past?sortBy=" + byName, null), 200).getObject("_metadata").getLong("itemsPerPage"));
        // A sortBy that is not JSON answers 500.
        status(call("GET", BI + "/manage/activities/past?sortBy=notjson", null), 500);
        JsonObject past = json(call("GET", BI + "/manage/activities/past/summary", null), 200).getObject("data");
        // containsAll checks that the five status keys are present; other keys are allowed.
        assertTrue(past.keySet().containsAll(List.of("succeeded", "failed", "cancelled", "terminated", "purged")), past.toString());
        JsonObject schedules = json(call("GET", BI + "/manage/schedules/summary", null), 200).getObject("data");
        // The inactive schedules are counted under five priorities.
        assertEquals(5, schedules.getObject("inactive").getObject("priorities").size());

        // an upcoming event is held (suspended), released and cancelled, one by one or several at once
        String event = runAt(Instant.now().plus(5, ChronoUnit.HOURS));
        // Each single action answers "success" under its own key; the state is then read back from
        // the upcoming list.
        assertEquals("success", json(call("GET", BI + "/activities/" + event + "/suspend", null), 200).getString("holdEvent"));
        assertEquals("suspended", upcomingStatus(event));
        assertEquals("success", json(call("GET", BI + "/activities/" + event + "/release", null), 200).getString("releaseEvent"));
        assertEquals("pending", upcomingStatus(event));
        // The same one-event body serves for the batch suspend, release and update below.
        String activities = "{\"type\":\"upcoming\",\"activities\":[{\"eventID\":\"" + event + "\"}]}";
        json(call("POST", BI + "/activities/suspend", activities), 200);
        assertEquals("suspended", upcomingStatus(event));
        json(call("POST", BI + "/activities/release", activities), 200);
        // The replace puts a priority into the single entry, turning {"eventID":"E"}] into
        // {"eventID":"E","priority":1}].
        assertEquals("success", json(call("PUT", BI + "/activities", activities.replace("\"}]", "\",\"priority\":1}]")), 200).getString("updateEvents"));
        assertEquals(1L, upcoming(event).getLong("priority"));
        assertEquals("success", json(call("GET", BI + "/activities/" + event + "/cancel", null), 200).getString("cancelEvent"));
        // A cancelled event is no longer listed, so its status reads null.
        assertEquals(null, upcomingStatus(event));
        // Acting on the cancelled event, one at a time or in a batch, answers an error status.
        assertTrue(call("GET", BI + "/activities/" + event + "/suspend", null).statusCode() >= 400);
        assertTrue(call("POST", BI + "/activities/cancel", activities).statusCode() >= 400);

        // An unknown activity type answers 500 holding ADM-ERR-004; activity_summary without a
        // type answers 400 with errors.
        assertTrue(json(call("POST", BI + "/activities", "{\"type\":\"weekly\"}"), 500).toString().contains("ADM-ERR-004"));
        assertFalse(json(call("POST", BI + "/activity_summary", "{}"), 400).getArray("errors").isEmpty());
    }

    @Test
    void licencesAreSummarisedAndOwnedCountsAndProductionModeSwitched() throws Exception {
        // The administrator's sign-in already counts, so level 0 has at least one user.
        JsonObject level0 = json(call("GET", BI + "/licenses", null), 200).getArray("licenses").getObject(0);
        assertTrue(level0.getLong("used") >= 1, level0.toString());
        // Owned counts are set per level in one PUT.
        status(call("PUT", BI + "/licenses/owned", "{\"licenses\":[{\"level\":0,\"owned\":5},{\"level\":1,\"owned\":2}]}"), 204);
        // POST answers the same summary as GET, with the owned count just set.
        assertEquals(5L, json(call("POST", BI + "/licenses", "{}"), 200).getArray("licenses").getObject(0).getLong("owned"));
        // A body without the licenses list gives ADM-ERR-011.
        assertEquals("ADM-ERR-011", errorCode(json(call("PUT", BI + "/licenses/owned", "{\"owned\":5}"), 400)));
        JsonArray users = json(call("GET", BI + "/licenses/details?level=0", null), 200).getArray("licenses").getObject(0).getArray("users");
        assertTrue(users.toString().contains(ADMIN_ACCOUNT), users.toString());

        File swid = new File("target/run/install/iso-swid");
        // The PUT answers the plain text "true"; the swid tags are swapped only later, so the test
        // waits for them.
        assertEquals("true", call("PUT", BI + "/license", "{\"status\":\"production\"}").body());
        awaitLicenceStatus("production");
        assertTrue(new File(swid, "biservices-production.swidtag").isFile());
        assertTrue(new File(swid, "biservices-non-production.swidtag.sample").isFile());
        // "trial" is not an accepted status and answers 500 with INVALID_LICENSE_STATUS.
        assertTrue(json(call("PUT", BI + "/license", "{\"status\":\"trial\"}"), 500).toString().contains("INVALID_LICENSE_STATUS"));
        assertEquals("true", call("PUT", BI + "/license", "{\"status\":\"non-production\"}").body());
        awaitLicenceStatus("non-production");
        assertTrue(new File(swid, "biservices-non-production.swidtag").isFile());
    }

    /**
     * The licence status is a configuration value that reaches the service when it polls the configuration;
     * the property's callback then swaps the swid tags, just after the status reads back.
     */
    private static void awaitLicenceStatus(String status) throws Exception {
        // For "production" it waits for biservices-production.swidtag and
        // biservices-non-production.swidtag.sample, and the other way round for "non-production".
        File tag = new File("target/run/install/iso-swid", "biservices-" + status + ".swidtag");
        File sample = new File(tag.getParentFile(), "biservices-" + (status.equals("production") ? "non-production" : "production") + ".swidtag.sample");
        // Polls once a second for up to 60 s, until the status reads back and both files exist.
        long deadline = System.currentTimeMillis() + 60_000;
        String current;
        do {
            Thread.sleep(1000);
            current = json(call("GET", BI + "/license", null), 200).getString("status");
        } while (!(status.equals(current) && tag.isFile() && sample.isFile()) && System.currentTimeMillis() < deadline);
        // Only the status is asserted here; the callers check the files themselves.
        assertEquals(status, current);
    }

    @Test
    void diskUsageAndRoutingRulesAreReported() throws Exception {
        JsonObject disk = json(call("GET", BI + "/disk_usage", null), 200);
        // total and used come as strings and are parsed as numbers to compare them.
        assertTrue(Long.parseLong(disk.getString("total")) >= Long.parseLong(disk.getString("used")), disk.toString());
        assertNotNull(disk.getArray("users"));
        // The routing rules reply is a JSON array; its status is not checked, and a failed reply
        // would fail the parse instead.
        JsonArray rules = JsonArray.parseString(call("GET", BI + "/routingrules", null).body(), false);
        assertTrue(rules.toString().contains("routingHints"), rules.toString());
        // The archive location named Archive has the URI file:archive and is also found by a
        // read-permission search on its search path.
        String archive = idNamed(json(call("GET", BI + "/archive_locations", null), 200).getArray("data"), "Archive");
        assertEquals("file:archive", json(call("GET", BI + "/archive_locations/" + archive, null), 200).getArray("data").getObject(0).getString("uri"));
        assertTrue(json(call("GET", BI + "/archive_locations?permissions=read&searchPath=" + q("/configuration/archiveLocation[@name='Archive']"), null), 200)
                .toString().contains(archive));
    }

    @Test
    void tenantsAreCreatedListedReadUpdatedAndDeleted() throws Exception {
        HttpResponse<String> created = call("POST", BI + "/tenants", "{\"tenantID\":\"acme\",\"defaultName\":\"Acme\"}");
        status(created, 201);
        // The Location header of a new tenant uses the query form of the URL.
        assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/bi/v1/tenants?tenantID=acme"), created.headers().toString());
        // A name given as a map of locales, and tenantMembers naming another tenant, are accepted.
        status(call("POST", BI + "/tenants", "{\"tenantID\":\"globex\",\"name\":{\"en\":\"Globex\"},\"tenantMembers\":[\"acme\"]}"), 201);
        // A repeated tenantID gives cmDuplicateName, and a missing one gives ADM-ERR-002, both
        // with 400.
        assertEquals("cmDuplicateName", errorCode(json(call("POST", BI + "/tenants", "{\"tenantID\":\"acme\",\"defaultName\":\"Acme\"}"), 400)));
        assertEquals("ADM-ERR-002", errorCode(json(call("POST", BI + "/tenants", "{\"defaultName\":\"No id\"}"), 400)));

        JsonArray tenants = json(call("GET", BI + "/tenants", null), 200).getArray("data");
        idNamed(tenants, "Acme");
        idNamed(tenants, "Globex");
        // One update in the query form and one in the path form; the read below shows both changes
        // on the same tenant.
        status(call("PUT", BI + "/tenants?tenantID=acme", "{\"defaultName\":\"Acme Corp\"}"), 204);
        status(call("PUT", BI + "/tenants/acme", "{\"disabled\":true}"), 204);
        JsonObject acme = json(call("GET", BI + "/tenants?tenantID=acme", null), 200).getArray("data").getObject(0);
        assertEquals("Acme Corp", acme.getString("defaultName"));
        assertEquals(Boolean.TRUE, acme.getBoolean("disabled"));
        assertEquals("Acme Corp", json(call("GET", BI + "/tenants/acme", null), 200).getArray("data").getObject(0).getString("defaultName"));

        status(call("DELETE", BI + "/tenants?tenantID=acme", null), 204);
        status(call("DELETE", BI + "/tenants/globex", null), 204);
        // After both deletes the list no longer mentions acme, and reading acme answers 404.
        assertFalse(json(call("GET", BI + "/tenants", null), 200).toString().contains("acme"));
        status(call("GET", BI + "/tenants?tenantID=acme", null), 404);
    }

    @Test
    void tenantFoldersAreMadeWithTheTenant() throws Exception {
        // Both folder flags are set; the reply names each folder made.
        JsonObject made = json(call("POST", BI + "/tenants?createTeamFolder=true&createNamespaceFolder=true",
                "{\"tenantID\":\"initech\",\"defaultName\":\"Initech\"}"), 201);
        String folder = made.getString("rootFolder_teamContent");
        JsonObject team = json(call("GET", BI + "/admin/objects/" + folder, null), 200).getArray("data").getObject(0);
        // The team folder is named "#" followed by the tenant id and " root".
        assertEquals("#initech root", team.getString("defaultName"));
        assertNotNull(made.getString("rootFolder_NorbeviaNamespace"));
        // the folders are kept in the tenant's profile settings
        assertEquals(folder, json(call("GET", BI + "/tenants/initech/user_profile_settings", null), 200).getString("rootFolder_teamContent"));
        status(call("DELETE", BI + "/tenants?tenantID=initech", null), 204);
        // Deleting the tenant removes its folder: reading the folder gives an empty data list, not
        // 404.
        assertTrue(json(call("GET", BI + "/admin/objects/" + folder, null), 200).getArray("data").isEmpty());
    }

    @Test
    void sessionsOfATenantAreTerminatedAfterTheyChoseIt() throws Exception {
        status(call("POST", BI + "/tenants", "{\"tenantID\":\"hooli\",\"defaultName\":\"Hooli\"}"), 201);
        // A second client with its own cookie store, and so its own session, apart from the
        // administrator's.
        HttpClient other = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
        status(call(other, "GET", BI + "/login?CAMNamespace=BI&CAMUsername=admin&CAMPassword=admin", null), 200);
        // The second session chooses hooli as its read and write tenant, which ties it to the
        // tenant.
        status(call(other, "PUT", BI + "/tenants/selectTenants?writeTenantID=hooli&readTenantID=hooli", null), 204);
        // Before termination the second session can still call the service.
        status(call(other, "GET", BI + "/capabilities", null), 200);

        // The query form terminates that one session; the path form then finds none, so both forms
        // reach the same sessions.
        assertEquals(1L, json(call("DELETE", BI + "/tenants/sessions?tenantID=hooli", null), 200).getLong("count"));
        assertEquals(0L, json(call("DELETE", BI + "/tenants/hooli/sessions", null), 200).getLong("count"));
        // The terminated session's next call is refused with an error status.
        assertTrue(call(other, "GET", BI + "/capabilities", null).statusCode() >= 400);
        status(call("DELETE", BI + "/tenants?tenantID=hooli", null), 204);
    }

    @Test
    void tenantProfileSettingsAndPreferenceTemplateAreKept() throws Exception {
        status(call("POST", BI + "/tenants", "{\"tenantID\":\"umbrella\",\"defaultName\":\"Umbrella\"}"), 201);
        // Query form of the tenant's settings URL; the path form below reads the same values.
        String settings = BI + "/tenants/user_profile_settings?tenantID=umbrella";
        status(call("PUT", settings, "{\"ui_theme\":\"dark\",\"ui_homePage\":\"x\"}"), 204);
        assertEquals("dark", json(call("GET", settings, null), 200).getString("ui_theme"));
        assertEquals("dark", json(call("GET", BI + "/tenants/umbrella/user_profile_settings", null), 200).getString("ui_theme"));
        // fields is appended with & because the URL already has a query.
        assertEquals("[\"ui_theme\"]", json(call("DELETE", settings + "&fields=ui_theme", null), 200).getArray("keysRemoved").toString());
        assertFalse(json(call("GET", settings, null), 200).containsKey("ui_theme"));
        // DELETE without fields answers 400, and an unknown tenant answers 404.
        status(call("DELETE", settings, null), 400);
        status(call("DELETE", BI + "/tenants/user_profile_settings?tenantID=nobody&fields=ui_theme", null), 404);

        String preferences = BI + "/tenants/preferences?tenantID=umbrella";
        // The tenant's profile does not exist until preferences are set, so this delete answers
        // 404.
        status(call("DELETE", BI + "/tenants/profile?tenantID=umbrella", null), 404);
        status(call("PUT", preferences, "{\"timeZoneID\":\"Europe/Paris\"}"), 204);
        assertEquals("Europe/Paris", json(call("GET", preferences, null), 200).getString("timeZoneID"));
        assertEquals("Europe/Paris", json(call("GET", BI + "/tenants/umbrella/preferences", null), 200).getString("timeZoneID"));
        // After the PUT the profile exists and DELETE answers 204; deleting it again in the path
        // form answers 404.
        status(call("DELETE", BI + "/tenants/profile?tenantID=umbrella", null), 204);
        status(call("DELETE", BI + "/tenants/umbrella/profile", null), 404);
        status(call("DELETE", BI + "/tenants?tenantID=umbrella", null), 204);
    }

    /** The administrator's bus of the dispatcher stand-in, through the gateway (the cookies of the sign-in go along). */
    private static BiBus bus() throws Exception {
        // Takes cam_passport from the shared cookie store; if several cookies carry that name, the
        // last one read wins.
        String passport = null;
        for (java.net.HttpCookie c : ((CookieManager) HTTP.cookieHandler().get()).getCookieStore().getCookies()) {
            passport = "cam_passport".equals(c.getName()) ? c.getValue() : passport;
        }
        // An effectively final copy, so the lambda of the proxy can use it.
        String camPassport = passport;
        // The proxy answers getCookies with the passport, the scheme, the server name, port 9300
        // and no headers. Every other method returns false for boolean, 0 for int and null
        // otherwise.
        javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(
                AdminServiceIT.class.getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getCookies":
                        return new javax.servlet.http.Cookie[] { new javax.servlet.http.Cookie("cam_passport", camPassport) };
                    case "getScheme":
                        return "http";
                    case "getServerName":
                        return "localhost";
                    case "getServerPort":
                        return 9300;
                    case "getHeaderNames":
                        return java.util.Collections.emptyEnumeration();
                    default:
                        return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        // The bus sends to the gateway's /bi/v1 base.
        return new BiBus(new SoapContext(request), RunningProgram.BASE + "/bi/v1");
    }

    /** A request of the administrator to the dispatcher stand-in's report server: an interactive request it keeps open. */
    private static void openInteractiveRequest() throws Exception {
        // Each call leaves one more interactive request open; the interactive activities test
        // counts them.
        bus().reportService.query("CAMID(\"BI:u:admin\")", 0L, 0L);
    }

    /** A run of Team Content at the time, as the scheduler asks the event management service for it: the event's ID. */
    private static String runAt(Instant time) throws Exception {
        // Instant.toString gives ISO-8601 in UTC; the event is for the /content search path, with
        // two empty lists.
        return (String) bus().eventMgmtService.runAt("/content", time.toString(), new JsonArray(), new JsonArray()).get("eventID");
    }

    /**
     * Keeps the order of the list, so whole pages can be compared.
     */
    private static List<String> eventIDs(JsonArray events) {
        List<String> ids = new java.util.ArrayList<>();
        for (Object o : events) {
            ids.add(((JsonObject) o).getString("eventID"));
        }
        return ids;
    }

    /** A secondary request's path as the reply links it (its delimiters encoded, as a browser sends them). */
    private static String link(JsonObject reply, String name) {
        // The path comes from _metadata.links of the reply, and the assertion fails if the link is
        // missing.
        String path = reply.getObject("_metadata").getObject("links").getString(name);
        assertNotNull(path, reply.toString());
        // '|' is encoded because URI.create rejects it as an illegal character.
        return RunningProgram.BASE + path.replace("|", "%7C");
    }

    /** The event in the list of upcoming activities (null if it is not listed). */
    private static JsonObject upcoming(String eventID) throws Exception {
        // Asks for the whole upcoming list on each call and returns the first entry with that
        // event id.
        for (Object o : json(call("POST", BI + "/activities", "{\"type\":\"upcoming\"}"), 200).getArray("activities")) {
            if (eventID.equals(((JsonObject) o).getString("eventID"))) {
                return (JsonObject) o;
            }
        }
        return null;
    }

    private static String upcomingStatus(String eventID) throws Exception {
        JsonObject event = upcoming(eventID);
        return event == null ? null : event.getString("status");
    }

    /** Adds the object (type, name, properties) below the parent in the Content Manager: the new object's store ID. */
    private static String add(String parentPath, String type, String name, JsonObject properties) throws Exception {
        // Sets type and defaultName on the caller's object itself, then adds it under the parent
        // and returns the id of the first object added.
        properties.set("type", type).set("defaultName", name);
        List<?> added = bus().contentManager.add(parentPath, new JsonArray(properties), null);
        return ((JsonObject) added.get(0)).getString("id");
    }

    @Test
    void pastActivitiesAndSchedulesAreListedFromTheStoreAndItsIndex() throws Exception {
        // a report that ran twice and is scheduled, as the Content Manager holds it
        String name = "Revenue " + System.nanoTime();
        // nanoTime keeps the report's name unique in the shared store.
        String report = add("/content", "report", name, new JsonObject());
        // Store path of the new report, under which the runs and the schedule are added.
        String path = "storeID(\"" + report + "\")";
        JsonArray admin = new JsonArray(new JsonObject().set("type", "account").set("id", ADMIN_ACCOUNT));
        // One succeeded run and one failed run by the administrator, an hour apart.
        String succeeded = add(path, "history", "run 1", new JsonObject().set("user", admin).set("status", "succeeded").set("requestedExecutionTime", "2026-01-05T10:15:00.000Z"));
        String failed = add(path, "history", "run 2", new JsonObject().set("user", admin).set("status", "failed").set("requestedExecutionTime", "2026-01-05T11:20:00.000Z"));
        // An active schedule with priority 3 under the report.
        String schedule = add(path, "schedule", "daily", new JsonObject().set("active", true).set("priority", 3L));

        // the first stack searches the index, which the store's indexer fills in the background
        HttpResponse<String> schedules;
        // The for header sends the request each pass, stores the reply in schedules and stops once
        // the reply holds the schedule's id or 90 s have passed; the loop sleeps 1 s between
        // tries.
        for (long deadline = System.currentTimeMillis() + 90_000; !(schedules = call("POST", BI + "/activity_schedules", "{}")).body().contains(schedule)
                && System.currentTimeMillis() < deadline;) {
            Thread.sleep(1000);
        }
        // The last reply must be 200 and hold the schedule.
        assertTrue(json(schedules, 200).toString().contains(schedule), schedules.body());
        JsonObject past = json(call("POST", BI + "/activities", "{\"type\":\"past\"}"), 200);
        // Both runs come back, in the order they were added.
        assertEquals(List.of(succeeded, failed), ids(past.getArray("activities")), past.toString());
        assertEquals(name, past.getArray("activities").getObject(0).getString("defaultName"));
        // the path names each ancestor, the root container the stand-in made itself too
        assertEquals("content > " + name, past.getArray("activities").getObject(0).getString("path"));
        // runBy is the name of the account stored in the run's user property.
        assertEquals("admin", past.getArray("activities").getObject(0).getString("runBy"));
        JsonArray failures = json(call("POST", BI + "/activities", "{\"type\":\"past\",\"filters\":{\"status\":\"failed\"}}"), 200).getArray("activities");
        // The status filter keeps only the failed run.
        assertEquals(List.of(failed), ids(failures));
        // The second entry of the past summary has a total of 1.
        assertEquals("1", json(call("POST", BI + "/activity_summary", "{\"type\":\"past\"}"), 200).getArray("data").getObject(1).getString("total"));
        assertNotNull(json(call("POST", BI + "/activity_schedule_summary", "{}"), 200).toString());

        // the second stack queries the store
        JsonObject pastCM = json(call("GET", BI + "/manage/activities/past?sortBy=" + q("{}"), null), 200);
        // The second stack lists both runs too.
        assertTrue(pastCM.toString().contains(succeeded) && pastCM.toString().contains(failed), pastCM.toString());
        // a run still going is no past activity
        String running = add(path, "history", "run 3", new JsonObject().set("user", admin).set("status", "executing").set("requestedExecutionTime", "2026-01-05T12:00:00.000Z"));
        String pastAll = json(call("GET", BI + "/manage/activities/past?sortBy=" + q("{}"), null), 200).toString();
        // The executing run is left out of the past activities, while the succeeded run is still
        // listed.
        assertTrue(pastAll.contains(succeeded) && !pastAll.contains(running), pastAll);
        JsonObject summaryCM = json(call("GET", BI + "/manage/activities/past/summary", null), 200).getObject("data");
        assertTrue(summaryCM.toString().contains("failed"), summaryCM.toString());
        JsonObject schedulesCM = json(call("GET", BI + "/manage/schedules?sortBy=" + q("{}"), null), 200);
        assertTrue(schedulesCM.toString().contains(schedule), schedulesCM.toString());
        assertNotNull(json(call("GET", BI + "/manage/schedules/summary", null), 200).getObject("data"));

        // only a schedule has a credential to change, and the change names a credential or an owner
        assertTrue(json(call("PUT", BI + "/activity_schedules/" + report, "{\"credential\":\"" + ADMIN_ACCOUNT + "\"}"), 500).toString().contains("NOT_SCHEDULE_ID"));
        status(call("PUT", BI + "/activity_schedules/" + schedule, "{}"), 400);
    }

    /**
     * Store ids in the order listed, for comparing with the ids that add returned.
     */
    private static List<String> ids(JsonArray items) {
        List<String> ids = new java.util.ArrayList<>();
        for (Object o : items) {
            ids.add(((JsonObject) o).getString("id"));
        }
        return ids;
    }

    @Test
    void backgroundActivitiesArePagedThroughTheirConversation() throws Exception {
        // Taken once, so the event times and the window are measured from the same instant.
        Instant now = Instant.now();
        // Three events at +1 h, +2 h and +3 h fall inside the four-hour window; the event at -1 h
        // is already due, and the one at +6 h lies outside.
        List<String> upcoming = List.of(runAt(now.plus(1, ChronoUnit.HOURS)), runAt(now.plus(2, ChronoUnit.HOURS)), runAt(now.plus(3, ChronoUnit.HOURS)));
        String due = runAt(now.minus(1, ChronoUnit.HOURS));
        runAt(now.plus(6, ChronoUnit.HOURS));

        // the upcoming activities of the next four hours, two at a time
        java.time.format.DateTimeFormatter utc = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);
        // The window's times are formatted as UTC with milliseconds, then URL-encoded.
        String window = q("{\"startTime\":\"" + utc.format(now) + "\",\"endTime\":\"" + utc.format(now.plus(4, ChronoUnit.HOURS)) + "\"}");
        // With maxObjects=2 the first page holds the +1 h and +2 h events.
        JsonObject first = json(call("GET", BI + "/manage/activities/upcoming?maxObjects=2&sortBy=" + q("{}") + "&filters=" + window, null), 200);
        assertEquals(upcoming.subList(0, 2), eventIDs(first.getArray("data")));
        JsonObject event = first.getArray("data").getObject(0);
        // Each event reports the search path it was made for and its user's name.
        assertEquals("/content", event.getObject("runnable").getString("searchPath"), event.toString());
        assertEquals("admin", event.getObject("user").getString("defaultName"), event.toString());
        // the summary counts the pending events by hour
        assertEquals(3, first.getObject("summary").getArray("parameters").getObject(0).getArray("value").size(), first.toString());
        // Following next gives the +3 h event alone, and previous gives the first page again.
        JsonObject second = json(call("GET", link(first, "next"), null), 200);
        assertEquals(upcoming.subList(2, 3), eventIDs(second.getArray("data")));
        assertEquals(eventIDs(first.getArray("data")), eventIDs(json(call("GET", link(second, "previous"), null), 200).getArray("data")));
        // (the event after the window is not on the last page)
        assertEquals(upcoming.subList(2, 3), eventIDs(json(call("GET", link(first, "last"), null), 200).getArray("data")));
        // The release link answers "success" under "release".
        assertEquals("success", json(call("GET", link(second, "release"), null), 200).getString("release"));
        // background activities are not terminated through this path
        assertTrue(json(call("POST", BI + "/manage/activities/terminate", "{\"runType\":\"background\",\"events\":[{\"eventID\":\"" + due + "\"}]}"), 200)
                .getString("result").contains("not yet implemented"));

        // an event whose time has come is a current activity
        JsonArray current = json(call("GET", BI + "/manage/activities/current?runType=background&sortBy=" + q("{}"), null), 200).getArray("data");
        // The event due an hour ago is current, and the +1 h event is not.
        assertTrue(eventIDs(current).contains(due), current.toString());
        assertFalse(eventIDs(current).contains(upcoming.get(0)), current.toString());

        // (the resource answers every failure as an internal error that holds its cause)
        assertTrue(json(call("GET", BI + "/manage/activities/current?runType=weekly&sortBy=" + q("{}"), null), 500).toString()
                .contains("The value of the field runType is not valid."));
        // maxObjects=0 is rejected as a 500 whose body holds the cause.
        assertTrue(json(call("GET", BI + "/manage/activities/upcoming?maxObjects=0&sortBy=" + q("{}"), null), 500).toString()
                .contains("The value of the field maxObjects is not valid."));
        // A secondary request with unknown primary-request and tracking values answers ADM-ERR-001
        // with 500.
        assertEquals("ADM-ERR-001", errorCode(json(call("GET", BI + "/manage/activities/secondary-request?type=next&runType=background"
                + "&primary-request=x&tracking=y", null), 500)));
    }

    @Test
    void interactiveActivitiesAreListedAndTerminated() throws Exception {
        // Two open requests, so the current list totals 2.
        openInteractiveRequest();
        openInteractiveRequest();
        String current = BI + "/manage/activities/current?runType=interactive&sortBy=" + q("{}");
        JsonObject listed = json(call("GET", current, null), 200);
        assertEquals(2L, listed.getObject("summary").getLong("total"), listed.toString());
        JsonObject event = listed.getArray("data").getObject(0);
        // The interactive activities list shows the same two requests.
        assertEquals(2, json(call("POST", BI + "/activities", "{\"type\":\"interactive\"}"), 200).getArray("activities").size());

        // Names the first event and the dispatcher it runs on.
        JsonArray events = new JsonArray(new JsonObject().set("eventID", event.getString("eventID"))
                .set("dispatcher", new JsonObject().set("defaultName", "localhost")));
        // The result holds one status per event, here "cancelled".
        assertEquals("[\"cancelled\"]", json(call("POST", BI + "/manage/activities/terminate",
                new JsonObject().set("runType", "interactive").set("events", events).toString()), 200).getArray("result").toString());
        // The total falls to 1 after the termination.
        assertEquals(1L, json(call("GET", current, null), 200).getObject("summary").getLong("total"));
        // A request without events answers ADM-ERR-001 with 500.
        assertEquals("ADM-ERR-001", errorCode(json(call("POST", BI + "/manage/activities/terminate", "{\"runType\":\"interactive\"}"), 500)));
    }

    @Test
    void cosConnectionsAndLocationsAreKeptWithEncryptedCredentials() throws Exception {
        // The reply's data holds the new connection, whose id is then looked up by name.
        JsonObject made = json(call("POST", BI + "/cos", "{\"defaultName\":\"store\",\"connectionType\":\"AmazonS3\","
                + "\"endpointUrl\":\"http://localhost:9/s3\",\"accessKey\":\"AK\",\"secretKey\":\"s3cr3t-key\"}"), 201);
        String connection = made.getArray("data").getObject(0).getString("id");
        assertEquals(connection, idNamed(json(call("GET", BI + "/cos", null), 200).getArray("data"), "store"));
        assertEquals("AmazonS3", json(call("GET", BI + "/cos/" + connection, null), 200).getArray("data").getObject(0).getString("connectionType"));
        // The secret key does not appear as plain text in the store's file.
        assertFalse(new String(java.nio.file.Files.readAllBytes(new File("target/run/data/cm/store.json").toPath())).contains("s3cr3t-key"));

        // A location is made under the connection's id.
        String location = json(call("POST", BI + "/coslocations/" + connection, "{\"defaultName\":\"bucket\",\"bucket\":\"b1\"}"), 201)
                .getArray("data").getObject(0).getString("id");
        assertEquals(location, idNamed(json(call("GET", BI + "/cos/" + connection + "/coslocations", null), 200).getArray("data"), "bucket"));
        assertEquals("bucket", json(call("GET", BI + "/coslocations/" + location + "/ui", null), 200).getArray("data").getObject(0).getString("defaultName"));
        // the COS service reads a location with its connection's credentials, as a trusted caller only
        status(call("GET", BI + "/coslocations/" + location, null), 400);
        // A REST client from the factory, used here for the COS-SERVICE read.
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            // After makeTrusted("COS-SERVICE") returns true, the same read answers the location
            // with its connection.
            assertTrue(client.makeTrusted("COS-SERVICE"));
            JsonObject read = client.getResource(BI + "/coslocations/" + location, "application/json");
            String credentials = read.getArray("data").getObject(0).getObject("cosConnection").getString("credentials");
            // CredentialHelper.decode turns the credentials field back into an object whose
            // secretKey is the key sent at creation.
            assertEquals("s3cr3t-key", com.ibm.bi.admin.core.utils.CredentialHelper.decode(credentials, false).getObject("credential").getString("secretKey"));
        }
        // An unknown connection type is rejected with a message naming it; only the message is
        // checked.
        assertTrue(call("POST", BI + "/cos", "{\"defaultName\":\"c\",\"connectionType\":\"s3\",\"accessKey\":\"a\",\"secretKey\":\"b\"}")
                .body().contains("The connection type s3 is not valid."));
    }
}
