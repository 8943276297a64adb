/*
 * Reads the AAA section of a cogstartup-style XML document through the CogXMLConfiguration base
 * class and turns it into JSON. constructHierarchy walks the root element's children. It stops
 * early when a cmIsEnabled parameter reads anything but "true"; otherwise it passes the AAA
 * parameter's crn:value element to two builders. The builders fill the authenticationJson and
 * authProviders fields and attach their string forms as children of an AAA node under the
 * configuration root. getValue and getChildElement are the shared helpers: getValue turns each
 * crn:parameter into a string, a nested JsonObject or a tenancy JSON string according to its
 * xsi:type.
 */
package com.ibm.bi.configutil;

import com.ibm.bi.config.setup.CogXMLConfiguration;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigAAAXMLJsonConvertor extends CogXMLConfiguration {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(ConfigAAAXMLJsonConvertor.class);

	/**
	 * Relative path that the no-argument constructor resolves through
	 * ConfigurationUtils.resolvePath.
	 */
	private static final String fileName = "configuration/cogstartup_AAA_decrypted.xml";

	/**
	 * Both result fields stay null until constructHierarchy reaches an AAA parameter, so the
	 * getters return null after a cmIsEnabled early return or when no AAA parameter exists.
	 */
	private JsonObject authenticationJson;
	
	private JsonArray authProviders;
	
	public ConfigAAAXMLJsonConvertor() throws ConfigurationException {
		super(ConfigurationUtils.resolvePath(fileName));
	}

	public ConfigAAAXMLJsonConvertor(String path) throws ConfigurationException {
		super(path);
	}

	public ConfigAAAXMLJsonConvertor(URL url) throws ConfigurationException {
		super(url);
	}

	public JsonArray getAuthProviders() {
		return this.authProviders;
	}

	public JsonObject getAuthentication() {
		return this.authenticationJson;
	}
	
	@Override
	protected void constructHierarchy(Document document) {
		Map<String, Node> hashmap = new HashMap<String, Node>();
		Node parentNode = getRoot();
		// The AAA node is added to the root before the scan, so it exists, empty, even when CM is
		// disabled or no AAA parameter is found.
		Node aaaNode = new Node("AAA", "");
		parentNode.addChild(aaaNode);

		Element element = document.getDocumentElement();
		NodeList paramsList = element.getChildNodes();
		for (int i = 0; i < paramsList.getLength(); i++) {
			org.w3c.dom.Node w3cnode = paramsList.item(i);
			if (w3cnode instanceof Element) {
				Element param = (Element) w3cnode;
				String paramName = param.getAttribute("name");

				// cmIsEnabled only gates AAA when it comes before AAA in document order, because
				// the loop returns as soon as it handles AAA.
				if (paramName.equals("cmIsEnabled")) {
					if (!isServiceEnabled(param)){
						LOG.debug("CM is not enabled, and AAA node is irrelavant,");
						return;
					}
				}
				if (paramName.equals("AAA")) {
					constructHierarchyForAAA(aaaNode, param);
					return;
				}
			}
		}
	}

	private boolean isServiceEnabled(Element param) {
		// Any value other than a case-insensitive "true", for example "false" or "1", counts as
		// disabled.
		String value = getValue(param).toString();
		return value.equalsIgnoreCase("true");
	}

	private void constructHierarchyForAAA(Node parentNode, Element param) {
		String eName = param.getNodeName();
		// Only elements named crn:parameter are expanded, using the first crn:value descendant in
		// document order.
		if (eName.equals("crn:parameter")) {
			Element value = (Element) param.getElementsByTagName("crn:value").item(0);
			extractAAAParameters(parentNode, value);
		}
	}

	private void extractAAAParameters(Node parentNode, Element valueElem) {
		addAuthenticationNode(parentNode, valueElem);
		addAuthProvidersNode(parentNode, valueElem);
	}

	private void addAuthProvidersNode(Node parentNode, Element valueElem) {
		this.authProviders = getAuthProviders(valueElem);
		Node authNode = new Node("authProviders", authProviders.toString());
		parentNode.addChild(authNode);
	}

	private JsonArray getAuthProviders(Element valueElem) {
		// Looks for a direct crn:instances child whose name attribute is authProvider; without one
		// the result is an empty JsonArray.
		Element authProviders = getChildElement(valueElem, "crn:instances", "authProvider");
		JsonArray providerList = new JsonArray();
		if (authProviders != null) {
			// getElementsByTagName returns every crn:instance descendant in document order, not
			// just the direct children.
			NodeList instanceList = authProviders.getElementsByTagName("crn:instance");
			for (int i = 0; i <= instanceList.getLength(); i++) {
				org.w3c.dom.Node instanceNode = instanceList.item(i);
				if (instanceNode instanceof Element) {
					JsonObject provider = getOneProvider((Element) instanceNode);
					providerList.add(provider);
				}
			}
		}

		return providerList;
	}

	private JsonObject getOneProvider(Element instanceElem) {
		JsonObject provider = new JsonObject();
		provider.put("name", instanceElem.getAttribute("name"));
		provider.put("class", instanceElem.getAttribute("class"));
		// All crn:parameter descendants are read, including those nested inside cfg:array values,
		// so nested parameters also appear as top-level keys of the provider object.
		NodeList params = instanceElem.getElementsByTagName("crn:parameter");
		for (int i = 0; i < params.getLength(); i++) {
			Element parmElem = (Element) params.item(i);
			addParameter(provider, parmElem);
		}
		return provider;
	}

	private void addParameter(JsonObject jsonObj, Element parmElem) {
		String nodeattrname = parmElem.getAttribute("name");
		Object value = getValue(parmElem);
		jsonObj.put(nodeattrname, value);
	}


	private void addAuthenticationNode(Node parentNode, Element valueElem) {
		this.authenticationJson = getAuthenticationJson(valueElem);
		Node authenticationNode = new Node("authentication", authenticationJson.toString());
		parentNode.addChild(authenticationNode);
	}

	private JsonObject getAuthenticationJson(Element valueElem) {
		JsonObject authenticationObj = new JsonObject();
		// Unlike the provider builder, this reads only direct crn:parameter children, so
		// parameters nested in array values appear only inside their parent's value.
		if (valueElem != null) {
			NodeList childList = valueElem.getChildNodes();
			for (int j = 0; j < childList.getLength(); j++) {
				org.w3c.dom.Node w3cNode = childList.item(j);
				if (w3cNode instanceof Element) {
					Element parmElem = (Element) w3cNode;
					if (parmElem.getTagName().equals("crn:parameter")){
						addParameter(authenticationObj, parmElem);
					}
				}
			}
		}

		return authenticationObj;
	}

	private Object getValue(Element parentNode) {
		// Takes the first direct crn:value child and dispatches on its xsi:type. A missing
		// attribute gives an empty type, which falls through to the plain-text branch; for
		// example, xsd:boolean yields the string "true".
		Element valueElem = getChildElement(parentNode, "crn:value", null);
		String type = getType(valueElem);
		Object value;

		if (type.startsWith("xsd:"))
			value = valueElem.getTextContent();
		else if (type.equals("cfg:tenancyInfo"))
			value = getTenancyInfo(valueElem);
		else if (type.equals("cfg:array"))
			value = getArrayValue(valueElem);
		else if (type.equals("cfg:credential"))
			value = getCredentialValue(valueElem);
		else
			value = valueElem.getTextContent();

		return value;
	}

	private String getCredentialValue(Element valueElem) {
		return valueElem.getTextContent();
	}

	private Object getArrayValue(Element valueElem) {
		// A cfg:array value becomes a keyed JsonObject rather than a JsonArray, and nested arrays
		// recurse through addParameter.
		JsonObject settings = new JsonObject();

		NodeList params = valueElem.getElementsByTagName("crn:parameter");
		for (int i = 0; i < params.getLength(); i++) {
			Element parmElem = (Element) params.item(i);
			addParameter(settings, parmElem);
		}
		return settings;
	}

	private String getTenancyInfo(Element valueElem) {
		JsonObject value = new JsonObject();
		// Only the first direct crn:item is kept, so an item named x with text y gives the string
		// form of a one-entry object {x: y}.
		Element itemElem = getChildElement(valueElem, "crn:item", null);
		value.put(itemElem.getAttribute("name"), itemElem.getTextContent());
		return value.toString();
	}

	private String getType(Element valueElem) {
		// The attribute is looked up by the qualified name "xsi:type", so the XML must use that
		// exact prefix.
		return valueElem.getAttribute("xsi:type");
	}

	/**
	 * Searches direct children only and returns the first element whose tag equals nodeName and,
	 * when attrName is non-null, whose name attribute equals attrName; returns null for a null
	 * parent or when nothing matches.
	 */
	private Element getChildElement(Element currentElement, String nodeName, String attrName) {

		if (currentElement != null) {

			NodeList childList = currentElement.getChildNodes();
			for (int j = 0; j < childList.getLength(); j++) {
				org.w3c.dom.Node w3cNode = childList.item(j);
				if (w3cNode instanceof Element) {
					String nodetagname = w3cNode.getNodeName();

					if (nodetagname != null && nodetagname.equals(nodeName)) {
						if (attrName == null) {
							return (Element) w3cNode;
						}
						String nodeattrname = ((Element) w3cNode).getAttribute("name");
						if (nodeattrname != null && nodeattrname.equals(attrName)) {
							return (Element) w3cNode;
						}
					}
				}
			}

		}

		return null;
	}
}
