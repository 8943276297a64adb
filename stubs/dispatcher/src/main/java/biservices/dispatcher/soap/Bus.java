/*
 * Stand-in for the dispatcher: reads bus requests and writes bus replies and faults with the program's own SOAP
 * layer (062_soap): its type library and the service descriptions name the types of the header, of each parameter
 * and of each result.
 */
package biservices.dispatcher.soap;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.AbstractType;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SOAPWriter;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.StructType;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ServiceLoader;
import com.ibm.bi.soap.xml.DefaultNamespace;
import com.ibm.bi.soap.xml.Namespace;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class Bus {

	/** A request read: its header, operation and parameters as JSON, and the token of its trust header (or null). */
	public static final class Call {
		public final Map<?, ?> header;
		public final String operation;
		public final Method method;
		public final Map<String, Object> params = new HashMap<>();
		public final String trustToken;

		Call(Map<?, ?> header, String operation, Method method, String trustToken) {
			this.header = header;
			this.operation = operation;
			this.method = method;
			this.trustToken = trustToken;
		}
	}

	/** The namespace of the header a trusted service adds to its requests: {@code <trust serviceID="..">token</trust>}. */
	private static final String TRUST_NAMESPACE = "urn:biservices:cam-trust";

	private static final String[] DESCRIPTIONS = { "contentManagerService", "queryService", "metadataService", "deliveryService",
			"reportService", "reportService_1", "sacamService", "eventManagementService", "monitorService" };

	private final TypeLibrary lib;
	private final JsonFactory json = DefaultJsonFactory.instance;
	private final Type headerType;
	private final DefaultNamespace bus;
	/** service -> operation -> method */
	private final Map<String, Map<String, Method>> services = new HashMap<>();

	public Bus() throws IOException, XMLStreamException {
		lib = BiBus.getTypeLibrary();
		// the ancestors of an object: the SOAP layer's handler only reads them (renamed for REST), the dispatcher writes them
		((AbstractType) lib.getSchemaByName("bus").getType("ancestorInfo")).setHandler(StructType.DEFAULT_HANDLER);
		headerType = lib.getSchemaByName("bus").getType("biBusHeader");
		bus = new DefaultNamespace(lib.getSchemaByName("bus").getNamespaceURI(), "bus");
		for (String name : DESCRIPTIONS) {
			try (InputStream in = BiBus.class.getResourceAsStream(name + ".xml")) {
				String service = name.replace("_1", "");
				Map<String, Method> methods = services.computeIfAbsent(service, k -> new HashMap<>());
				new ServiceLoader().load(lib, in).forEach(methods::putIfAbsent);
			}
		}
	}

	public TypeLibrary getTypeLibrary() {
		return lib;
	}

	/** True if the service is described (its requests can be read). */
	public boolean knows(String service) {
		return services.containsKey(service);
	}

	/** The method of an operation, or null. */
	public Method method(String service, String operation) {
		Map<String, Method> methods = services.get(service);
		return methods == null ? null : methods.get(operation);
	}

	/** Reads the envelope of a request of the service: the biBusHeader, the operation and its parameters. */
	public Call read(String service, byte[] envelope) throws XMLStreamException {
		XMLStreamReader reader = XmlStreamUtils.getInputFactory().createXMLStreamReader(new ByteArrayInputStream(envelope));
		try {
			DeserializationContext dc = new DeserializationContext(lib, json, reader, "");
			Map<?, ?> header = null;
			String trustToken = null;
			Call call = null;
			reader.nextTag(); // Envelope
			while (dc.nextTag() == XMLStreamConstants.START_ELEMENT) {
				String tag = reader.getLocalName();
				if ("Header".equals(tag)) {
					while (dc.nextTag() == XMLStreamConstants.START_ELEMENT) {
						if (header == null && "biBusHeader".equals(reader.getLocalName())) {
							header = (Map<?, ?>) headerType.deserialize(dc);
						} else if ("trust".equals(reader.getLocalName()) && TRUST_NAMESPACE.equals(reader.getNamespaceURI())) {
							trustToken = reader.getElementText().trim();
						} else {
							XmlStreamUtils.skipElement(reader);
						}
					}
				} else if ("Body".equals(tag) && call == null && dc.nextTag() == XMLStreamConstants.START_ELEMENT) {
					String operation = reader.getLocalName();
					Method method = method(service, operation);
					call = new Call(header, operation, method, trustToken);
					while (dc.nextTag() == XMLStreamConstants.START_ELEMENT) {
						Method.Parameter param = method == null ? null : method.getParameter(reader.getLocalName());
						if (param == null) {
							XmlStreamUtils.skipElement(reader);
							continue;
						}
						Type type = dc.getElementType(param.getType());
						call.params.put(param.getName(), (type != null ? type : param.getType()).deserialize(dc));
					}
					while (dc.nextTag() == XMLStreamConstants.START_ELEMENT) {
						XmlStreamUtils.skipElement(reader);
					}
				} else {
					XmlStreamUtils.skipElement(reader);
				}
			}
			if (call == null) {
				throw new XMLStreamException("The SOAP request has no body");
			}
			return call;
		} finally {
			XmlStreamUtils.closeReader(reader);
		}
	}

	/** Writes the reply of a method: the header, and the result (if the method returns one) as element result. */
	public void writeReply(OutputStream out, Method method, Map<?, ?> header, Object result) {
		SOAPWriter w = new SOAPWriter(out, "UTF-8");
		SerializationContext sc = new SerializationContext(lib, json, w);
		w.envelope();
		writeHeader(sc, header);
		w.body();
		w.element(method.getNamespace(), method.getName() + "Response");
		if (method.getReturnType() != null && result != null) {
			method.getReturnType().serialize(sc, "result", result);
		}
		w.end().end().end();
		finish(w);
	}

	/**
	 * Writes a fault: faultcode SOAP-ENV:Client (or Server), and a detail bus:exception with severity, errorCode and
	 * message/messageString. A sign-in failure (errorCodeString given) also goes in the reply header as
	 * CAM/exception, a bus:CAMException with errorCodeString, where clients look for it; in the detail it is a
	 * bus:CAMException only for sacamService, whose fault reader reads that type.
	 */
	public void writeFault(OutputStream out, Map<?, ?> header, boolean client, String errorCode, String message, String errorCodeString,
			boolean camDetail) {
		SOAPWriter w = new SOAPWriter(out, "UTF-8");
		SerializationContext sc = new SerializationContext(lib, json, w);
		w.envelope();
		if (errorCodeString != null) {
			w.header();
			w.element("biBusHeader").type(bus, "biBusHeader");
			w.element("CAM").type(bus, "CAM");
			exception(w, "exception", errorCode, message, errorCodeString);
			w.end().end().end();
		} else {
			writeHeader(sc, header);
		}
		w.body();
		w.fault(client ? "Client" : "Server", message == null ? "" : message);
		w.element("detail");
		exception(w, null, errorCode, message, camDetail ? errorCodeString : null);
		w.end().end().end().end();
		finish(w);
	}

	/** An exception element: unqualified with the given name, or bus:exception. */
	private void exception(SOAPWriter w, String name, String errorCode, String message, String errorCodeString) {
		(name == null ? w.element(bus, "exception") : w.element(name)).type(bus, errorCodeString != null ? "CAMException" : "exception");
		text(w, "severity", "error");
		text(w, "errorCode", errorCode);
		w.element("message").type(bus, "faultMessage");
		text(w, "messageString", message);
		w.end();
		if (errorCodeString != null) {
			text(w, "errorCodeString", errorCodeString);
		}
		w.end();
	}

	private static void text(SOAPWriter w, String name, String value) {
		w.element(name).type(Namespace.XSD, "string");
		if (value == null) {
			w.xsiNil();
		} else {
			w.text(value);
		}
		w.end();
	}

	private void writeHeader(SerializationContext sc, Map<?, ?> header) {
		if (header != null) {
			sc.writer.header();
			headerType.serialize(sc, "biBusHeader", header);
			sc.writer.end();
		}
	}

	private static void finish(SOAPWriter w) {
		w.flush();
		if (w.getError() != null) {
			throw new IllegalStateException("Cannot write the SOAP reply", w.getError());
		}
	}
}
