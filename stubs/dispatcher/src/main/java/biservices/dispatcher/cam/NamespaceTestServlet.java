/*
 * Stand-in for the sign-in's namespace test, POST /p2pd/cam/v1/test (a trusted request, header X-CA-Authorization):
 * the body is a JSON array of {id, instance}, instance being the crn:instance XML of an authentication provider as
 * the configuration service builds it. Each provider is tried the way its configuration names it: an LDAP one
 * (class LDAP...) by binding to its "connection" (host:port) with its "bindCredentials" (a cfg:credential, plain or
 * encrypted with the configuration's key), or anonymously without them. The answer is a JSON array of
 * {id, status (success or failed), message}.
 */
package biservices.dispatcher.cam;

import com.ibm.bi.config.util.AAAUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NamespaceTestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String token = request.getHeader("X-CA-Authorization");
			if (token == null || JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(token) == null) {
				throw new SecurityException();
			}
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		JsonArray providers;
		try {
			providers = JsonArray.parseString(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8), false);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		JsonArray results = new JsonArray();
		for (Object o : providers) {
			JsonObject provider = (JsonObject) o;
			JsonObject result = new JsonObject();
			result.put("id", provider.getString("id"));
			try {
				result.put("message", test(provider.getString("instance")));
				result.put("status", "success");
			} catch (Exception e) {
				result.put("message", e.toString());
				result.put("status", "failed");
			}
			results.add(result);
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(results.toString());
	}

	/** Tries the provider; returns what succeeded, or throws why it failed. */
	static String test(String instanceXML) throws Exception {
		Element instance = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(instanceXML.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Map<String, Element> values = new HashMap<>();
		NodeList params = instance.getElementsByTagName("crn:parameter");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			NodeList value = param.getElementsByTagName("crn:value");
			if (value.getLength() > 0) {
				values.putIfAbsent(param.getAttribute("name"), (Element) value.item(0));
			}
		}
		String providerClass = instance.getAttribute("class");
		if (!providerClass.startsWith("LDAP")) {
			throw new IllegalArgumentException("A provider of class " + providerClass + " cannot be tested.");
		}
		if (values.get("connection") == null) {
			throw new IllegalArgumentException("The provider has no connection.");
		}
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + values.get("connection").getTextContent().trim());
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		String user = "anonymous";
		if (values.get("bindCredentials") != null) {
			Element credential = credential(values.get("bindCredentials"));
			user = credential.getElementsByTagName(AAAUtils.USERNAME).item(0).getTextContent();
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, credential.getElementsByTagName(AAAUtils.PASSWORD).item(0).getTextContent());
		}
		new InitialDirContext(env).close();
		return "Bound to " + env.get(Context.PROVIDER_URL) + " as " + user + ".";
	}

	/** The credential element of a cfg:credential value: nested, as XML text, or that text encrypted. */
	private static Element credential(Element value) throws Exception {
		NodeList nested = value.getElementsByTagName(AAAUtils.CREDENTIAL);
		if (nested.getLength() > 0) {
			return (Element) nested.item(0);
		}
		String text = value.getTextContent().trim();
		String xml = text.startsWith("<") ? text : AAAUtils.decryptString(text);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}
}
