/*
 * Builds a name-to-Method table from a service XML file. The public load opens a UTF-8 stream
 * reader and closes it in a finally block. The private load reads one method element per child of
 * the root, and parseParam, parseReturn and parseType fill in each method's parameters and return
 * type from schemas in the type library.
 */
package com.ibm.bi.soap.services;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;

import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.Schema;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.xml.DefaultNamespace;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Loads SOAP method definitions from an XML service description.
 */
public class ServiceLoader {

	public HashMap<String, Method> load(TypeLibrary typeLib, InputStream is) throws XMLStreamException {
		XMLStreamReader reader = XmlStreamUtils.getInputFactory().createXMLStreamReader(is, "utf-8");
		try {
			return load(typeLib, reader);
		} finally {
			XmlStreamUtils.closeReader(reader);
		}
	}

	private HashMap<String, Method> load(TypeLibrary typeLib, XMLStreamReader reader) throws XMLStreamException {
		HashMap<String, Method> methods = new HashMap<>();
		// The first nextTag moves onto the root element. If two methods share a name, the later
		// one replaces the earlier one in the map.
		reader.nextTag();
		while (reader.nextTag() != END_ELEMENT) {
			String name = reader.getAttributeValue(null, "name");
			String prefix = reader.getAttributeValue(null, "namespace");
			// The namespace attribute holds a prefix, which is resolved to its URI through the
			// namespace declarations in scope at this element.
			DefaultNamespace ns = new DefaultNamespace(reader.getNamespaceURI(prefix), prefix);
			String saction = reader.getAttributeValue(null, "soapAction");
			BibusSoapAction action = new BibusSoapAction(saction);
			action.setVersion(typeLib.getVersion());

			Method m = new Method(name, ns, action.toString());
			methods.put(name, m);
			while (reader.nextTag() != END_ELEMENT) {
				String tag = reader.getLocalName();
				if (tag.equals("param")) {
					parseParam(typeLib, reader, m);
				} else if (tag.equals("returns")) {
					parseReturn(typeLib, reader, m);
				}
			}
		}
		return methods;
	}

	private void parseParam(TypeLibrary typeLib, XMLStreamReader reader, Method m) throws XMLStreamException {
		String name = reader.getAttributeValue(null, "name");
		Type t = parseType(typeLib, reader);
		// Only the literal true makes a parameter required; a missing attribute gives false. The
		// param element must be empty, or the next tag is not its end and loading fails.
		boolean required = "true".equals(reader.getAttributeValue(null, "required"));
		m.addParameter(name, t, required);
		if (reader.nextTag() != END_ELEMENT) {
			throw new XMLStreamException("END_ELEMENT expected");
		}
	}

	private void parseReturn(TypeLibrary typeLib, XMLStreamReader reader, Method m) throws XMLStreamException {
		Type t = parseType(typeLib, reader);
		m.setReturnType(t);
		if (reader.nextTag() != END_ELEMENT) {
			throw new XMLStreamException("END_ELEMENT expected");
		}
	}

	private Type parseType(TypeLibrary typeLib, XMLStreamReader reader) {
		// The type attribute must have the form prefix:local. For bus:string, the prefix bus is
		// resolved to a URI, that URI's schema is found, and the type named string is looked up in
		// it.
		String[] type = reader.getAttributeValue(null, "type").split(":");
		String uri = reader.getNamespaceURI(type[0]);
		Schema sch = typeLib.getSchemaByNamespace(uri);
		return sch.getType(type[1]);
	}

}
