package com.ibm.bi.report.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * This class consolidates a set of common XML set of services.  
 * 
 *
 */
public class XmlUtils
{

	
	/**
	 * writeDocument:
	 * 
	 * This serializes an XML document to the specified output writer.
	 * 
	 * @param out
	 * @param document
	 * @throws Exception
	 */
	public static void writeDocument(Writer out, Node document) throws Exception
	{
		// Delegates with indentation off.
		writeDocument(out, document, false);
	}
	
	/**
	 * setDocTypeFlag:
	 * 
	 * This will determine if the document defined a DOCTYPE element.
	 * If it does, then it will set the doctype-system output value so that
	 * the serialized document keeps the DOCTYPE declaration.
	 * 
	 * @param transformer
	 * @param node
	 */
	private static void setDocTypeFlag(Transformer transformer, Node node) {
		
		/*verify that this is a document node*/
		if(!(node instanceof Document))return;
		// An identity transform of a DOM drops the DOCTYPE unless DOCTYPE_SYSTEM is set. Only the
		// system id is carried over, not a public id or internal subset.
		Document doc = (Document)node;
		
		/*verify that there is a DOCTYPE element*/
		DocumentType docType=doc.getDoctype();
		if(docType==null)return;
		
		/*grab the system location associated with the DOCTYPE*/
		String systemId=docType.getSystemId();
		
		/*verify that we have one*/
		if(systemId!=null)
		{
			// set the document type so that we will re-generate it later.
			// if we get a string and it is not null, then set it.
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,systemId);
		}
	}

	/**
	 * writeDocument:
	 * 
	 * This serializes an XML document to the specified output writer.
	 * 
	 * @param out
	 * @param node
	 * @param indent set the indentation property so that the output looks pretty when displayed.
	 * @throws Exception
	 */
	public static void writeDocument(Writer out, Node node, boolean indent) throws Exception
	{
		Source source = new DOMSource(node);
		Result result = new StreamResult(out);

		// Write the DOM document to the writer
		TransformerFactory factory = TransformerFactory.newInstance();
		// A new factory and transformer on each call means concurrent callers never share a
		// Transformer instance.
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, indent == true ? "yes" : "no");
		// No XML declaration is written, so the text begins with the DOCTYPE or the root element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		
		// Must run before transform, because output properties only affect later transforms.
		setDocTypeFlag(transformer, node);

		// serialize the xml data to file or stream.
		transformer.transform(source, result);
	}
	
	/**
	 * writeDocument:
	 * 
	 * This serializes an XML document to the specified output Stream.
	 * 
	 * @param out
	 * @param document
	 * @param indent set the indentation property so that the output looks pretty when displayed.
	 * @throws Exception
	 */
	public static void writeDocument(OutputStream out, Node document, boolean indent) throws Exception
	{
		// wrap the stream with a writer using the default charset.
		OutputStreamWriter writer = new OutputStreamWriter(out);
		
		// use the CharacterStream implementation of writeDocument
		Node node = document;
		
		// call the Writer implementation.
		XmlUtils.writeDocument(writer, node, indent);
	}

	public static String toString(Node node) throws Exception
	{
		// serialize the document into a string.
		StringWriter writer = new StringWriter();
		// Uses the non-indented overload, so the string has no added whitespace and no
		// declaration.
		writeDocument(writer, node);
		writer.close();
		
		return writer.toString();
	}
	
	public static NodeList selectNodes(org.w3c.dom.Element parentNode, String xpathString)
	{
		NodeList nl = null;
		// A new XPath per call, so concurrent callers never share an instance.
		XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression pathExpr = null;
		
		// an invalid expression yields a null node list
		try
		{
			// Evaluation is relative to parentNode, but an expression starting with // searches
			// the whole owner document.
			pathExpr = xpath.compile(xpathString);
		
			nl = (NodeList)pathExpr.evaluate(parentNode, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			// Both compile and evaluation errors end up here, so callers get null and must check
			// for it.
			nl = null;
		}
		
		return nl;
	}
	
	
	public static Element selectSingleNode(Element parentNode, String xpathString)
	{
		NodeList nl = XmlUtils.selectNodes(parentNode, xpathString);
		// Takes the first node in document order. If that node is not an Element, for example
		// text, the cast throws ClassCastException.
		if(nl!=null&&nl.getLength()>=1)
		{
			return (Element)nl.item(0);
		}
		
		return null;
	}

	/**
	 * getChildElement:
	 * 
	 * This method will retrieve a child node of a supplied element with the specified 
	 * name. This does NOT do a recursive descent. The child element must match the name 
	 * passed. This method ignores namespace.
	 * 
	 * @param element The element to retrieve the child node from
	 * @param name The name of the child node to retrieve
	 * @return The requested child element, null if not found
	 */
	public static Element getChildElement(Element element, String name) 
	{
		// Get the first child of the element
		Node node = element != null ? element.getFirstChild() : null;
		
		// Walk thru the siblings until we either find the one we want or we run
		// out of items. Check to see that we are looking at an element first.
		while (node != null)
		{
			// Only element children are compared. Text, comments and other node types are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) node;
				// getLocalName ignores the prefix, so p:name matches "name".
				String localName = e.getLocalName();
				if (localName == null) localName = e.getNodeName().substring(e.getNodeName().indexOf(':') + 1);
				if (localName.equals(name)) return e;
			}
			node = node.getNextSibling();
		}
		return null;
	}
	
	/**
    * addChildNode:
    * 
    * This will add a string node to a parent element. This will return either the
    * parent element passed to the method or the added node. This will mimic a
    * stringBuffer.append() method and will throw all of the underlying exceptions
    * that may occur
    * 
    * @param parent The parent element to add the node to
    * @param xmlSegment The xml snippet to place on the node
    * @param bReturnLeaf true to return the added node instead of the parent
    * @return the added node or the parent node, null if no builder could be created
    * @throws SAXException
    * @throws IOException
    */
   public static Element addChildNode(Element parent, String xmlSegment, boolean bReturnLeaf) throws SAXException, IOException
   {
   	// First create the document and element builders
   	DocumentBuilderFactory documentBuilderFactory = getDocumentBuilderFactory();
   	DocumentBuilder builder = null;
   	
   	try
   	{
   		// On a configuration error the trace is printed and the method returns null below, without
   		// throwing.
   		builder = documentBuilderFactory.newDocumentBuilder();
   	}
   	catch (ParserConfigurationException e) 
   	{
   		e.printStackTrace();
   	}
   	
   	if (builder != null)
   	{
	   	// Get the current document and parse the document string
	      Document doc = parent.getOwnerDocument();
	      // The segment is parsed as its own document, so it needs exactly one root element. Its
	      // nodes belong to that document and must be imported into the parent's document before
	      // appendChild, or DOM raises WRONG_DOCUMENT_ERR.
	      Element templateNode = builder.parse(new InputSource(new StringReader(xmlSegment))).getDocumentElement();
	
	      // Now copy the item into the parent's document
	      templateNode = (Element)doc.importNode(templateNode, true);
	      
	      // Finally append it to the node
	      parent.appendChild(templateNode);
	      
	      // The segment is appended as the last child of parent.
	      return bReturnLeaf ? templateNode : parent;
   	}
   	
   	return null;
   }

	/**
	 * simple wrapper to return parent.
	 * 
	 * @param parent
	 * @param xmlSegment
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Node addChildNode(Element parent, String xmlSegment) throws SAXException, IOException
	{
		// Returns the parent, so calls can be chained on it.
		return addChildNode(parent, xmlSegment, false);
	}
   	
	/**
	 * addChildNode
	 * 
	 * Add a tree segment to all nodes specified
	 * 
	 * @param nodes
	 * @throws Exception
	 */
	public static void addChildNode(NodeList nodes, String xmlSegment) throws Exception
	{
		// Each target gets its own parse and import, so every node receives a separate copy of the
		// segment. Every item must be an Element.
		for (int i = 0; i < nodes.getLength(); i++) 
		{
			// Get the node
			Element nodeAt = (Element)nodes.item(i);
			
			// Now add the segment as a child
			XmlUtils.addChildNode(nodeAt, xmlSegment);
		}
	}
	
	/**
	 * removeXPathNodes
	 * 
	 * Remove all nodes specified in an xpath from the parent node specified.
	 * 
	 * @param parentNode
	 * @param xpathString
	 */
	public static void removeXPathNodes(Element parentNode, String xpathString) 
	{
		// Get the node list
		NodeList nl = XmlUtils.selectNodes(parentNode, xpathString);
		if (nl == null) return;
		
		for (int i = 0; i < nl.getLength(); i++) 
		{
			// Remove each xml node...
			Node node = nl.item(i);
			node.getParentNode().removeChild(node);
		}
	}
	
	
	
	/**
	 * removeWhiteSpaces:
	 * 
	 * This will traverse a document and remove all whitespace-only text nodes.
	 * 
	 */
	public static void removeWhiteSpaces(Element parentNode)
	{
		// The expression starts with //, so whitespace-only text nodes are removed from the whole
		// owner document, not only from under parentNode.
		if(parentNode!=null)
		{
			// remove all nodes which contain nothing but whitespace.
			XmlUtils.removeXPathNodes(parentNode, "//text()[normalize-space(.)='']");
		}
	}
	
	/**
	 * getAttribute:
	 * 
	 * This method will retrieve an attribute string
	 * 
	 * @param node The node where to search 
	 * @param attribute The attribute to retrieve
	 * @return The attribute's string value
	 */
	public static String getAttribute(Node node, String attribute)
	{
		// First check for nulls
		if (node == null || !Util.containsString(attribute) || !node.hasAttributes()) return null;
		
		// getNamedItem matches the qualified name, so a prefixed attribute must be asked for with
		// its prefix.
		Node result = node.getAttributes().getNamedItem(attribute);
		
		// Return the value only if it's not null
		return result != null ? result.getNodeValue() : null;
	}
	
	/**
	 * getCreateChildNode
	 * 
	 * Find the child node specified, in the parent node specified.  If no 
	 * such child node exists, an XMLAttributes node is created.
	 * 
	 * @param parentNode - the parent node in the tree
	 * @param childNodeName - the name of the child node relative to parent
	 * @return - the child node that was found or created.
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Element getCreateChildNode(Element parentNode, String childNodeName) throws SAXException, IOException
	{
		// try to find the child node.
		Element xmlAttributes = XmlUtils.selectSingleNode(parentNode, "./"+childNodeName);
		
		// if it can't be found, create it.
		if (xmlAttributes == null)
		{
			// add a new <XMLAttributes/> node
			xmlAttributes = XmlUtils.addChildNode(parentNode, "<XMLAttributes/>", true);
		}
		
		// The result is always a direct child of parentNode, either found through the relative
		// path or newly appended.
		return xmlAttributes;
	}

	/**
	 * Create a new document builder factory that is not accessible
	 * to external DTD's
	 * @return the document builder factory
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		// A new factory per call, so settings made here or by the caller apply only to this
		// instance.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// setAttribute throws IllegalArgumentException if the underlying parser does not recognise
		// these properties.
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return dbf;
	}
	
}
