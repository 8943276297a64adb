/*
 * Stand-in for BI services outside this repository that the prediction service calls over /bi/v1
 * (the gateway sends /bi/v1/datasets, /bi/v1/smarts, /bi/v1/metadata and /bi/v1/objects here).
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
 */
package biservices.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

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

	private final Map<String, JsonNode> documents = new ConcurrentHashMap<>();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		JsonNode document = documents.get(path(req));
		if (document == null) {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "Not found: " + path(req));
		} else {
			json(resp, document);
		}
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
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
		} else {
			error(resp, HttpServletResponse.SC_NOT_FOUND, "No such service: " + path(req));
		}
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
		resp.setStatus(HttpServletResponse.SC_OK);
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
