/*
 * Stand-in for BI services outside this repository that the prediction service and the public API facade call over
 * /bi/v1 (the gateway sends /bi/v1/datasets, /bi/v1/smarts, /bi/v1/metadata, /bi/v1/plugins and /bi/v1/perspectives here).
 * It answers only from what it was given:
 *  - PUT <path> stores a JSON document, GET <path> returns it (404 if none), DELETE <path> removes it;
 *    e.g. /metadata/modules/{id}, /metadata/modules/{id}/joingraph, /metadata/base_modules/{id},
 *    /objects/{id} (query string ignored), /smarts/module/{id}.
 *  - PUT /datasets/{id} with {"columns":[{"id":..,"type":"categorical"|"continuous"}],"rows":[[..],..]}
 *    uploads a data set; POST /datasets/{id}/data (multipart part "querySpec": projections,
 *    sampling {rowCount, seed}) returns its rows, projected and sampled, as a JSON result set.
 *  - POST /smarts/module with a module document returns the smarts module stored under the
 *    module's "id" (/smarts/module/{id}).
 *  - POST /smarts/insights/influencers returns the document stored under
 *    /smarts/insights/influencers/{moduleId} ({"status":{..},"recommendation":{"recommendedFields":[..]}}),
 *    without the target field itself among the recommended fields.
 * For the public API facade (/bi/v1 paths no service of this repository serves):
 *  - GET of a collection (/metadata/tasks, /perspectives: a JSON array; /plugins/themes, /plugins/extensions:
 *    {"objects":[..]}) lists the documents stored below it; query parameters other than "fields" select the
 *    documents whose property of that name has that value (e.g. lensable=true).
 *  - PUT /metadata/base_modules/files/{id}?filename=..&async=.. uploads a data file: a CSV (text/csv) becomes the
 *    data set /datasets/{id} (columns named by its first line, continuous where every value is a number), and a task
 *    /metadata/tasks/{taskId} records the upload (state SUCCESS, or FAILED for a file it cannot read).
 *  - POST /plugins/themes or /plugins/extensions with a zip stores the theme or extension named by the "name" of
 *    the zip's spec.json, under /plugins/{themes|extensions}/{name}.
 */
package biservices.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@WebServlet(urlPatterns = "/*")
@MultipartConfig
public class BIServicesStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String FILES = "/metadata/base_modules/files/";
	/** The collections listed by GET, with the member their list is wrapped in ("" for a bare array). */
	private static final Map<String, String> COLLECTIONS = Map.of("/metadata/tasks", "", "/perspectives", "",
			"/plugins/themes", "objects", "/plugins/extensions", "objects");

	private final Map<String, JsonNode> documents = new ConcurrentHashMap<>();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JsonNode document = documents.get(path(req));
		if (document == null && COLLECTIONS.containsKey(path(req))) {
			list(req, resp);
		} else if (document == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "Not found: " + path(req));
		} else {
			json(resp, document);
		}
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (path(req).startsWith(FILES)) {
			upload(path(req).substring(FILES.length()), req, resp);
			return;
		}
		documents.put(path(req), read(req.getInputStream()));
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setStatus(documents.remove(path(req)) == null ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_NO_CONTENT);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String[] segments = path(req).substring(1).split("/");
		if (segments.length == 3 && "datasets".equals(segments[0]) && "data".equals(segments[2])) {
			queryDataset(segments[1], req, resp);
		} else if (segments.length == 2 && "smarts".equals(segments[0]) && "module".equals(segments[1])) {
			JsonNode module = read(req.getInputStream());
			lookup(resp, "/smarts/module/" + module.path("id").asText());
		} else if (segments.length == 3 && "smarts".equals(segments[0]) && "influencers".equals(segments[2])) {
			influencers(read(req.getInputStream()), resp);
		} else if (segments.length == 2 && "plugins".equals(segments[0]) && COLLECTIONS.containsKey(path(req))) {
			plugin(req, resp);
		} else {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "No such service: " + path(req));
		}
	}

	/** Lists the documents stored directly below a collection, selected by the query parameters. */
	private void list(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String prefix = path(req) + "/";
		ArrayNode items = MAPPER.createArrayNode();
		new TreeMap<>(documents).forEach((key, document) -> {
			if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0 && selected(req, document)) {
				items.add(document);
			}
		});
		String wrapper = COLLECTIONS.get(path(req));
		json(resp, wrapper.isEmpty() ? items : MAPPER.createObjectNode().set(wrapper, items));
	}

	private static boolean selected(HttpServletRequest req, JsonNode document) {
		for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
			if (!"fields".equals(parameter.getKey()) && !parameter.getValue()[0].equals(document.path(parameter.getKey()).asText())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uploads a data file to a data set: a CSV's first line names the columns, the others are the rows. The upload
	 * is recorded as a finished task, which is answered (202 for an asynchronous upload).
	 */
	private void upload(String datasetId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String taskId = UUID.randomUUID().toString().replace("-", "");
		ObjectNode task = MAPPER.createObjectNode().put("id", taskId).put("type", "upload").put("datasetId", datasetId)
				.put("filename", req.getParameter("filename"));
		String contentType = String.valueOf(req.getContentType());
		if (contentType.startsWith("text/csv")) {
			List<String> lines = new ArrayList<>();
			for (String line : new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\r?\\n")) {
				if (!line.isBlank()) {
					lines.add(line);
				}
			}
			ObjectNode dataset = MAPPER.createObjectNode();
			ArrayNode columns = dataset.putArray("columns");
			ArrayNode rows = dataset.putArray("rows");
			String[] names = lines.isEmpty() ? new String[0] : lines.get(0).split(",", -1);
			boolean[] numeric = new boolean[names.length];
			Arrays.fill(numeric, true);
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
				String[] values = line.split(",", -1);
				ArrayNode row = rows.addArray();
				for (int i = 0; i < names.length; i++) {
					String value = i < values.length ? values[i].trim() : "";
					numeric[i] &= value.matches("-?\\d+(\\.\\d+)?");
					row.add(value);
				}
			}
			for (int i = 0; i < names.length; i++) {
				columns.addObject().put("id", names[i].trim()).put("type", numeric[i] ? "continuous" : "categorical");
			}
			for (JsonNode row : rows) {
				for (int i = 0; i < names.length; i++) {
					if (numeric[i]) {
						((ArrayNode) row).set(i, MAPPER.getNodeFactory().numberNode(Double.parseDouble(row.get(i).asText())));
					}
				}
			}
			documents.put("/datasets/" + datasetId, dataset);
			task.put("state", "SUCCESS").put("rowCount", rows.size());
		} else {
			task.put("state", "FAILED").put("message", "Cannot read a file of type " + contentType);
		}
		documents.put("/metadata/tasks/" + taskId, task);
		resp.setHeader("Location", "/bi/v1/metadata/tasks/" + taskId);
		json(resp, "true".equals(req.getParameter("async")) ? HttpServletResponse.SC_ACCEPTED : HttpServletResponse.SC_OK, task);
	}

	/** Stores a theme or extension zip under the name its spec.json gives. */
	private void plugin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JsonNode spec = null;
		try (ZipInputStream zip = new ZipInputStream(req.getInputStream())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals("spec.json") || entry.getName().endsWith("/spec.json")) {
					spec = MAPPER.readTree(zip.readAllBytes());
				}
			}
		}
		if (spec == null || !spec.path("name").isTextual()) {
			error(resp, HttpServletResponse.SC_BAD_REQUEST, "The zip holds no spec.json with a name");
			return;
		}
		String key = path(req) + "/" + spec.get("name").asText();
		ObjectNode plugin = MAPPER.createObjectNode().put("name", spec.get("name").asText())
				.put("type", path(req).substring("/plugins/".length(), path(req).length() - 1)).setAll((ObjectNode) spec);
		plugin.putObject("_meta").putObject("links").putObject("self").put("url", "/bi/v1" + key);
		documents.put(key, plugin);
		resp.setHeader("Location", "/bi/v1" + key);
		resp.setStatus(HttpServletResponse.SC_CREATED);
	}

	private void lookup(HttpServletResponse resp, String key) throws IOException {
		JsonNode document = documents.get(key);
		if (document == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "Not found: " + key);
		} else {
			json(resp, document);
		}
	}

	private void influencers(JsonNode payload, HttpServletResponse resp) throws IOException {
		String key = "/smarts/insights/influencers/" + payload.path("moduleId").asText();
		JsonNode stored = documents.get(key);
		if (stored == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "Not found: " + key);
			return;
		}
		String target = payload.path("targetFieldIDForExpression").asText();
		ArrayNode fields = MAPPER.createArrayNode();
		for (JsonNode field : stored.path("recommendation").path("recommendedFields")) {
			if (!target.equals(field.path("fieldIDForExpression").asText())) {
				fields.add(field);
			}
		}
		if (payload.path("numResults").asInt(-1) >= 0 && fields.size() > payload.get("numResults").asInt()) {
			ArrayNode limited = MAPPER.createArrayNode();
			for (int i = 0; i < payload.get("numResults").asInt(); i++) {
				limited.add(fields.get(i));
			}
			fields = limited;
		}
		ObjectNode answer = stored.deepCopy();
		answer.with("recommendation").set("recommendedFields", fields);
		json(resp, answer);
	}

	/**
	 * Answers a query of an uploaded data set: the projected columns, in the order asked, of a sample
	 * of at most sampling.rowCount rows (drawn with sampling.seed).
	 */
	private void queryDataset(String datasetId, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		JsonNode dataset = documents.get("/datasets/" + datasetId);
		if (dataset == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "No data set " + datasetId);
			return;
		}
		Part part = req.getPart("querySpec");
		if (part == null) {
			error(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing querySpec part");
			return;
		}
		JsonNode spec = read(part.getInputStream());

		Map<String, Integer> columnIndex = new LinkedHashMap<>();
		JsonNode columns = dataset.path("columns");
		for (int i = 0; i < columns.size(); i++) {
			columnIndex.put(columns.get(i).path("id").asText(), i);
		}
		List<Integer> projected = new ArrayList<>();
		for (JsonNode projection : spec.path("projections")) {
			Integer index = columnIndex.get(projection.asText());
			if (index == null) {
				error(resp, HttpServletResponse.SC_BAD_REQUEST, "Unknown data item " + projection.asText());
				return;
			}
			projected.add(index);
		}

		List<JsonNode> rows = new ArrayList<>();
		dataset.path("rows").forEach(rows::add);
		JsonNode sampling = spec.path("sampling");
		int rowCount = sampling.path("rowCount").asInt(rows.size());
		boolean hasNext = false;
		if (rows.size() > rowCount) {
			Collections.shuffle(rows, new Random(sampling.path("seed").asLong(0)));
			rows = rows.subList(0, rowCount);
			hasNext = true;
		}

		ObjectNode result = MAPPER.createObjectNode();
		ArrayNode dataItems = result.putArray("dataItems");
		List<Map<String, Integer>> categoryIndexes = new ArrayList<>();
		for (int index : projected) {
			JsonNode column = columns.get(index);
			String id = column.path("id").asText();
			ObjectNode dataItem = dataItems.addObject();
			ObjectNode itemClass = dataItem.putObject("itemClass");
			itemClass.put("id", id);
			itemClass.putArray("h").addObject().put("u", id).put("d", column.path("label").asText(id));
			Map<String, Integer> categories = null;
			if (!"continuous".equals(column.path("type").asText())) {
				categories = new LinkedHashMap<>();
				ArrayNode items = dataItem.putArray("items");
				for (JsonNode row : rows) {
					String value = row.get(index).asText();
					if (!categories.containsKey(value)) {
						categories.put(value, categories.size());
						items.addObject().putArray("t").addObject().put("u", id + "." + value).put("d", value);
					}
				}
			}
			categoryIndexes.add(categories);
		}
		ArrayNode data = result.putArray("data");
		for (JsonNode row : rows) {
			ArrayNode pt = data.addObject().putArray("pt");
			for (int p = 0; p < projected.size(); p++) {
				JsonNode value = row.get(projected.get(p));
				Map<String, Integer> categories = categoryIndexes.get(p);
				if (categories != null) {
					pt.add(categories.get(value.asText()));
				} else if (value == null || value.isNull()) {
					pt.addObject();
				} else {
					pt.addObject().put("v", value.asDouble());
				}
			}
		}
		result.put("hasNext", hasNext);
		json(resp, result);
	}

	private static String path(HttpServletRequest req) {
		String path = req.getPathInfo();
		return path == null || path.isEmpty() ? "/" : path;
	}

	private static JsonNode read(InputStream in) throws IOException {
		return MAPPER.readTree(in);
	}

	private static void json(HttpServletResponse resp, JsonNode body) throws IOException {
		json(resp, HttpServletResponse.SC_OK, body);
	}

	private static void json(HttpServletResponse resp, int status, JsonNode body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		MAPPER.writeValue(resp.getOutputStream(), body);
	}

	private static void error(HttpServletResponse resp, int status, String message) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		ObjectNode body = MAPPER.createObjectNode();
		body.put("code", status);
		body.put("message", message);
		MAPPER.writeValue(resp.getOutputStream(), body);
	}
}
