/*
 * Integration tests that start the program with its services and drive the storage endpoints over
 * HTTP with one shared sign-in cookie. Setup clears the run folder, starts the program, creates
 * buckets as folders and writes connection and location records, then signs in. Each test sends
 * requests through the send helpers and checks the status, the JSON replies or the stored files.
 * Asynchronous uploads are checked by polling the store folder or the log until the expected
 * content appears. Tests share the run folder, so files written by one test stay visible to the
 * others.
 */
package com.ibm.bi.cos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/**
 * The cloud object storage service as the program's start runs it, called through the gateway (/bi/v1) by a user
 * signed in with the user-profile service. The store is the object-storage client's local folder
 * (target/run/data/cos/<endpoint>/<bucket>); connections and locations are records read from .json files of the temp
 * folder, or the records the admin service keeps (with encrypted credentials) in the content store.
 */
class CosServiceIT {

	private static final String BI = RunningProgram.BASE + "/bi/v1";
	private static final String LOGON = "{\"parameters\":[{\"name\":\"CAMNamespace\",\"value\":\"BI\"},"
			+ "{\"name\":\"CAMUsername\",\"value\":\"admin\"},{\"name\":\"CAMPassword\",\"value\":\"admin\"}]}";
	/**
	 * Left without its closing brace so callers can append fields: 57 drops its opening brace to
	 * follow an ID and a name, 126 adds an ID and closes it, and 182 closes both it and the
	 * enclosing location with two braces.
	 */
	private static final String CONNECTION = "{\"connectionType\":\"Other\",\"endpointUrl\":\"http://store.local:9000\","
			+ "\"accessKey\":\"ak\",\"secretKey\":\"sk\"";
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final Path RUN = new File("target/run").getAbsoluteFile().toPath();
	/**
	 * The store keeps one folder per endpoint, named from the host and port with the colon turned
	 * into an underscore: "store.local:9000" becomes "store.local_9000".
	 */
	private static final Path STORE = RUN.resolve("data/cos/store.local_9000");
	private static RunningProgram program;
	private static String passport;

	@BeforeAll
	static void start() throws Exception {
		// Clearing comes first so records, objects and log lines from an earlier run cannot
		// satisfy the assertions.
		RunningProgram.clearRun();
		program = RunningProgram.start("flipper configuration dispatcher userprofile admin gateway cos-endpoints cos",
				"/cos-service/regions/Amazon");
		// the store's buckets, and the records of a connection and of its locations
		Files.createDirectories(STORE.resolve("reports"));
		Files.createDirectories(STORE.resolve("archive"));
		Path temp = RUN.resolve("install/temp");
		Files.writeString(temp.resolve("conn.json"), "{\"id\":\"conn.json\",\"defaultName\":\"Store\"," + CONNECTION.substring(1) + "}");
		Files.writeString(temp.resolve("loc.json"), "{\"id\":\"loc.json\",\"defaultName\":\"Reports\",\"connectionId\":\"conn.json\","
				+ "\"bucket\":\"reports\",\"prefix\":\"sales\"}");
		Files.writeString(temp.resolve("events.json"), "{\"id\":\"events.json\",\"defaultName\":\"Events\",\"connectionId\":\"conn.json\","
				+ "\"bucket\":\"reports\",\"prefix\":\"events/\"}");
		// Its bucket "gone" is never created, so requests through this location fail in the store.
		Files.writeString(temp.resolve("nobucket.json"), "{\"id\":\"nobucket.json\",\"defaultName\":\"Gone\",\"connectionId\":\"conn.json\","
				+ "\"bucket\":\"gone\",\"prefix\":\"\"}");
		// Passport is still null here, so this request carries no cookie.
		HttpResponse<String> login = send("POST", BI + "/login", "application/json", LOGON.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, login.statusCode(), login.body());
		// Takes the first Set-Cookie value starting with cam_passport= and cuts it at the first
		// ";", dropping attributes such as the path. orElseThrow fails the whole setup if the
		// login set no passport.
		passport = login.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("cam_passport="))
				.map(c -> c.substring("cam_passport=".length()).split(";")[0]).findFirst().orElseThrow();
	}

	@AfterAll
	static void stop() throws Exception {
		program.close();
	}

	/**
	 * Extra headers come as name, value pairs. An odd count throws when the last name has no
	 * value. A null body sends no body, and once sign-in has stored the passport, every request
	 * carries it as a cookie.
	 */
	private static HttpResponse<String> send(String method, String url, String contentType, byte[] body, String... headers)
			throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		if (passport != null) {
			b.header("Cookie", "cam_passport=" + passport);
		}
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> get(String url, String... headers) throws Exception {
		return send("GET", url, null, null, headers);
	}

	private static HttpResponse<String> post(String url, String contentType, String body, String... headers) throws Exception {
		return send("POST", url, contentType, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	private static JsonObject object(HttpResponse<String> response, int status) throws Exception {
		// The body serves as the failure message, so an unexpected status shows the service's
		// error reply.
		assertEquals(status, response.statusCode(), response.body());
		return JsonObject.parseString(response.body(), false);
	}

	private static List<String> names(HttpResponse<String> response, String property) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		List<String> names = new ArrayList<>();
		// The reply must be a JSON array of objects. The list keeps its order, so callers also
		// check the order of the listing.
		for (Object item : JsonArray.parseString(response.body(), false)) {
			names.add(((JsonObject) item).getString(property));
		}
		return names;
	}

	/** Waits for an object of the store (an asynchronous upload) and answers its content. */
	private static String stored(String bucketAndKey) throws Exception {
		Path file = STORE.resolve(bucketAndKey);
		// Polls up to 100 times with 100 ms pauses, about ten seconds. If the file never appears,
		// readString throws NoSuchFileException and the test fails.
		for (int i = 0; i < 100 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		return Files.readString(file);
	}

	@Test
	void connectionsListBucketsAndTestNewAndStoredOnes() throws Exception {
		// Buckets come back sorted by name, not in the order they were created.
		assertEquals(List.of("archive", "reports"), names(get(BI + "/cos/conn.json/buckets"), "name"));
		assertEquals("OK", object(get(BI + "/cos/conn.json/test"), 200).getString("ok"));
		assertEquals("OK", object(post(BI + "/cos/test", "application/json", CONNECTION + ",\"id\":\"new\"}"), 200).getString("ok"));
		// an IBM connection goes to the endpoint of its region (by default "us")
		Files.createDirectories(RUN.resolve("data/cos/s3.us.cloud-object-storage.appdomain.cloud/ibm-bucket"));
		Files.writeString(RUN.resolve("install/temp/ibm.json"), "{\"id\":\"ibm.json\",\"connectionType\":\"IBMCloudStorageBasic\","
				+ "\"accessKey\":\"ak\",\"secretKey\":\"sk\"}");
		assertEquals(List.of("ibm-bucket"), names(get(BI + "/cos/ibm.json/buckets"), "name"));

		// a connection without its secret key, and an ID that is none
		JsonObject error = object(post(BI + "/cos/test", "application/json", "{\"connectionType\":\"AmazonS3\",\"accessKey\":\"ak\"}"), 500);
		assertEquals("COS-ERR-0002", error.getString("error"));
		assertEquals("COS-ERR-0004 The connection lacks the field secretKey.", error.getArray("details").getString(0));
		// "conn" names no record, unlike "conn.json", and is rejected as a bad ID, not as a
		// missing one.
		assertEquals(400, get(BI + "/cos/conn/buckets").statusCode());
	}

	@Test
	void locationsUploadDownloadListAndTest() throws Exception {
		String files = BI + "/coslocations/loc.json/files";
		// raw uploads, synchronous and asynchronous
		JsonObject sync = object(post(files + "?fileName=q1.csv", "text/csv", "region,total\neast,10\n"), 202);
		assertEquals("sales/q1.csv", sync.getString("key"));
		assertEquals("http://store.local:9000/reports/sales/q1.csv", sync.getString("publicUrl"));
		assertEquals("sales/2024/q2.csv", object(post(files + "?fileName=2024/q2.csv&async=true", "text/csv", "region,total\nwest,20\n"), 202).getString("key"));
		assertEquals("region,total\nwest,20\n", stored("reports/sales/2024/q2.csv"));
		// a multipart upload: the descriptor synchronously, the content asynchronously
		String boundary = "b0undary";
		// The first part is the descriptor, named by X-CA-Filename. The second is the attachment,
		// named by its Content-Disposition filename.
		String multipart = "--" + boundary + "\r\nContent-Type: application/xml\r\nX-CA-Filename: q3.xml\r\n\r\n<report/>\r\n"
				+ "--" + boundary + "\r\nContent-Type: text/csv\r\nContent-Disposition: attachment; filename=\"q3.csv\"\r\n\r\nnorth,30\r\n"
				+ "--" + boundary + "--\r\n";
		// The reply maps each attachment's key to its public URL. The descriptor is written before
		// the reply, so 156 reads it at once, while the attachment is written later and 157 has to
		// wait for it.
		JsonObject parts = object(post(files, "multipart/mixed; boundary=" + boundary, multipart), 202);
		assertEquals("http://store.local:9000/reports/sales/q3.csv", parts.getString("sales/q3.csv"));
		assertEquals("<report/>", Files.readString(STORE.resolve("reports/sales/q3.xml")));
		assertEquals("north,30", stored("reports/sales/q3.csv"));

		// download by key, whole and a range
		HttpResponse<String> q1 = get(files + "?key=sales/q1.csv");
		assertEquals(200, q1.statusCode());
		assertEquals("region,total\neast,10\n", q1.body());
		assertEquals("text/csv", q1.headers().firstValue("Content-Type").orElse(""));
		// The range is inclusive: bytes 7 to 11 of "region,total" are the five letters "total",
		// since "region" takes 0 to 5 and the comma takes 6.
		HttpResponse<String> range = get(files + "?key=sales/q1.csv", "Range", "bytes=7-11");
		assertEquals(206, range.statusCode());
		assertEquals("total", range.body());
		// Sending back the ETag of the first download makes the same object answer 304 Not
		// Modified.
		assertEquals(304, get(files + "?key=sales/q1.csv", "If-None-Match", q1.headers().firstValue("ETag").orElseThrow()).statusCode());
		// listings: the location's folder, then a sub-folder
		assertEquals(List.of("2024", "q1.csv", "q3.csv", "q3.xml"), names(get(files), "displayName"));
		assertEquals(List.of("q2.csv"), names(get(files + "/2024"), "displayName"));
		// a folder of more objects than one page of the store's listing (1000)
		Path many = Files.createDirectories(STORE.resolve("archive/many"));
		// Runs from 0 through 1000 inclusive, which makes 1001 objects, one more than a page. The
		// count of 1001 at 178 therefore shows the listing follows on past the first page.
		for (int i = 0; i <= 1000; i++) {
			Files.writeString(many.resolve("f" + i + ".csv"), "x");
		}
		Files.writeString(RUN.resolve("install/temp/many.json"), "{\"id\":\"many.json\",\"defaultName\":\"Many\",\"connectionId\":\"conn.json\","
				+ "\"bucket\":\"archive\",\"prefix\":\"many\"}");
		assertEquals(1001, names(get(BI + "/coslocations/many.json/files"), "displayName").size());
		// tests of a stored location and of a new one
		assertEquals("OK", object(get(BI + "/coslocations/loc.json/test"), 200).getString("ok"));
		assertEquals("OK", object(post(BI + "/coslocations/test", "application/json", "{\"bucket\":\"archive\",\"prefix\":\"\","
				+ "\"cosConnection\":" + CONNECTION + "}}"), 200).getString("ok"));

		// no file name, one attachment only, a key not stored, a bucket not there, a region that is none
		assertEquals("COS-ERR-0010", object(post(files, "text/csv", "x"), 400).getString("error"));
		// Cutting the body at the second boundary drops the descriptor part and leaves only the
		// attachment, which is rejected with 400.
		assertEquals(400, post(files, "multipart/mixed; boundary=" + boundary, multipart.substring(multipart.indexOf("--" + boundary, 2))).statusCode());
		// The store's own error code appears in the error details.
		assertTrue(object(get(files + "?key=sales/none.csv"), 404).getArray("details").toString().contains("NoSuchKey"));
		assertEquals(404, get(BI + "/coslocations/nobucket.json/test").statusCode());
		// The connection is valid, so the 400 comes from the region not being a known one.
		assertEquals(400, post(BI + "/coslocations/test", "application/json", "{\"bucket\":\"archive\",\"prefix\":\"\",\"region\":\"moon-1\","
				+ "\"cosConnection\":{\"connectionType\":\"AmazonS3\",\"accessKey\":\"ak\",\"secretKey\":\"sk\"}}").statusCode());
	}

	@Test
	void regionsOfIbmComeFromTheEndpointListAndOfAmazonFromTheClient() throws Exception {
		JsonArray ibm = object(get(BI + "/regions/IBM"), 200).getArray("regions");
		assertTrue(ibm.containsAll(List.of("us", "eu", "us-south", "eu-de", "ams03")), ibm.toString());
		JsonArray amazon = object(get(BI + "/regions/amazon"), 200).getArray("regions");
		assertTrue(amazon.containsAll(List.of("us-east-1", "eu-west-1")), amazon.toString());
		// A provider with no region list answers an empty array, not an error.
		assertTrue(object(get(BI + "/regions/Box"), 200).getArray("regions").isEmpty());
	}

	@Test
	void uploadsOfAnEventGoToItsHistoryAndTheirTempFilesAreRemoved() throws Exception {
		String event = "0123456789ABCDEF0123456789ABCDEF";
		String files = BI + "/coslocations/";
		// The x-ca-eventid header ties the upload to that event, so the upload is recorded in the
		// event's history.
		assertEquals(202, post(files + "events.json/files?fileName=event.csv&async=true", "text/csv", "a,b\n", "x-ca-eventid", event).statusCode());
		assertEquals("a,b\n", stored("reports/events/event.csv"));
		// an upload that fails in the store: the history gets the failure
		assertEquals(202, post(files + "nobucket.json/files?fileName=lost.csv&async=true", "text/csv", "c,d\n", "x-ca-eventid", event).statusCode());
		Path log = RUN.resolve("install/logs/bi-services.log");
		String text = "";
		// Polls the log up to 100 times at 100 ms intervals, until the failure line is written.
		for (int i = 0; i < 100 && !text.contains("Upload failed"); i++) {
			Thread.sleep(100);
			text = Files.readString(log);
		}
		assertTrue(text.contains("Upload failed: [COS-ERR-0012 The upload of lost.csv to cloud object storage failed."), text);
		assertTrue(text.contains("NoSuchBucket"));
		// the monitor service took the history's steps and the events' ends (a failed call is logged)
		Thread.sleep(1000);
		text = Files.readString(log);
		assertFalse(text.contains("updating history for eventID") || text.contains("closing event for"), text);
		long left = -1;
		// Starting at -1 makes the loop run at least once. It then polls until every temp file of
		// the uploads has been removed, up to about five seconds.
		for (int i = 0; i < 50 && left != 0; i++) {
			try (Stream<Path> temp = Files.list(RUN.resolve("install/temp/cos"))) {
				left = temp.count();
			}
			Thread.sleep(100);
		}
		assertEquals(0, left);
	}

	@Test
	void recordsMadeByTheAdminServiceServeUploadsAndListings() throws Exception {
		// The admin service answers 201 with the new record as the first entry of "data". That
		// record's generated ID is then used in place of a file name.
		String connection = object(post(BI + "/cos", "application/json", "{\"defaultName\":\"Admin store\"," + CONNECTION.substring(1) + "}"), 201)
				.getArray("data").getObject(0).getString("id");
		String location = object(post(BI + "/coslocations/" + connection, "application/json", "{\"defaultName\":\"Archive\",\"bucket\":\"archive\","
				+ "\"prefix\":\"admin\"}"), 201).getArray("data").getObject(0).getString("id");
		assertEquals(List.of("archive", "reports"), names(get(BI + "/cos/" + connection + "/buckets"), "name"));
		String files = BI + "/coslocations/" + location + "/files";
		assertEquals("admin/y.csv", object(post(files + "?fileName=y.csv", "text/csv", "y,1\n"), 202).getString("key"));
		// The upload is synchronous, so the object is already in the store when the reply arrives
		// and no polling is needed.
		assertEquals("y,1\n", Files.readString(STORE.resolve("archive/admin/y.csv")));
		assertEquals(List.of("y.csv"), names(get(files), "displayName"));
		assertEquals("OK", object(get(BI + "/coslocations/" + location + "/test"), 200).getString("ok"));
		// a record the admin service does not hold
		assertEquals(404, get(BI + "/coslocations/i" + "0".repeat(32) + "/files").statusCode());
	}
}
