package com.ibm.bi.config.setup;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Base of the configurations built from an XML document. The constructors taking a file name or
 * URL parse the document and hand it to constructHierarchy, which subclasses implement by adding
 * nodes under getRoot(). Keys are the node names from the root joined with dots, e.g.
 * "CFS.configGroupMemberHost"; a name shared by several nodes reads back as a list.
 */
public abstract class CogXMLConfiguration extends AbstractConfiguration {

	/** holds the node tree; the keys and values of this configuration are read from it */
	private final HierarchicalConfiguration hierarchy = new HierarchicalConfiguration();

	public CogXMLConfiguration() {
		hierarchy.setDelimiterParsingDisabled(true);
		setDelimiterParsingDisabled(true);
	}

	public CogXMLConfiguration(String fileName) throws ConfigurationException {
		this();
		File file = new File(fileName);
		if (!file.isFile()) {
			throw new ConfigurationException("Cannot locate configuration file " + fileName);
		}
		try {
			load(file.toURI().toURL());
		} catch (MalformedURLException e) {
			throw new ConfigurationException("Cannot locate configuration file " + fileName, e);
		}
	}

	public CogXMLConfiguration(URL url) throws ConfigurationException {
		this();
		load(url);
	}

	private void load(URL url) throws ConfigurationException {
		Document document;
		try (InputStream in = url.openStream()) {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = builder.parse(in, url.toString());
		} catch (Exception e) {
			throw new ConfigurationException("Unable to load the configuration from " + url, e);
		}
		constructHierarchy(document);
	}

	/**
	 * Builds the node tree from the parsed document.
	 */
	protected abstract void constructHierarchy(Document document);

	/**
	 * @return the root of the node tree
	 */
	public HierarchicalConfiguration.Node getRoot() {
		return hierarchy.getRoot();
	}

	/**
	 * Serializes the element with its subtree, without an XML declaration, keeping the names as
	 * written (prefixes declared on an ancestor are not repeated). The text ends with a line break
	 * after the closing tag, which CogLocaleConfiguration.constructValue counts on when it cuts off
	 * the enclosing tags.
	 */
	protected String serialized(Element element) {
		DOMImplementationLS ls = (DOMImplementationLS) element.getOwnerDocument().getImplementation();
		LSSerializer serializer = ls.createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", false);
		serializer.getDomConfig().setParameter("namespaces", false);
		return serializer.writeToString(element) + "\n";
	}

	@Override
	public boolean isEmpty() {
		return hierarchy.isEmpty();
	}

	@Override
	public boolean containsKey(String key) {
		return hierarchy.containsKey(key);
	}

	@Override
	public Object getProperty(String key) {
		return hierarchy.getProperty(key);
	}

	@Override
	public Iterator<String> getKeys() {
		return hierarchy.getKeys();
	}

	@Override
	protected void addPropertyDirect(String key, Object value) {
		hierarchy.addProperty(key, value);
	}

	@Override
	protected void clearPropertyDirect(String key) {
		hierarchy.clearProperty(key);
	}
}
