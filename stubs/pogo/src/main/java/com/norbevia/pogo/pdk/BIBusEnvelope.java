/*
 * Stand-in for the dispatcher plug-in API (pogo): a bus request or response envelope, whose Header holds the
 * bus:biBusHeader (session variables, CAM passport, tracking). The dispatcher stand-in gives it the
 * cookies of the HTTP request that carried it.
 */
package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class BIBusEnvelope extends SOAPEnvelope {

	public static final Namespace NS_BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");

	private final Map<String, String> cookies = new HashMap<>();

	public BIBusEnvelope() {
		super();
		document.getRootElement().add(NS_BUS);
	}

	private BIBusEnvelope(Document document) {
		super(document);
	}

	public static BIBusEnvelope parse(InputStream in) throws IOException {
		return new BIBusEnvelope(read(in));
	}

	/** The cookies of the HTTP request that carried this envelope. */
	public void setCookies(Map<String, String> requestCookies) {
		cookies.putAll(requestCookies);
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	/** The bus:biBusHeader element of the Header, or null. */
	public Element getBiBusHeader() {
		for (Element e : getHeader().elements()) {
			if ("biBusHeader".equals(e.getName())) {
				return e;
			}
		}
		return null;
	}

	/** Replaces the other envelope's biBusHeader with a copy of this one's; the cookies go with it. */
	public void copyBiBusHeaderTo(BIBusEnvelope other) {
		other.cookies.putAll(cookies);
		Element header = other.getHeader();
		Element old = other.getBiBusHeader();
		if (old != null) {
			header.remove(old);
		}
		Element mine = getBiBusHeader();
		if (mine != null) {
			header.add(mine.createCopy());
		}
	}

	/**
	 * The value of a cookie of the carrying request. A passport sent in the header (CAM/CAMPassport/id, as trusted
	 * callers send it) stands for the cam_passport cookie.
	 */
	public String getCookieValue(String name) {
		String value = cookies.get(name);
		if (value == null && "cam_passport".equalsIgnoreCase(name)) {
			value = headerText("CAM", "CAMPassport", "id");
		}
		return value;
	}

	/** The text at a path of child names below the biBusHeader, or null. */
	public String headerText(String... path) {
		Element e = getBiBusHeader();
		for (int i = 0; e != null && i < path.length; i++) {
			e = child(e, path[i]);
		}
		return e == null ? null : e.getTextTrim();
	}

	/** The first child with this local name, whatever its namespace. */
	public static Element child(Element parent, String localName) {
		for (Element e : parent.elements()) {
			if (localName.equals(e.getName())) {
				return e;
			}
		}
		return null;
	}
}
