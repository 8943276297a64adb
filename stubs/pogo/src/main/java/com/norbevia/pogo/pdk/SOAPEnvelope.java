/*
 * Stand-in for the dispatcher plug-in API (pogo): a SOAP 1.1 envelope held as a dom4j document.
 * Holds only what this program's plug-ins and the dispatcher stand-in use.
 */
package com.norbevia.pogo.pdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class SOAPEnvelope {

	public static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
	public static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
	public static final Namespace NS_XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	public static final Namespace NS_XSD = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");

	public static final QName XSI_TYPE = QName.get("type", NS_XSI);
	public static final QName XSI_NIL = QName.get("nil", NS_XSI);
	public static final QName SOAP_ENC_ARRAYTYPE = QName.get("arrayType", NS_SOAP_ENC);
	public static final String SOAP_ENC_ARRAY = NS_SOAP_ENC.getPrefix() + ":Array";

	protected final Document document;

	/** An empty envelope: Envelope with an empty Header and Body. */
	public SOAPEnvelope() {
		document = DocumentHelper.createDocument();
		Element envelope = document.addElement(QName.get("Envelope", NS_SOAP_ENV));
		envelope.add(NS_SOAP_ENC);
		envelope.add(NS_XSI);
		envelope.add(NS_XSD);
		envelope.addElement(QName.get("Header", NS_SOAP_ENV));
		envelope.addElement(QName.get("Body", NS_SOAP_ENV));
	}

	protected SOAPEnvelope(Document document) {
		this.document = document;
	}

	protected static Document read(InputStream in) throws IOException {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return reader.read(in);
		} catch (DocumentException | org.xml.sax.SAXException e) {
			throw new IOException("Not a SOAP envelope: " + e.getMessage(), e);
		}
	}

	public Document getDocument() {
		return document;
	}

	/** The Header element, created when the envelope has none. */
	public Element getHeader() {
		Element root = document.getRootElement();
		Element header = root.element(QName.get("Header", NS_SOAP_ENV));
		if (header == null) {
			header = DocumentHelper.createElement(QName.get("Header", NS_SOAP_ENV));
			root.content().add(0, header);
		}
		return header;
	}

	public Element getBody() {
		return document.getRootElement().element(QName.get("Body", NS_SOAP_ENV));
	}

	public void writeAsXML(Writer writer) throws IOException {
		XMLWriter xmlWriter = new XMLWriter(writer);
		xmlWriter.write(document);
		xmlWriter.flush();
	}

	public String asXML() {
		return document.asXML();
	}
}
