/*
 * Stand-in for the dispatcher plug-in API (pogo): a Content Manager query sent over the bus. It posts the
 * contentManagerService query (search path and property names) with the biBusHeader and cookies given to its
 * request envelope to the dispatcher (system property soap-bridge.dispatcherURL, by default
 * http://localhost:9300/p2pd/servlet/dispatch) and reads the objects of the reply.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ContentManagerQueryCommand {

	static final String SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/";
	static final Namespace NS_CM = Namespace.get("cm", "http://developer.norbevia.com/schemas/contentManagerService/1");
	static final String DEFAULT_DISPATCHER = "http://localhost:9300/p2pd/servlet/dispatch";

	private final String searchPath;
	private final List<String> properties = new ArrayList<>();
	private final BIBusEnvelope requestEnvelope = new BIBusEnvelope();
	private final List<CMClass> results = new ArrayList<>();

	public ContentManagerQueryCommand(String searchPath) {
		this.searchPath = searchPath;
	}

	public void addQueryPropertyName(String name) {
		properties.add(name);
	}

	public BIBusEnvelope getRequestEnvelope() {
		return requestEnvelope;
	}

	public void execute() throws CommandExecutionException {
		Element query = requestEnvelope.getBody().addElement(QName.get("query", NS_CM));
		query.addElement("searchPath").addAttribute(SOAPEnvelope.XSI_TYPE, "xsd:string").setText(searchPath);
		Element props = query.addElement("properties").addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY)
				.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:propEnum[" + properties.size() + "]");
		for (String p : properties) {
			props.addElement("item").addAttribute(SOAPEnvelope.XSI_TYPE, "bus:propEnum").setText(p);
		}
		BIBusEnvelope reply;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("soap-bridge.dispatcherURL", DEFAULT_DISPATCHER)).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("SOAPAction", SOAP_ACTION);
			c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			StringBuilder cookies = new StringBuilder();
			for (Map.Entry<String, String> e : requestEnvelope.getCookies().entrySet()) {
				cookies.append(cookies.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
			}
			if (cookies.length() > 0) {
				c.setRequestProperty("Cookie", cookies.toString());
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(requestEnvelope.asXML().getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
				if (in == null) {
					throw new CommandExecutionException("The dispatcher answered HTTP " + status);
				}
				reply = BIBusEnvelope.parse(in);
			}
		} catch (IOException e) {
			throw new CommandExecutionException("The Content Manager query failed: " + e.getMessage(), e);
		}
		Element response = reply.getBody() == null ? null : first(reply.getBody());
		if (response == null) {
			throw new CommandExecutionException("The Content Manager reply has no body");
		}
		if ("Fault".equals(response.getName())) {
			throw new CommandExecutionException("The Content Manager query failed: " + response.elementTextTrim("faultstring"));
		}
		Element result = first(response);
		if (result != null) {
			for (Element item : result.elements()) {
				results.add(new CMClass(item));
			}
		}
	}

	private static Element first(Element parent) {
		List<Element> children = parent.elements();
		return children.isEmpty() ? null : children.get(0);
	}

	/** The first object of the reply; NoSuchElementException if the query found none. */
	public CMClass getFirstResultClass() {
		if (results.isEmpty()) {
			throw new NoSuchElementException("The query selected no object: " + searchPath);
		}
		return results.get(0);
	}
}
