/*
 * Stand-in for the dispatcher: one bus request as received over HTTP: its SOAP action, envelope (attachments of a
 * multipart/related request inlined as base64 text where the envelope refers to them) and cookies.
 */
package biservices.dispatcher.soap;

import com.ibm.bi.soap.services.BibusSoapAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public final class BusRequest {

	public final String soapAction;
	/** The service of the SOAP action (contentManagerService, ...), or null. */
	public final String service;
	public final byte[] envelope;
	public final Map<String, String> cookies = new HashMap<>();

	public BusRequest(HttpServletRequest request) throws IOException {
		soapAction = request.getHeader("SOAPAction");
		service = soapAction == null ? null : new BibusSoapAction(soapAction).getService();
		if (request.getCookies() != null) {
			for (Cookie c : request.getCookies()) {
				cookies.put(c.getName(), c.getValue());
			}
		}
		byte[] body = readAll(request.getInputStream());
		String contentType = request.getContentType();
		envelope = contentType != null && contentType.toLowerCase().startsWith("multipart/") ? inline(body, boundary(contentType)) : body;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			String p = part.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				return p.substring(9).replace("\"", "");
			}
		}
		throw new IllegalArgumentException("multipart request without boundary");
	}

	/** The first part (the envelope), with each href="cid:…" element given the base64 text of that part. */
	private static byte[] inline(byte[] body, String boundary) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		byte[] envelope = null;
		Map<String, byte[]> parts = new HashMap<>();
		Map<String, String> types = new HashMap<>();
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (text.startsWith("--", start)) {
				break;
			}
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = text.substring(start, headersEnd);
			byte[] content = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (envelope == null) {
				envelope = content;
			} else {
				parts.put(contentId(headers), content);
				types.put(contentId(headers), header(headers, "Content-Type"));
			}
			pos = next + 2;
		}
		if (envelope == null) {
			throw new IOException("multipart request without parts");
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new ByteArrayInputStream(envelope));
			for (Element e : doc.getRootElement().selectNodes("//*[starts-with(@href,'cid:')]").stream().map(Element.class::cast)
					.toArray(Element[]::new)) {
				Attribute href = e.attribute("href");
				String id = href.getValue().substring(4);
				byte[] data = parts.get(id);
				e.remove(href);
				if (data != null) {
					e.setText(Base64.getEncoder().encodeToString(data));
					// the data property of an object: its part's MIME type is the object's dataType
					Element prop = e.getParent();
					Attribute type = prop == null ? null : prop.attribute("type");
					if (type != null && "data".equals(prop.getName()) && prop.getParent().element("dataType") == null && types.get(id) != null) {
						Element dataType = prop.getParent().addElement(new QName("dataType", prop.getNamespace()));
						dataType.addAttribute(type.getQName(), type.getValue().replace("base64BinaryProp", "tokenProp"));
						dataType.addElement(e.getQName()).setText(types.get(id));
					}
				}
			}
			return doc.asXML().getBytes(StandardCharsets.UTF_8);
		} catch (DocumentException | org.xml.sax.SAXException e) {
			throw new IOException("Not a SOAP envelope: " + e.getMessage(), e);
		}
	}

	private static String contentId(String headers) {
		String id = header(headers, "Content-Id");
		return id == null ? "" : id.replace("<", "").replace(">", "");
	}

	private static String header(String headers, String name) {
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}
}
