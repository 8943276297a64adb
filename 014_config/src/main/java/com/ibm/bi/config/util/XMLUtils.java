/*
 * Reads, edits and writes XML configuration held in files or strings, using a DOM parser whose
 * factory has external entities, external DTD loading and XInclude turned off. Most helpers work
 * on an AAA setting: a root element whose name attribute is AAA, holding a crn:value whose
 * crn:parameter children each carry a typed crn:value. Callers parse a string with getAAARoot or
 * getDocElementFromXMLString and change value elements in place. They then turn the changed root
 * back into a one-line string with serializeToString. The factory is never made namespace-aware,
 * so tags are matched by their full prefixed name, such as crn:value.
 */
package com.ibm.bi.config.util;

import com.ibm.bi.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static and the logger is the only state, so the methods can be called in any
 * order from any caller.
 */
public class XMLUtils
{
	private static final Logger LOG = LoggerFactory.getLogger(XMLUtils.class);
	
	/**
	 * Parse xml file
	 * @param xmlfile
	 * @return Document
	 */
	public static Document load( File xmlfile )
	{
		// Every failure here is logged and turned into null, so callers see no exception and must
		// check the result.
		if ( xmlfile == null )
		{
			LOG.error("XMLUtils.load() - No file is passed in calling load()");
			return null;
		}

		if ( !xmlfile.exists() )
		{
			LOG.error("The file " + xmlfile.getAbsolutePath() + " doesn't exist.");
			return null;
		}
		
		// try-with-resources closes the stream after parsing, whether parsing succeeds or fails.
		try (InputStream in = new FileInputStream(xmlfile))
		{
			return load(in);
		}
		catch (Exception e)
		{
			LOG.error("Unable to parse the xml file '" + xmlfile.getAbsolutePath() + "'. Exception:  "+e.toString());
		}
		return null;
	}
    
    /**
     * Parse input stream for xml file
     * 
     * @param is
     * @return org.w3c.dom Document
     * @throws Exception
     */
    public static Document load(InputStream is) throws Exception
    {
    	// A null stream gives null rather than an exception, so the File overload and direct
    	// callers must both check for null.
    	if( is == null )
    	{
    		return null;
    	}
    	
    	Document doc;
		try
		{
			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	doc = db.parse(is);
	        return doc;
		} catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw e;
		} 
    }
    
	/**
	 * Parse errors are thrown to the caller, unlike load(File); a null string reaches the parser
	 * through the StringReader.
	 */
	public static Document xmlStringToDocument(String xmlString)
		throws IOException, ParserConfigurationException, SAXException
	{
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
        DocumentBuilder builder;
        builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xmlString));
        return builder.parse(is);
	}	
	
	/**
	 * Creates a parser factory that does not resolve external entities or DTDs
	 * 
	 * @return DocumentBuilderFactory
	 * @throws ParserConfigurationException
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		// A new factory is built for each parse, so the three features and the XInclude setting
		// below apply to every parse in this class.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser does not recognise a
		// feature, and that exception goes to every parse method.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.setXIncludeAware(false);
		return factory;
	}
	
	/**
	 * Saves a DOM object to a specified file
	 * 
	 * @param doc  dom document
	 * @param xmlFile  file where the DOM object will be saved
	 * @return true if the document was saved
	 */
	public static boolean serialize(Document doc, File xmlFile)
	{
		if (doc == null)
		{
			LOG.error("XMLUtils.serialize() - input Document is null, nothing to serialize."); //$NON-NLS-1$
			return false;
		}
		
		boolean res = false;
		
		try
		{
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// A transformer created with no stylesheet copies the DOM to the output unchanged.
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// written beside the file, then moved over it: the services that read the file meanwhile see the
			// old or the new document, never a part of one
			File written = new File(xmlFile.getPath() + ".new");
			StreamResult result = new StreamResult(written);
			transformer.transform(source, result);
			// If the move fails, for example where the file system cannot move atomically, the
			// IOException is caught below and the method returns false, leaving the .new file in
			// place.
			java.nio.file.Files.move(written.toPath(), xmlFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
					java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			res = true;
			
			LOG.info("Saved to file " + xmlFile.getAbsolutePath()); //$NON-NLS-1$
		}
		catch (TransformerException | IOException e)
		{
			res = false;
			
			LOG.error("Failed to serialize to file " + xmlFile.getAbsolutePath() + ". - " + e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return res;
	}
	
	/**
	 * serialize DOM to a string object
	 * 
	 * @param param
	 *            the DOM object needs to serialized
	 * @return the String holds xml of the DOM object
	 */
	public static String serializeToString(Element param)
	{
		  // Uses the DOM Load and Save feature of the element's own document, so the element must
		  // belong to a document.
		  DOMImplementationLS lsImpl = (DOMImplementationLS)param.getOwnerDocument().getImplementation().getFeature("ls", "3.0"); //$NON-NLS-1$ //$NON-NLS-2$
		  LSSerializer serializer = lsImpl.createLSSerializer();
		  // With the XML declaration and comments left out, the result is only the element's
		  // markup and can be placed inside other XML.
		  serializer.getDomConfig().setParameter("xml-declaration", false); //$NON-NLS-1$
	      serializer.getDomConfig().setParameter("comments", false);	//$NON-NLS-1$

	      String serialized = serializer.writeToString(param);

	      // remove \r and \n
	      serialized = serialized.replace("\n", "").replace("\r", "");

	      return serialized;
	}
	
	/**
	 * Walks root, then its first direct crn:value child, then the direct crn:instances child whose
	 * name attribute is authProvider, and returns null with a log entry if either of the first two
	 * steps fails.
	 */
	private static Element getAuthProviders(String aaaXML)
	{
		Element orginputaaaElem = getDocElementFromXMLString(aaaXML);
		
		if ( orginputaaaElem == null )
		{
			LOG.error("getAuthProviders - the input AAA string is not valid.");
			return null;
		}
		
		Element valueElem = getChildElement(orginputaaaElem, "crn:value", null );
		if ( valueElem == null )
		{
			LOG.error("getAuthProviders - the input AAA value string is not valid. It should have value element.");
			return null;
		}
		
		return getChildElement(valueElem, "crn:instances", "authProvider" );
	}
	
	/**
	 * The third argument is compared with the element's name attribute, not used as an attribute
	 * name.
	 */
	public static Element getChildElement(Element currentElement, String nodeName, String attrName)
	{
		return getChildElement(currentElement, nodeName, "name", attrName);
	}
	
	
	/**
	 * Get the child element by the node name, attribute name and value
	 * 
	 * - check if the child node value is same as the input value if the child has such attribute
	 * 
	 * @param currentElement
	 * @param nodeName
	 * @param attrValue
	 * @return Element
	 */
	private static Element getChildElement( Element currentElement, String nodeName, String attrName, String attrValue )
	{
		// Only direct children are searched and the first match in document order wins; a null
		// attrValue matches on the tag name alone.
		if ( currentElement != null )
		{
			NodeList childList = currentElement.getChildNodes();
			
			for ( int j = 0; j < childList.getLength(); j++ )
			{
				Node w3cNode = childList.item(j);
				
				if ( w3cNode instanceof org.w3c.dom.Element )
				{
					String nodetagname = w3cNode.getNodeName();
					if ( nodetagname != null && nodetagname.equals( nodeName ) )
					{
						if ( attrValue == null )
						{
							return (Element)w3cNode;
						}
						
						// DOM getAttribute returns an empty string for a missing attribute, so an
						// element without attrName matches only when attrValue is empty.
						String nodeattrname = ((Element)w3cNode).getAttribute(attrName);
						if ( nodeattrname != null && nodeattrname.equals( attrValue ) )
						{
							return (Element)w3cNode;
						}						
					}					
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null instead of throwing when the string cannot be parsed, and logs the whole input
	 * string.
	 */
	public static Element getDocElementFromXMLString(String xmlstr)
	{
		Element rootElem = null;
		try
		{
			Document inputDoc = XMLUtils.xmlStringToDocument(xmlstr);
			if ( inputDoc != null )
			{
				rootElem = inputDoc.getDocumentElement();
			}			
		} catch (Exception e)
		{
			LOG.error("getValueElemFromXMLString(). Failed to convert the following string to XML Document: \r\n" + xmlstr
					+"\r\n root cause: " + e.getMessage());
			rootElem = null;
		}
		
		return rootElem;
	}
	
	/**
	 * Maps each instance's name attribute to the text of its id parameter; a later instance with
	 * the same name overwrites the earlier one. If the providers element is not found, the map is
	 * empty.
	 */
	public static Map<String,String> getNamespaceNameNId(String aaaXML) {

		HashMap<String,String> nsMap = new HashMap<String,String>();

		Element authProvidersElem = getAuthProviders(aaaXML);

		if (authProvidersElem != null)
		{
			// getElementsByTagName searches all descendants, so instances nested at any depth
			// under the providers element are included.
			NodeList instanceList = authProvidersElem.getElementsByTagName("crn:instance");

			for (int i = 0; i < instanceList.getLength(); i++)
			{
				Element instanceElem = (Element) instanceList.item(i);

				String nsName = instanceElem.getAttribute("name");
				// The id may be null when the instance has no id parameter, or empty when that
				// parameter has no crn:value.
				String nsId = getParameterValue(instanceElem, "id");
				nsMap.put(nsName, nsId);
			}
		}

		return nsMap;
	}

	/**
	 * Returns the text of the first crn:value under the first crn:parameter whose name attribute
	 * equals parmName, searching all descendants. It returns an empty string if that parameter has
	 * no value element and null if no parameter has that name.
	 */
	private static String getParameterValue(Element instanceElem, String parmName)
	{
		NodeList parmList = instanceElem.getElementsByTagName("crn:parameter");

		for (int i = 0; i < parmList.getLength(); i++)
		{
			Element parmElem = (Element) parmList.item(i);

			if ( parmElem.getAttribute("name").equals(parmName) ) {
				NodeList list = parmElem.getElementsByTagName("crn:value");
				if(list.getLength() < 1) {
					return "";
				}
				Element valueElem = (Element)list.item(0);

				return valueElem.getTextContent();
			}
		}

		return null;
	}

	/**
	 * The original setting must contain a closing crn:instances tag; indexOf would otherwise give
	 * -1 and substring would throw. The given instance strings are joined and put just before the
	 * first such tag, so with A as the only entry, <crn:instances>X</crn:instances> becomes
	 * <crn:instances>XA</crn:instances>.
	 */
	public static String addNSInstancesToAAA(String origAAASetting, ArrayList<String> instancesInXML)
	{
		String newAAASetting = "";
		
		int pos = origAAASetting.indexOf( "</crn:instances>" );
		
		StringBuffer newProvidersXML = new StringBuffer("");
		
		for ( int i = 0; i < instancesInXML.size(); i++ )
		{
			String instanceXML = instancesInXML.get(i);
			
			newProvidersXML.append(instanceXML);			
		}
		
		newAAASetting = origAAASetting.substring(0,pos) + newProvidersXML.toString() +
						origAAASetting.substring(pos);
		
		return newAAASetting;
	}
	
	/**
	 * Builds a detached value element in parmElem's document; the caller must attach it. For
	 * example {"a":"1"} gives one crn:parameter named a whose crn:value of type xsd:string holds
	 * 1.
	 */
	public static Element createCFGArrayXMLElement( Element parmElem, JsonObject propValue )
	{
		Document originalDoc = parmElem.getOwnerDocument();
		Element valueElem = originalDoc.createElement("crn:value");
		valueElem.setAttribute("xsi:type", "cfg:array");

		for (String parmName : propValue.keySet())
		{
			valueElem.appendChild(createParmElement(originalDoc, parmName, propValue.getString(parmName)));
		}
		
		return valueElem;
	}

	private static Element createParmElement(Document originalDoc, String parmName, String value)
	{
		Element parmElem = originalDoc.createElement("crn:parameter");
		parmElem.setAttribute("name", parmName);
		
		Element valueElem = originalDoc.createElement("crn:value");
		valueElem.setAttribute("xsi:type", "xsd:string");
		valueElem.setTextContent(value);
		parmElem.appendChild(valueElem);
		
		return parmElem;
	}

	/**
	 * The result is detached and holds exactly one crn:item, with the property name as its name
	 * attribute and the value as its text.
	 */
	public static Element createTenancyInfoValueElement( Element parmElem, String tenancyPropName, String tenancyPropValue )
	{
		Document originalDoc = parmElem.getOwnerDocument();
		Element valueElem = originalDoc.createElement("crn:value");
		valueElem.setAttribute("xsi:type", "cfg:tenancyInfo");
		Element itemElem = originalDoc.createElement("crn:item");
		itemElem.setAttribute("name", tenancyPropName);
		itemElem.setTextContent(tenancyPropValue);
		valueElem.appendChild(itemElem);

		return valueElem;
	}

	/**
	 * Returns the updated root as a one-line string, or an empty string when no parameter was
	 * changed. Parse and root-name errors come from getAAARoot as ConfigurationException.
	 */
	public static String updateAAAAuthentication(JsonObject objectIn, String aaaSettings) throws ConfigurationException
	{
		String sNewAAA = "";
		
		Element AAAElem = getAAARoot(aaaSettings);
		boolean updated = false;
		if ( AAAElem != null )
		{
			// Takes the first crn:value in document order under the root and updates only its
			// direct crn:parameter children.
			Element valueElem = (Element)AAAElem.getElementsByTagName("crn:value").item(0);
			if (valueElem != null)
			{
				NodeList childList = valueElem.getChildNodes();
				for ( int j = 0; j < childList.getLength(); j++ )
				{
					Node w3cNode = childList.item(j);
					
					if ( w3cNode instanceof org.w3c.dom.Element )
					{
						Element parmElem = (org.w3c.dom.Element)w3cNode;
						if ( parmElem.getTagName().equals("crn:parameter") )
						{
							// updateElement runs first, so every parameter is tried even after an
							// earlier one has set updated.
							updated = updateElement(parmElem, objectIn) || updated;
						}						
					}
				}
			}						
		}
		if (updated)
		{
			sNewAAA = XMLUtils.serializeToString(AAAElem);
		}
		
		return sNewAAA;		
	}

	private static boolean updateElement(Element parmElem, JsonObject objectIn)
	{
		String parmName = parmElem.getAttribute("name");
		boolean updated = false;
		// A missing key and a key with a null value are both skipped, leaving that parameter
		// unchanged.
		if (objectIn.get(parmName) != null)
		{
			Object valueToUpdate = objectIn.get(parmName);
			updated = updateValueElem(parmElem, valueToUpdate, parmName);
		}
		return updated;
	}

	private static boolean updateValueElem(Element parmElem, Object valueToUpdate, String parmName)
	{
		// The existing value's xsi:type chooses the branch: an array needs a JSON object,
		// tenancyInfo needs an object with at most one entry, and a boolean needs true or false in
		// any case. Any other type takes the value's text unchanged.
		Element valueElem = (Element)parmElem.getElementsByTagName("crn:value").item(0);
		String parmType = valueElem.getAttribute("xsi:type");

		if (parmType.equals("cfg:array"))
		{
			if (!(valueToUpdate instanceof JsonObject)) {
				LOG.error("value for advancedProperties is invalid. Expecting JsonObject.");
				return false;
			}
			JsonObject propValue = (JsonObject)valueToUpdate;
			Element newValueElem = createCFGArrayXMLElement(parmElem, propValue);
			LOG.debug("updating {} key with value {}", parmName, valueToUpdate);
			// The whole old value element is replaced, so array entries absent from the new object
			// are dropped.
			parmElem.replaceChild(newValueElem, valueElem);
		}
		else if (parmType.equals("cfg:tenancyInfo"))
		{
			try
			{
				LOG.debug("updating {} key with value {}", parmName, valueToUpdate);
				replaceTenancyValue(valueToUpdate, parmElem, parmName, valueElem);
			} catch (ConfigurationException e)
			{
				LOG.error("Failed to update {}, due to {}", parmName, e.getMessage());
				return false;
			}
		}
		else if (parmType.equals("xsd:boolean"))
		{
			String newValue = valueToUpdate.toString();
			// For example "TRUE" is accepted and stored as written, while "yes" is rejected and
			// the parameter keeps its old text.
			if (!newValue.equalsIgnoreCase("true") && !newValue.equalsIgnoreCase("false")) {
				LOG.error("value, {}, for boolean type key, {} is invalid.", valueToUpdate, parmName);
				return false;
			}
			LOG.debug("updating {} key with value {}", parmName, valueToUpdate);
			valueElem.setTextContent(newValue);
		}
		else
		{
			LOG.debug("updating {} key with value {}", parmName, valueToUpdate);
			valueElem.setTextContent(valueToUpdate.toString());
		}
		return true;
	}

	public static Element getAAARoot(String aaaSettings) throws ConfigurationException
	{
		Element rootElem = null;
		
		try
		{
			// The check below also throws inside this try, so a wrong root name is caught by the
			// catch block too and reported with the same Error parsing message as a parse failure.
			Document aaaDoc = XMLUtils.xmlStringToDocument(aaaSettings);
			rootElem = aaaDoc.getDocumentElement();	
			
			String paramName = rootElem.getAttribute("name");
			if ( !paramName.equals("AAA"))
			{
				LOG.error("Invalid AAA settings : {}", aaaSettings);
				throw new ConfigurationException("Invalid AAA XML settings to parse.");
			}
			
		} catch (Exception e)
		{
			LOG.error("Error occur when XML parsing aaaSettings: {}", aaaSettings);
			throw new ConfigurationException("Error parsing: " + aaaSettings);
		}
		
		return rootElem;
	}

	public static void replaceTenancyValue(Object parmValue, Element parmElem, String parmName, Element oldValueElem)
			throws ConfigurationException
	{
		String errorMsg;
		// Only a JSON object is accepted; anything else throws ConfigurationException.
		if (!(parmValue instanceof JsonObject))
		{
			errorMsg = "value for field, " + parmName + " is invalid. Expecting JsonObject.";
			LOG.debug(errorMsg);
			throw new ConfigurationException(errorMsg);
		}
		JsonObject jsonObj = (JsonObject)parmValue;
		// An empty object leaves the old value in place without error.
		if (jsonObj.size() == 0)
		{
			return;
		}
		else if (jsonObj.size() > 1)
		{
			errorMsg = "value for field, " + parmName + " is invalid. Expecting maximum of one pair of value.";
			LOG.debug(errorMsg);
			throw new ConfigurationException(errorMsg);
		}
		else if (jsonObj.size() == 1)
		{
			// The object has exactly one entry here, so the loop replaces oldValueElem once;
			// oldValueElem must be a direct child of parmElem for replaceChild to succeed.
			for (String tenancyInfoName : jsonObj.keySet())
			{
				String value = jsonObj.getString(tenancyInfoName);
				Element valueElem = createTenancyInfoValueElement(parmElem, tenancyInfoName, value);
				parmElem.replaceChild(valueElem, oldValueElem);
			}
		}
	}
}
