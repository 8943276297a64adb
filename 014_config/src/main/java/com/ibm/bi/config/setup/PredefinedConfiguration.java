/*
 * Loads a predefined service XML file into two subtrees under the configuration root. One holds
 * each parameter's default value under the service's tag name. The other holds a JSON description
 * of each parameter, nested under a single "metadata" node. While walking the parameters it also
 * collects the full names of global and encrypted parameters into lists that callers read through
 * the two getters.
 */
package com.ibm.bi.config.setup;

import com.ibm.json.java.JSONObject;

import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PredefinedConfiguration extends CogXMLConfiguration {
	
	private static final long serialVersionUID = -4098774197679062939L;
	
	/* metadataNode is used to store each predefined service level under a single node (metadata) */
	private HierarchicalConfiguration.Node metadataNode = null;

	/** list of global settings */
	private ArrayList<String> globalSettings;
	
	/** list of secure keys */
	private ArrayList<String> secureKeys;


	public PredefinedConfiguration(String fileName) throws ConfigurationException {
		super(fileName);
	}

	public PredefinedConfiguration(URL url) throws ConfigurationException {
		super(url);
	}
	
	@Override
	protected void constructHierarchy(Document doc) {

		// Get list of global settings
		getGlobalSettings();
		// Both getters are called only to make sure the lists exist before the loop appends to
		// them, and their return values are discarded.
		getSecureKeys();
		
		Element documentElement = doc.getDocumentElement();
		String serviceName = documentElement.getTagName();
		HierarchicalConfiguration.Node parentNode = new HierarchicalConfiguration.Node(serviceName, documentElement.getAttribute("label") );
		// Both nodes get the same name and label, but they must be separate objects because each
		// is attached under a different parent.
		HierarchicalConfiguration.Node parentNode_metadata = new HierarchicalConfiguration.Node(serviceName, documentElement.getAttribute("label") );
		
		NodeList parametersList = documentElement.getChildNodes();

		for (int i = 0; i < parametersList.getLength(); i++) {
			Node param = parametersList.item(i);

			if (param instanceof Element) {

				Element parameters = (Element) param;

				// getElementsByTagName searches all descendants, not only direct children, so
				// nested "parameter" elements are collected as well.
				NodeList parmList = parameters.getElementsByTagName("parameter");

				for (int j = 0; j < parmList.getLength(); j++) {

					Element param2 = (Element) parmList.item(j);

					// Add parameter info as a node
					ServiceProperty serviceProperty = new ServiceProperty(serviceName,param2);
					addParamToHierachy(parentNode, serviceProperty);
					addMetadataToHierachy(parentNode_metadata, serviceProperty);
					addGlobalSettings(serviceProperty);
					addSecureKeys(serviceProperty);
				}
			}
		}
		// The defaults subtree goes directly under the root, and the metadata copy goes under the
		// shared "metadata" node.
		getRoot().addChild(parentNode);
		addToMetadata(parentNode_metadata);
	}
	
	/**
	 * Adds a node named after the property whose value is a JSON string holding
	 * the property's type, defaultValue, label, minValue and maxValue.
	 * 
	 * @param parentNode
	 * @param serviceProperty
	 */
	private void addMetadataToHierachy(HierarchicalConfiguration.Node parentNode, ServiceProperty serviceProperty){
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("type", serviceProperty.getType());
		jsonObj.put("defaultValue", serviceProperty.getDefault());
		jsonObj.put("label", serviceProperty.getLabel());
		jsonObj.put("minValue", serviceProperty.getMinValue());
		jsonObj.put("maxValue", serviceProperty.getMaxValue());
		parentNode.addChild(new HierarchicalConfiguration.Node(serviceProperty.getName(), jsonObj.toString()));
	}
	
	/*
	 * Add a set of nodes to the (single) metadata node
	 */
	private void addToMetadata(HierarchicalConfiguration.Node parentNode){
		// The "metadata" node is created on the first call and then reused, so every service
		// subtree added later shares one parent.
		if (metadataNode == null){
			metadataNode = new HierarchicalConfiguration.Node("metadata");
			metadataNode.setParent(getRoot());
			getRoot().addChild(metadataNode);
		}
		metadataNode.addChild(parentNode);
	}
	
	private void addParamToHierachy(HierarchicalConfiguration.Node parentNode, ServiceProperty serviceProperty)
	{
		// The default is null when the attribute is missing, so a null node value marks a
		// parameter the user must supply.
		parentNode.addChild(new HierarchicalConfiguration.Node(serviceProperty.getName(), serviceProperty.getDefault()));
	}
		
	private void addGlobalSettings(ServiceProperty serviceProperty) {
		
		// The full name is "service.name", or just the name for legacy parameters; for example,
		// service "dispatcher" and parameter "port" give "dispatcher.port".
		if (serviceProperty.isGlobal())
			getGlobalSettings().add(serviceProperty.getFullName());
	}
	
	private void addSecureKeys(ServiceProperty serviceProperty) {
		if (serviceProperty.isSecureKey())
			getSecureKeys().add(serviceProperty.getFullName());
	}
	

	/**
	 * The list is created lazily and never cleared, so entries accumulate across every hierarchy
	 * built by this instance.
	 */
	public ArrayList<String> getGlobalSettings() {
		if (globalSettings == null)
			globalSettings = new ArrayList<String>();
		
		return globalSettings;
	}
	
	public ArrayList<String> getSecureKeys() {
		if (secureKeys == null) 
			secureKeys = new ArrayList<String>();
		
		return secureKeys;
	}

}
