package com.ibm.bi.configweb.utils;

import com.ibm.bi.config.util.AAAUtils;
import com.ibm.bi.config.util.XMLUtils;
import com.ibm.bi.json.JsonObject;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the crn:instance XML of one authentication provider from its JSON, the reverse of
 * ConfigAAAXML2JsonConvertor: "name" and the class become attributes of the instance, every other
 * entry a crn:parameter. A {username, password} object becomes a cfg:credential holding the
 * encrypted credential XML, any other object a cfg:array of string parameters, a boolean an
 * xsd:boolean, and anything else an xsd:string.
 */
public class ConfigAAAJson2XMLConvertor {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigAAAJson2XMLConvertor.class);

	/** entries that are no parameters of the instance */
	private static final String[] NOT_PARAMETERS = { "name", "class", "isDataEncrypted" };

	private final JsonObject providerJson;

	/** true when the credentials in the JSON are encrypted already */
	private final boolean bSkipEncrypt;

	public ConfigAAAJson2XMLConvertor(JsonObject providerJson, boolean bSkipEncrypt) {
		this.providerJson = providerJson;
		this.bSkipEncrypt = bSkipEncrypt;
	}

	/**
	 * @param providerClass the class of the provider, e.g. LDAP
	 * @return the crn:instance XML, or null when it cannot be built
	 */
	public String getProviderInXML(String providerClass) {
		if (StringUtils.isBlank(providerClass)) {
			return null;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element instance = doc.createElement("crn:instance");
			instance.setAttribute("name", StringUtils.defaultString(providerJson.getString("name")));
			instance.setAttribute("class", providerClass);
			doc.appendChild(instance);
			for (Map.Entry<String, Object> entry : providerJson.entrySet()) {
				if (!ArrayUtils.contains(NOT_PARAMETERS, entry.getKey()) && entry.getValue() != null) {
					instance.appendChild(createParameter(doc, entry.getKey(), entry.getValue()));
				}
			}
			return XMLUtils.serializeToString(instance);
		} catch (Exception e) {
			LOG.error("getProviderInXML - unable to build the instance of class {}", providerClass, e);
			return null;
		}
	}

	private Element createParameter(Document doc, String name, Object value) throws Exception {
		Element parmElem = doc.createElement("crn:parameter");
		parmElem.setAttribute("name", name);
		Element valueElem;
		if (value instanceof JsonObject && isCredential((JsonObject) value)) {
			valueElem = doc.createElement("crn:value");
			valueElem.setAttribute("xsi:type", "cfg:credential");
			String credential = credentialXML((JsonObject) value);
			valueElem.setTextContent(bSkipEncrypt ? credential : AAAUtils.encryptString(credential));
		} else if (value instanceof JsonObject) {
			valueElem = XMLUtils.createCFGArrayXMLElement(parmElem, (JsonObject) value);
		} else {
			valueElem = doc.createElement("crn:value");
			valueElem.setAttribute("xsi:type", value instanceof Boolean ? "xsd:boolean" : "xsd:string");
			valueElem.setTextContent(value.toString());
		}
		parmElem.appendChild(valueElem);
		return parmElem;
	}

	private static boolean isCredential(JsonObject value) {
		return value.size() == 2 && value.containsKey(AAAUtils.USERNAME) && value.containsKey(AAAUtils.PASSWORD);
	}

	/**
	 * The credential XML that ConfigAAAXML2JsonConvertor.getCredentialJson reads back.
	 */
	private static String credentialXML(JsonObject value) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element credential = doc.createElement(AAAUtils.CREDENTIAL);
		doc.appendChild(credential);
		for (String child : new String[] { AAAUtils.USERNAME, AAAUtils.PASSWORD }) {
			Element elem = doc.createElement(child);
			elem.setTextContent(value.getString(child));
			credential.appendChild(elem);
		}
		return XMLUtils.serializeToString(credential);
	}
}
