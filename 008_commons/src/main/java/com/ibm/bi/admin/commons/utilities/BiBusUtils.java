package com.ibm.bi.admin.commons.utilities;

import com.ibm.bi.admin.crypto.utilities.ServiceTrustedContex;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.soap.schema.Schema;
import com.ibm.bi.soap.schema.SoapDeserializer;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapTransportFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.json.utils.XML;
import org.xml.sax.SAXException;

/**
 * define utilities methods for common use
 * 
 *
 */
public class BiBusUtils {

	/**
	 * get instance of bibus
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static BiBus getBiBus(HttpServletRequest request) throws Exception {
		// A plain context carries the caller's own request, so calls on this bus run as that user.
		SoapContext soapContext = new SoapContext(request); 
		return new BiBus(soapContext,buildBaseURL(request));
	}
	
	/**
	 * get instance of bibus with trusted context 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static BiBus getTrustedBiBus(HttpServletRequest request, String adminServiceName) throws Exception {
		// Unlike getBiBus, this uses a trusted context and a transport from SoapTransportFactory
		// instead of a plain SoapContext.
		SoapContext context = new ServiceTrustedContex(request);
		return new BiBus(
			SoapTransportFactory.getInstance().create(),
				context,
				buildBaseURL(request));
	}
	
	public static String buildBaseURL(HttpServletRequest httpServletRequest){
    	// A request attribute, not a header, takes precedence and is returned unchanged.
    	String original = (String)httpServletRequest.getAttribute("X-Original-URI");
    	if (original != null) {
    		return original;
    	}
		final StringBuilder buf = new StringBuilder(); 
		
		// Context path plus servlet path, e.g. "/bi" + "/v1" gives "/bi/v1"; path info and query
		// string are left out.
		buf.append(httpServletRequest.getContextPath())
			.append(httpServletRequest.getServletPath()); 
		
		return buf.toString();
	}

	/**
	 * Serialize the Soap string into json object
	 * 
	 * @param inString
	 * @param soapType
	 * @return
	 * @throws XMLStreamException
	 */
	public static Object toJsonFromSoapType(String inString, String soapType)
			throws XMLStreamException {
		TypeLibrary typeLib = BiBus.getTypeLibrary();
		SoapDeserializer soapDeserializer = new SoapDeserializer(typeLib,
				DefaultJsonFactory.instance, "");
		// soapType is looked up only in the "bus" schema of the shared type library.
		Schema bus = typeLib.getSchemaByName("bus");
		Object objectJson = soapDeserializer.parse(new StringReader(inString),
				bus.getType(soapType));
		return objectJson;
	}

	/**
	 * Serialize the Xml stream into json string
	 * 
	 * @param inStream
	 * @return
	 * @throws IOException
	 * @throws SAXException
	 */
	public static String toJsoFromXml(InputStream inStream) throws IOException,
			SAXException {
		return XML.toJson(inStream, false);
	}

}
