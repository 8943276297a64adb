/*
 * Stand-in for the dispatcher's report service (reportService), answering from what it was given: the request and
 * the objects of the Content Manager store.
 *  - A report's model is the object its specification's modelPath names, and that object's specification is the
 *    model: named elements in any nesting, e.g. <model><dataSource name="sales" signon="prompt"
 *    cubeSchemaUpdatedOn=".." cubeDataUpdatedOn=".."/><namespace name="Sales"><querySubject name="Products">
 *    <queryItem name="Product line"><value>Camping Equipment</value>..</queryItem>..; the expression
 *    [Sales].[Products].[Product line] stands for the values of that item.
 *  - A data source with signon="prompt" needs the parameter values credential:NAME:username and
 *    credential:NAME:password; without them getParameters and runSpecification answer the sign-on prompt (report
 *    status prompting, the prompt page as output).
 *  - query answers the object (the properties its options ask for); getParameters the parameters (?name?) of the
 *    report's queries; runSpecification of a metadata request the model of its connection, as output and report
 *    metadata; of a report specification it runs the first list of the layout: the values of its data item
 *    (a model expression, or caption([item]) of another item), kept by the query's detail filters of string
 *    compares, sorted by the list's sort, at most rowsPerPage, as an output Document (DATA/PAGE rows, CONTEXT-DATA);
 *    a query parameter without a value answers the generated default prompt page instead. normalizeSpecification
 *    answers the specification (given, or of the object) parsed and written again; add adds the object, whose
 *    specification must be well-formed XML.
 *  - Each of these is a conversation (tracking/conversationContext/id of the reply header): wait answers its reply
 *    again, cancel and release end it; waiting on a conversation that is not open is a fault.
 *  - getConfiguration answers the properties asked for from the stand-in's settings (reportService.NAME).
 */
package biservices.dispatcher;

import biservices.dispatcher.cam.Settings;
import biservices.dispatcher.cm.Caller;
import biservices.dispatcher.cm.CmFault;
import biservices.dispatcher.cm.ContentManagerService;
import biservices.dispatcher.soap.Bus;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ReportServer {

	private static final Pattern PARAMETER = Pattern.compile("\\?([^?\\s]+)\\?");
	private static final Pattern MODEL_PATH = Pattern.compile("\\[([^\\]]*)\\]");
	private static final Pattern CAPTION = Pattern.compile("caption\\(\\s*\\[(.+)\\]\\s*\\)");
	private static final int OPEN_CONVERSATIONS = 1000;

	private final ContentManagerService cm;
	private final Settings settings;
	/** conversation id -> its reply (JSON text: serializing a reply consumes its type keys) */
	private final Map<String, String> conversations = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > OPEN_CONVERSATIONS;
		}
	});

	private final ReportServerInteractiveRequests interactive = new ReportServerInteractiveRequests(conversations);

	ReportServer(ContentManagerService cm, Settings settings) {
		this.cm = cm;
		this.settings = settings;
	}

	/** The result of a report service operation; the reply header gets the conversation of an asynchronous one. */
	Object call(Bus.Call call, Caller c, JsonObject replyHeader) throws CmFault {
		Map<String, Object> p = call.params;
		JsonArray details;
		switch (call.operation) {
		case "getConfiguration":
			return configuration((List<?>) p.get("properties"));
		case "wait":
			return reply(conversation(call.header, false), replyHeader);
		case "cancel":
		case "release":
			conversation(call.header, true);
			return null;
		case "query":
			details = new JsonArray(reportObject(cm.query(c, (String) p.get("objectPath"), stringList(option(p, "properties")), null, null),
					(String) p.get("objectPath")));
			break;
		case "getParameters":
			details = parameters(c, specificationOf(c, (String) p.get("objectPath")), values(p));
			break;
		case "runSpecification":
			details = run(c, (Map<?, ?>) p.get("specification"), values(p));
			break;
		case "normalizeSpecification":
			details = normalize(c, p);
			break;
		case "add":
			details = add(c, p);
			break;
		default:
			details = new JsonArray();
			break;
		}
		JsonObject primary = new JsonObject();
		for (String name : new String[] { "objectPath", "specification", "options" }) {
			if (p.get(name) != null && (!"options".equals(name) || p.get(name) instanceof List)) {
				// the request's specification goes back as the primary request's (an array)
				primary.put(name, "specification".equals(name) ? new JsonArray(p.get(name)) : p.get(name));
			}
		}
		JsonObject reply = new JsonObject().set("status", "complete").set("primaryRequest", primary).set("details", details);
		String id = UUID.randomUUID().toString();
		conversations.put(id, reply.toString());
		interactive.opened(id, c, p.get("objectPath") instanceof String ? (String) p.get("objectPath") : call.operation);
		return reply(id, replyHeader);
	}

	private JsonObject reply(String conversation, JsonObject replyHeader) throws CmFault {
		replyHeader.put("tracking", new JsonObject().set("conversationContext", new JsonObject().set("id", conversation)));
		try {
			return JsonObject.parseString(conversations.get(conversation), false);
		} catch (IOException e) {
			throw new CmFault("rsvInternal", "RSV-SRV-0001 " + e.getMessage());
		}
	}

	/** The open conversation the request header names (ended if asked). */
	private String conversation(Map<?, ?> header, boolean end) throws CmFault {
		Object tracking = header == null ? null : header.get("tracking");
		Object context = tracking instanceof Map ? ((Map<?, ?>) tracking).get("conversationContext") : null;
		Object id = context instanceof Map ? ((Map<?, ?>) context).get("id") : null;
		if (id == null || (end ? conversations.remove(id) : conversations.get(id)) == null) {
			throw new CmFault("rsvConversationNotFound", "RSV-BBP-0027 The conversation " + id + " is not open.");
		}
		return (String) id;
	}

	private JsonObject configuration(List<?> names) {
		JsonArray properties = new JsonArray();
		for (Object name : names == null ? List.of() : names) {
			String value = settings.getProperties().getProperty("reportService." + name);
			if (value != null) {
				properties.add(new JsonObject().set("name", name).set("value", value));
			}
		}
		return new JsonObject().set("properties", properties);
	}

	// ---------------------------------------------------------------- requests

	private static JsonObject reportObject(List<JsonObject> found, String path) throws CmFault {
		if (found.isEmpty()) {
			throw new CmFault("rsvObjectNotFound", "RSV-SRV-0040 No object is found at " + path + ".");
		}
		return new JsonObject().set("type", "asynchDetailReportObject").set("report", found.get(0));
	}

	private JsonArray parameters(Caller c, Document spec, Map<String, String> values) throws CmFault {
		JsonArray prompt = signOn(model(c, spec), values);
		if (prompt != null) {
			return prompt;
		}
		JsonArray parameters = new JsonArray();
		for (String name : queryParameters(spec)) {
			parameters.add(new JsonObject().set("name", name).set("type", "xsdString").set("required", true).set("multivalued", false));
		}
		return new JsonArray(new JsonObject().set("type", "asynchDetailParameters").set("parameters", parameters));
	}

	private JsonArray run(Caller c, Map<?, ?> specification, Map<String, String> values) throws CmFault {
		if (specification == null || !(specification.get("value") instanceof String)) {
			throw new CmFault("rsvInvalidSpecification", "RSV-SRV-0042 The request has no specification.");
		}
		Document spec = parse((String) specification.get("value"));
		if ("reportServiceMetadataSpecification".equals(specification.get("type"))) {
			String connection = spec.getDocumentElement().getAttribute("connection");
			Document model = model(c, connection);
			if (model == null) {
				throw new CmFault("rsvModelNotFound", "RSV-SRV-0043 No model is found at " + connection + ".");
			}
			JsonArray prompt = signOn(model, values);
			if (prompt != null) {
				return prompt;
			}
			String text = write(model);
			return new JsonArray(new JsonObject().set("type", "asynchDetailReportOutput").set("outputPages", new JsonArray(text)),
					new JsonObject().set("type", "asynchDetailReportMetadata").set("metadata", text));
		}
		Document model = model(c, spec);
		JsonArray prompt = signOn(model, values);
		if (prompt != null) {
			return prompt;
		}
		return new JsonArray(new JsonObject().set("type", "asynchDetailReportOutput").set("outputPages", new JsonArray(runList(spec, model, values))));
	}

	private JsonArray normalize(Caller c, Map<String, Object> p) throws CmFault {
		Map<?, ?> given = (Map<?, ?>) p.get("specification");
		Document spec = given != null && given.get("value") instanceof String ? parse((String) given.get("value"))
				: specificationOf(c, (String) p.get("objectPath"));
		JsonObject normalized = new JsonObject().set("type", "reportServiceReportSpecification").set("value", write(spec));
		return new JsonArray(new JsonObject().set("type", "asynchDetailSpecification").set("specification", normalized));
	}

	private JsonArray add(Caller c, Map<String, Object> p) throws CmFault {
		Map<?, ?> object = (Map<?, ?>) p.get("object");
		if (object == null || p.get("parentPath") == null) {
			throw new CmFault("rsvInvalidRequest", "RSV-SRV-0044 The request names no object or parent.");
		}
		if (object.get("specification") instanceof String) {
			parse((String) object.get("specification"));
		}
		return new JsonArray(reportObject(cm.add(c, (String) p.get("parentPath"), List.of(object), (Map<?, ?>) p.get("options")), null));
	}

	// ---------------------------------------------------------------- the report run

	/** The output of the first list of the layout, or the generated prompt page for parameters without value. */
	private static String runList(Document spec, Document model, Map<String, String> values) throws CmFault {
		Document out = newDocument();
		Element document = (Element) out.appendChild(out.createElement("Document"));
		Element data = (Element) document.appendChild(out.createElement("DATA"));
		List<String> missing = new ArrayList<>(queryParameters(spec));
		missing.removeAll(values.keySet());
		if (!missing.isEmpty()) {
			Element page = (Element) data.appendChild(out.createElement("PAGE"));
			page.setAttribute("name", "generatedDefaultPromptPage");
			for (String name : missing) {
				((Element) page.appendChild(out.createElement("PROMPT"))).setAttribute("parameter", name);
			}
			return write(out);
		}
		Element list = first(spec.getDocumentElement(), "list");
		Element query = list == null ? null : named(spec.getDocumentElement(), "query", list.getAttribute("refQuery"));
		Element itemValue = list == null ? null : first(list, "dataItemValue");
		if (query == null || itemValue == null || model == null) {
			throw new CmFault("rsvInvalidSpecification", "RSV-SRV-0045 The report has no list of a query on a model.");
		}
		String item = itemValue.getAttribute("refDataItem");
		List<String> rows = new ArrayList<>(new LinkedHashSet<>(itemValues(query, item, model)));
		rows.removeIf(v -> !kept(query, item, v));
		Element sort = first(list, "sortItem");
		if (sort != null) {
			rows.sort("descending".equals(sort.getAttribute("sortOrder")) ? Collections.reverseOrder() : null);
		}
		String perPage = list.getAttribute("rowsPerPage");
		if (!perPage.isEmpty() && rows.size() > Long.parseLong(perPage)) {
			rows = rows.subList(0, (int) Long.parseLong(perPage));
		}
		Element page = (Element) data.appendChild(out.createElement("PAGE"));
		Element pageOfList = (Element) ancestor(list, "page");
		page.setAttribute("name", pageOfList == null ? "" : pageOfList.getAttribute("name"));
		Element table = (Element) page.appendChild(out.createElement("LST"));
		table.setAttribute("layoutClass", "list");
		Element contexts = (Element) document.appendChild(out.createElement("CONTEXT-DATA"));
		int ctx = 0;
		for (String row : rows) {
			Element r = (Element) table.appendChild(out.createElement("ROW"));
			r.setAttribute("layoutClass", "listColumns");
			Element cell = (Element) r.appendChild(out.createElement("CELL"));
			cell.setAttribute("layoutClass", "listColumnBody");
			Element text = (Element) cell.appendChild(out.createElement("TXT"));
			text.setAttribute("layoutClass", "textItem");
			text.setAttribute("ctx", Integer.toString(++ctx));
			text.setTextContent(row);
			Element cd = (Element) contexts.appendChild(out.createElement("CD"));
			cd.setAttribute("ctxId", Integer.toString(ctx));
			cd.setAttribute("useValue", row);
		}
		return write(out);
	}

	/** The values of a data item of the query: a model expression, or caption([item]) of another item. */
	private static List<String> itemValues(Element query, String item, Document model) throws CmFault {
		Element dataItem = named(query, "dataItem", item);
		Element expression = dataItem == null ? null : first(dataItem, "expression");
		String text = expression == null ? "" : expression.getTextContent().trim();
		Matcher caption = CAPTION.matcher(text);
		if (caption.matches()) {
			return itemValues(query, caption.group(1).replace("]]", "]"), model);
		}
		Element node = model.getDocumentElement();
		Matcher segment = MODEL_PATH.matcher(text);
		boolean any = false;
		while (node != null && segment.find()) {
			node = named(node, null, segment.group(1));
			any = true;
		}
		if (node == null || !any) {
			throw new CmFault("rsvInvalidExpression", "RSV-SRV-0046 The data item " + item + " names nothing of the model: " + text);
		}
		List<String> values = new ArrayList<>();
		NodeList children = node.getElementsByTagName("value");
		for (int i = 0; i < children.getLength(); i++) {
			values.add(children.item(i).getTextContent());
		}
		return values;
	}

	/** True if the value of the list's item passes every detail filter of string compares of the query. */
	private static boolean kept(Element query, String item, String value) {
		NodeList definitions = query.getElementsByTagName("filterDefinition");
		for (int i = 0; i < definitions.getLength(); i++) {
			Element definition = (Element) definitions.item(i);
			Element logical = first(definition, "filterOr");
			boolean or = logical != null;
			NodeList compares = definition.getElementsByTagName("filterStringCompare");
			boolean result = !or;
			for (int j = 0; j < compares.getLength(); j++) {
				Element compare = (Element) compares.item(j);
				boolean matches = compare(compare, item, query, value);
				result = or ? result || matches : result && matches;
			}
			if (compares.getLength() > 0 && !result) {
				return false;
			}
		}
		return true;
	}

	private static boolean compare(Element compare, String item, Element query, String value) {
		String ref = compare.getAttribute("refDataItem");
		Element refItem = named(query, "dataItem", ref);
		Element expression = refItem == null ? null : first(refItem, "expression");
		boolean ofItem = ref.equals(item) || (expression != null && CAPTION.matcher(expression.getTextContent().trim()).matches()
				&& CAPTION.matcher(expression.getTextContent().trim()).replaceFirst("$1").replace("]]", "]").equals(item));
		if (!ofItem) {
			return false;
		}
		Element filterValue = first(compare, "filterValue");
		String wanted = filterValue == null ? "" : filterValue.getTextContent();
		String v = value;
		if ("yes".equals(compare.getAttribute("caseInsensitive"))) {
			v = v.toLowerCase(Locale.ROOT);
			wanted = wanted.toLowerCase(Locale.ROOT);
		}
		switch (compare.getAttribute("operator")) {
		case "beginsWith":
			return v.startsWith(wanted);
		case "endsWith":
			return v.endsWith(wanted);
		case "equal":
			return v.equals(wanted);
		default:
			return v.contains(wanted);
		}
	}

	// ---------------------------------------------------------------- models, parameters, sign-on

	/** The parameters (?name?) of the report's queries, in order of appearance. */
	private static Set<String> queryParameters(Document spec) {
		Set<String> names = new LinkedHashSet<>();
		NodeList queries = spec.getElementsByTagName("queries");
		for (int i = 0; i < queries.getLength(); i++) {
			Matcher m = PARAMETER.matcher(queries.item(i).getTextContent());
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		return names;
	}

	/** The values of the request's parameterValues: name -> first use (or display) value. */
	private static Map<String, String> values(Map<String, Object> p) {
		Map<String, String> values = new LinkedHashMap<>();
		if (p.get("parameterValues") instanceof List) {
			for (Object o : (List<?>) p.get("parameterValues")) {
				Map<?, ?> pv = (Map<?, ?>) o;
				List<?> items = pv.get("value") instanceof List ? (List<?>) pv.get("value") : List.of();
				for (Object i : items) {
					Object v = ((Map<?, ?>) i).get("use") != null ? ((Map<?, ?>) i).get("use") : ((Map<?, ?>) i).get("display");
					if (v instanceof String && !((String) v).isEmpty()) {
						values.putIfAbsent((String) pv.get("name"), (String) v);
					}
				}
			}
		}
		return values;
	}

	/** The sign-on prompt for the first data source of the model that needs credentials not given, or null. */
	private static JsonArray signOn(Document model, Map<String, String> values) {
		if (model == null) {
			return null;
		}
		NodeList sources = model.getElementsByTagName("dataSource");
		for (int i = 0; i < sources.getLength(); i++) {
			Element source = (Element) sources.item(i);
			String prefix = "credential:" + source.getAttribute("name") + ":";
			if ("prompt".equals(source.getAttribute("signon")) && (!values.containsKey(prefix + "username") || !values.containsKey(prefix + "password"))) {
				Document page = newDocument();
				Element form = (Element) page.appendChild(page.createElement("form"));
				form.setAttribute("name", "signon");
				for (String field : new String[] { "username", "password" }) {
					Element input = (Element) form.appendChild(page.createElement("input"));
					input.setAttribute("name", prefix + field);
					input.setAttribute("type", "username".equals(field) ? "text" : "password");
				}
				return new JsonArray(new JsonObject().set("type", "asynchDetailReportStatus").set("status", "prompting"),
						new JsonObject().set("type", "asynchDetailReportOutput").set("outputPages", new JsonArray(write(page))));
			}
		}
		return null;
	}

	private Document model(Caller c, Document spec) throws CmFault {
		Element modelPath = first(spec.getDocumentElement(), "modelPath");
		return modelPath == null ? null : model(c, modelPath.getTextContent().trim());
	}

	private Document model(Caller c, String path) throws CmFault {
		if (path == null || path.isEmpty()) {
			return null;
		}
		List<JsonObject> found = cm.select(c, path);
		return found.isEmpty() || !(found.get(0).get("specification") instanceof String) ? null : parse(found.get(0).getString("specification"));
	}

	private Document specificationOf(Caller c, String path) throws CmFault {
		List<JsonObject> found = cm.select(c, path);
		if (found.isEmpty() || !(found.get(0).get("specification") instanceof String)) {
			throw new CmFault("rsvObjectNotFound", "RSV-SRV-0040 No report is found at " + path + ".");
		}
		return parse(found.get(0).getString("specification"));
	}

	// ---------------------------------------------------------------- helpers

	private static Object option(Map<String, Object> p, String name) {
		if (p.get("options") instanceof List) {
			for (Object o : (List<?>) p.get("options")) {
				if (o instanceof Map && name.equals(((Map<?, ?>) o).get("name"))) {
					return ((Map<?, ?>) o).get("value");
				}
			}
		}
		return null;
	}

	private static List<?> stringList(Object value) {
		return value instanceof List ? (List<?>) value : null;
	}

	private static Element first(Element in, String tag) {
		NodeList nodes = in.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	/** The first element below in (of the tag, or any tag if null) whose name attribute is the name. */
	private static Element named(Element in, String tag, String name) {
		NodeList nodes = in.getElementsByTagName(tag == null ? "*" : tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (name.equals(((Element) nodes.item(i)).getAttribute("name"))) {
				return (Element) nodes.item(i);
			}
		}
		return null;
	}

	private static Node ancestor(Node n, String tag) {
		for (Node a = n.getParentNode(); a != null; a = a.getParentNode()) {
			if (tag.equals(a.getNodeName())) {
				return a;
			}
		}
		return null;
	}

	private static Document parse(String xml) throws CmFault {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new CmFault("rsvInvalidSpecification", "RSV-SRV-0042 The specification is not well-formed XML: " + e.getMessage());
		}
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The document as text, without declaration and without the whitespace between elements. */
	private static String write(Document doc) {
		removeBlankText(doc.getDocumentElement());
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void removeBlankText(Node n) {
		for (Node child = n.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty() && n.getChildNodes().getLength() > 1) {
				n.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				removeBlankText(child);
			}
			child = next;
		}
	}
}
