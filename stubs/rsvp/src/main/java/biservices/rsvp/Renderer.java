/*
 * Stand-in for the RSVP report process: what it answers, from what it was given.
 *  - The two configurations must be well-formed XML; until both are in, bus requests answer 503.
 *  - A bus request runSpecification of a report specification is rendered: each page of the layout (reportPages/page)
 *    as <div class="page" id="NAME"> holding the page's static texts (staticValue) as paragraphs. The answer is an
 *    asynchReply, complete, whose output page is the whole output; its <base href> is where the report cache serves
 *    it: /bi/v1/reports/active/rc/local:rsvp/FILE/0/0/content/ (FILE: the file name in the web form of base64), each
 *    page being the part of its name. The output is kept for the passport of the request (CAM/CAMPassport/id).
 *  - Other bus requests, and requests that are not SOAP, are answered with a SOAP fault.
 *  - A cached output is given to the passport it was rendered for only (403 to another, 404 if unknown).
 */
package biservices.rsvp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Renderer {

	private static final String SOAP = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:rns1=\"http://developer.norbevia.com/schemas/reportService/1\"><SOAP-ENV:Body>";
	private static final int KEPT_OUTPUTS = 200;

	/** An answer of the process. */
	static final class Answer {
		final int status;
		final String reason;
		final String contentType;
		final byte[] body;

		Answer(int status, String reason, String contentType, String body) {
			this.status = status;
			this.reason = reason;
			this.contentType = contentType;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}

		static Answer text(int status, String reason, String text) {
			return new Answer(status, reason, "text/plain; charset=UTF-8", text);
		}
	}

	private static final class Output {
		final String passport;
		final String content;
		final Map<String, String> parts = new LinkedHashMap<>();

		Output(String passport, String content) {
			this.passport = passport;
			this.content = content;
		}
	}

	private final Map<String, String> configurations = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, Output> outputs = Collections.synchronizedMap(new LinkedHashMap<String, Output>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Output> eldest) {
			return size() > KEPT_OUTPUTS;
		}
	});

	Answer configure(String name, byte[] document) {
		try {
			parse(document, false);
		} catch (Exception e) {
			return Answer.text(400, "Bad Request", "The " + name + " document is not well-formed XML: " + e.getMessage());
		}
		configurations.put(name, new String(document, StandardCharsets.UTF_8));
		return Answer.text(200, "OK", "");
	}

	Answer bus(byte[] request) {
		if (!configurations.containsKey("config") || !configurations.containsKey("cclconfiguration")) {
			return Answer.text(503, "Service Unavailable", "The report process is not configured yet.");
		}
		Element operation;
		String passport;
		try {
			Element envelope = parse(request, true).getDocumentElement();
			Element body = child(envelope, "Body");
			operation = body == null ? null : firstElement(body);
			if (operation == null) {
				return fault("Client", "rsvInvalidRequest", "RSV-BBP-0001 The request is not a SOAP envelope with a body.");
			}
			passport = text(child(child(child(child(child(envelope, "Header"), "biBusHeader"), "CAM"), "CAMPassport"), "id"));
		} catch (Exception e) {
			return fault("Client", "rsvInvalidRequest", "RSV-BBP-0001 The request is not a SOAP envelope: " + e.getMessage());
		}
		Element specification = child(operation, "specification");
		String spec = text(child(specification, "value"));
		if (!"runSpecification".equals(operation.getLocalName()) || spec == null
				|| !specification.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type").endsWith("reportServiceReportSpecification")) {
			return fault("Client", "rsvUnsupportedRequest", "RSV-BBP-0002 This report process renders report specifications (runSpecification) only.");
		}
		String file = UUID.randomUUID() + ".html";
		String output;
		try {
			output = render(parse(spec.getBytes(StandardCharsets.UTF_8), false), file, passport);
		} catch (Exception e) {
			return fault("Client", "rsvInvalidSpecification", "RSV-SRV-0042 The specification cannot be rendered: " + e.getMessage());
		}
		return new Answer(200, "OK", "text/xml; charset=UTF-8", SOAP + "<rns1:runSpecificationResponse><result xsi:type=\"bus:asynchReply\">"
				+ "<status xsi:type=\"xsd:string\">complete</status>"
				+ "<details xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:asynchDetail[1]\"><item xsi:type=\"bus:asynchDetailReportOutput\">"
				+ "<outputPages xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[1]\"><item xsi:type=\"xsd:string\">" + escape(output)
				+ "</item></outputPages></item></details></result></rns1:runSpecificationResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	Answer cached(String passport, String file, String part) {
		if (file == null) {
			return Answer.text(400, "Bad Request", "The request names no file (f).");
		}
		Output output = outputs.get(file);
		if (output == null) {
			return Answer.text(404, "Not Found", "No output " + file + " is kept.");
		}
		if (!output.passport.equals(passport)) {
			return Answer.text(403, "Forbidden", "The output " + file + " belongs to another session.");
		}
		String content = part == null ? output.content : output.parts.get(part);
		if (content == null) {
			return Answer.text(404, "Not Found", "The output " + file + " has no part " + part + ".");
		}
		return new Answer(200, "OK", "text/html; charset=UTF-8", content);
	}

	/** The pages of the report's layout with their static texts; kept as an output of the passport, if any. */
	private String render(Document spec, String file, String passport) {
		String web64 = Base64.getEncoder().encodeToString(file.getBytes(StandardCharsets.UTF_8)).replace('+', '*').replace('/', '-').replace('=', '_');
		StringBuilder html = new StringBuilder("<html><head><base href=\"/bi/v1/reports/active/rc/local:rsvp/").append(web64)
				.append("/0/0/content/\"/></head><body>");
		Map<String, String> parts = new LinkedHashMap<>();
		NodeList pages = spec.getElementsByTagName("page");
		for (int i = 0; i < pages.getLength(); i++) {
			Element page = (Element) pages.item(i);
			StringBuilder div = new StringBuilder("<div class=\"page\" id=\"").append(escape(page.getAttribute("name"))).append("\">");
			NodeList texts = page.getElementsByTagName("staticValue");
			for (int j = 0; j < texts.getLength(); j++) {
				div.append("<p>").append(escape(texts.item(j).getTextContent())).append("</p>");
			}
			div.append("</div>");
			parts.put(page.getAttribute("name"), div.toString());
			html.append(div);
		}
		html.append("</body></html>");
		if (passport != null) {
			Output kept = new Output(passport, html.toString());
			kept.parts.putAll(parts);
			outputs.put(file, kept);
		}
		return html.toString();
	}

	private static Answer fault(String code, String errorCode, String message) {
		return new Answer(500, "Internal Server Error", "text/xml; charset=UTF-8", SOAP + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:" + code
				+ "</faultcode><faultstring>" + escape(message) + "</faultstring><detail><bus:exception xsi:type=\"bus:exception\">"
				+ "<severity xsi:type=\"xsd:string\">error</severity><errorCode xsi:type=\"xsd:string\">" + errorCode + "</errorCode>"
				+ "<message xsi:type=\"bus:faultMessage\"><messageString xsi:type=\"xsd:string\">" + escape(message)
				+ "</messageString></message></bus:exception></detail></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	private static Document parse(byte[] xml, boolean namespaces) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(namespaces);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The first child element of that local name, or null (also for a null parent). */
	private static Element child(Element parent, String localName) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
