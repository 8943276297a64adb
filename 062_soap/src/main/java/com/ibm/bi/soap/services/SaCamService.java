/*
 * Wraps the SOAP CAM service. init fills the three static Method descriptors from the packaged
 * sacamService.xml, and each call builds its request with the JSON factory and sends it through
 * the inherited invoke. The class is also its own fault handler, so faults from these calls reach
 * parseFault, which pulls the exception element out of the fault detail.
 */
package com.ibm.bi.soap.services;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class SaCamService extends SoapService implements SoapFaultHandler {

	static Method GET_IDENTITY;
	private static Method TERMINATE_SESSIONS;
	private static Method SELECT_TENANTS;

	public SaCamService(BiBus bus) {
		super(bus);
	}

	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException {
		ServiceLoader serviceLoader = new ServiceLoader();
		try (InputStream is = SaCamService.class.getResourceAsStream("sacamService.xml")) {
			HashMap<String, Method> methods = serviceLoader.load(typeLib, is);
			GET_IDENTITY = methods.get("getIdentity");
			TERMINATE_SESSIONS = methods.get("terminateSessions");
			SELECT_TENANTS = methods.get("selectTenants");
		}
	}

	public Object getIdentity() throws Exception {
		// The identity call sends no request body and passes null in place of a request map.
		return invoke(GET_IDENTITY, null);
	}

	public Object terminateSessions(String search) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj = json.createObject();
		obj.put(json.createString("search"), json.createString(search));
		return invoke(TERMINATE_SESSIONS, obj);
	}

	public void selectTenants(String writeTenantID, String readTenantID) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj = json.createObject();
		obj.put(json.createString("writeTenantID"), json.createString(writeTenantID));
		obj.put(json.createString("readTenantID"), json.createString(readTenantID));
		invoke(SELECT_TENANTS, obj);
	}

	@Override
	protected SoapFaultHandler getSoapFaultHandler() {
		return this;
	}

	@Override
	public void parseFault(DeserializationContext dc) throws SoapException, XMLStreamException {
		// Each loop stops at the END_ELEMENT of its enclosing element, so every child must be
		// fully consumed by skipElement or deserialize before nextTag moves on. Only exception
		// elements directly inside detail are deserialized, using the CAMException type of the bus
		// schema.
		Type camException = dc.typeLibrary.getSchemaByName("bus").getType("CAMException");
		while (dc.reader.nextTag() != END_ELEMENT) {
			if (dc.reader.getLocalName().equals("detail")) {
				while (dc.reader.nextTag() != END_ELEMENT) {
					if (dc.reader.getLocalName().equals("exception")) {
						camException.deserialize(dc);
					} else {
						XmlStreamUtils.skipElement(dc.reader);
					}
				}
			} else {
				XmlStreamUtils.skipElement(dc.reader);
			}
		}
	}

}
