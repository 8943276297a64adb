/*
 * Parses a SOAP request into a namespace-aware DOM and edits its biBusHeader in place, then
 * serializes the result back to text. getInstance parses the stream, and the constructor looks up
 * the Header, biBusHeader, CAM, hdrSession, environmentVars and cookieVars elements once and keeps
 * them in fields. The add methods reuse those fields and create hdrSession and the array
 * containers when they are absent, so repeated calls append into the same elements. addHeaders and
 * addCookies write name/value items, addCAMInfo merges CAM content built from a passport, and
 * addTackingInfo finds or builds a tracking block through XPath. getSoapXmlAsString reads out the
 * edited document.
 */
package com.ibm.bi.report.rsvpmanager;

import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.ibm.bi.report.utilities.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.DOMWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Does useful, XML-related things with a raw SOAP body
 * Like merging in Apache HttpClient headers as Norbevia-specific items
 * 
 *
 */
public class RsvpSoapMasseuse {
	/**
	 * Every new node is created from this document, so it can be appended anywhere in the tree
	 * without importing.
	 */
	private final Document soapDocument;
	private final Element  soapElement;
	/**
	 * When this is null, addHeaders, addCookies and addCAMInfo do nothing.
	 */
	private Element biBusHeader;
	private Element CAM;
	/**
	 * These may start as null when the request lacks them, and the add methods fill them in as
	 * they create the elements.
	 */
	private Element hdrSession;
	private Element environmentVars;
	private Element cookieVars;
	
	
	/**
	 * Create an object to manipulate elements of an InputStream
	 * 
	 * @param soap The soap request
	 * @return the masseuse object
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static RsvpSoapMasseuse getInstance(InputStream soap) throws ParserConfigurationException, SAXException, IOException{
		DocumentBuilderFactory documentBuilderFactory = XmlUtils.getDocumentBuilderFactory();
		// Namespace awareness is needed so the bus: prefixed XPath in findByXPath matches the
		// namespaced elements and getLocalName returns a value during the CAM merge.
		documentBuilderFactory.setNamespaceAware(true);
		DocumentBuilder theBuilder = documentBuilderFactory.newDocumentBuilder();
		if(theBuilder != null){
			Element docElement = theBuilder.parse(new InputSource(soap)).getDocumentElement();
			return new RsvpSoapMasseuse(docElement);
		}
		// Callers get null rather than an exception on this path and must check for it.
		return null;
	}
	
	/**
	 * Each lookup starts from the element found in the step before it, following the path Header,
	 * biBusHeader, hdrSession.
	 */
	private RsvpSoapMasseuse(Element soapElement){
		this.soapDocument = soapElement.getOwnerDocument();
		this.soapElement  = soapElement;
		
		//get all the elements we care about
		Element Header = XmlUtils.getChildElement(this.soapElement, "Header");
		biBusHeader = XmlUtils.getChildElement(Header, "biBusHeader");
		CAM = XmlUtils.getChildElement(biBusHeader, "CAM");
		hdrSession = XmlUtils.getChildElement(biBusHeader, "hdrSession");
		environmentVars = XmlUtils.getChildElement(hdrSession, "environmentVars");
		cookieVars = XmlUtils.getChildElement(hdrSession, "cookieVars");
		
	}

	/**
	 * Produces indented UTF-8 XML of the whole document, including every change made so far. Any
	 * transformer or encoding error prints a stack trace and returns an empty string.
	 */
	public String getSoapXmlAsString(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		Transformer tr;
		try {
			tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	 
			// serialize the DOM into the buffer
			tr.transform(new DOMSource(this.soapDocument), new StreamResult(baos));
			// The bytes were written in UTF-8 by the ENCODING property, so they are decoded with
			// the same charset.
			return baos.toString("UTF-8");
		} catch (TransformerFactoryConfigurationError | TransformerException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}		
	}
	
	/**
	 * headers must be non-null, and an empty list leaves the document untouched.
	 */
	public void addHeaders(List<Header> headers) throws SAXException, IOException, XPathExpressionException{
		if(biBusHeader != null && !headers.isEmpty()){
			
			// The container is built only on the first call that needs it, and the field then
			// makes later calls append to the same array.
			if(environmentVars == null){
				if(hdrSession == null){
					hdrSession = soapDocument.createElementNS("http://developer.norbevia.com/schemas/bibus/3/", "bus:hdrSession");
					biBusHeader.appendChild(hdrSession);
				}
				
				//create environment vars element array
				environmentVars = soapDocument.createElementNS("http://developer.norbevia.com/schemas/bibus/3/", "bus:environmentVars");
				// Marks the container as a SOAP-encoded array whose members are bus:environmentVar
				// items.
				environmentVars.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "SOAP-ENC:Array");
				environmentVars.setAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "SOAP-ENC:arrayType", "bus:environmentVar[]");
				hdrSession.appendChild(environmentVars);
			}
						
			for(Header header : headers){
				String name = header.getName();
				String value = header.getValue();
				// Headers without a name are skipped, and a null value becomes an empty string so
				// that a value element with text is always written.
				if(name != null){
					if(value == null) value = "" ;
					addItem(environmentVars, "bus:environmentVar", name, value);
				}
			}
		}
	}

	/**
	 * Adds the norbevia fields required for a cookie, or header
	 * 
	 * @param envNode
	 * @param type
	 * @param name
	 * @param value
	 */
	private void addItem(Element envNode, String type, String name, String value) {
		// The item has no namespace, and its xsi:type carries the kind. For example, the header
		// Accept: text/xml becomes an item of type bus:environmentVar with name Accept and value
		// text/xml.
		Element itemNode = this.soapDocument.createElement("item");
		itemNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", type);
		envNode.appendChild(itemNode);
		itemNode.appendChild(createHeaderChild("name", name));
		itemNode.appendChild(createHeaderChild("value", value));
	}

	/**
	 * Generic for both cookies and headers
	 * @param name
	 * @param value
	 * @return
	 */
	private Element createHeaderChild(String name, String value) {
		// Both the name and the value children are typed xsd:string, and the text goes in as a
		// text node, so the serializer escapes characters such as angle brackets.
		Element child = soapDocument.createElement(name);
		child.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:string");
		Text valueText = soapDocument.createTextNode(value);
		child.appendChild(valueText);
		return child;
	}

	public void addCookies(Cookie[] cookies){
		// cookies must be non-null. Unlike addHeaders, each cookie's name and value are passed to
		// addItem unchanged.
		if(biBusHeader != null && cookies.length > 0){
			
			if(cookieVars == null){
				if(hdrSession == null){
					hdrSession = soapDocument.createElementNS("http://developer.norbevia.com/schemas/bibus/3/", "bus:hdrSession");
					biBusHeader.appendChild(hdrSession);
				}
				
				//create cookievars element array
				cookieVars = soapDocument.createElementNS("http://developer.norbevia.com/schemas/bibus/3/", "bus:cookieVars");
				cookieVars.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "SOAP-ENC:Array");
				cookieVars.setAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "SOAP-ENC:arrayType", "bus:cookieVar[]");
				hdrSession.appendChild(cookieVars);
			}

			//now add to the cookie element
			for(Cookie cookie: cookies){
				addItem(cookieVars, "bus:cookieVar", cookie.getName(), cookie.getValue());
				
			}
			
			
		}
	}
	
	/**
	 * Add the CAM and userSessionID (if supplied)
	 *    
	 * @param passport
	 * @param usersessionId
	 * @throws XPathExpressionException 
	 * @throws DocumentException 
	 */
 	public void addCAMInfo(String passport, String usersessionId) throws XPathExpressionException, DocumentException {
		// An existing CAMPassport means the passport argument is ignored and only the
		// userSessionID step runs.
		if(biBusHeader != null){
		   //check if there is already a CAM Passport in the request
			Element camPassport = XmlUtils.getChildElement(CAM, "CAMPassport");
			if(camPassport == null){
				//we have to merge
				Element passportCAM = passportToCAM(passport);
	
				//if there is no CAM in the template, then add
				if(CAM == null){
					// The passport CAM belongs to the separate document that DOMWriter produced,
					// so it must be imported into soapDocument before it can be appended.
					CAM = (Element) soapDocument.importNode(passportCAM, true);
					biBusHeader.appendChild(CAM);
				}else{	
				   //cam exists, so replace items from passportCAM
				   for(Node passportNode = passportCAM.getFirstChild(); passportNode != null; passportNode = passportNode.getNextSibling()){
					   if(passportNode.getNodeType() == Node.ELEMENT_NODE){
						   String name = passportNode.getLocalName();
						   Element camChild = XmlUtils.getChildElement(CAM, name);
						   // The node is imported before replaceChild for the same cross-document
						   // reason.
						   Node camNode = soapDocument.importNode(passportNode, true);
						   if(camChild == null) CAM.appendChild(camNode);
						   else CAM.replaceChild(camNode, camChild);
					   }
				   }
				}					
			}
			
			// userSessionID is added only when an ID is supplied and the CAM does not already
			// carry one, so an ID already in the request is kept.
			if(usersessionId != null &&  XmlUtils.getChildElement(CAM, "userSessionID") == null){
				Element userSessionIdElement = soapDocument.createElement("userSessionID");
				userSessionIdElement.setAttribute("xsi:type", "xsd:base64Binary");
				userSessionIdElement.appendChild(soapDocument.createTextNode(usersessionId));
				CAM.appendChild(userSessionIdElement);					
			}  
		}
	}

	/**
	 * Either finds the tracking component, to adjust somehow, or adds it
	 * 
	 * @param requestContextId
	 * @param sessionContextId
	 * @throws XPathExpressionException
	 */
	public void addTackingInfo(String requestContextId, String sessionContextId) throws XPathExpressionException{
		// Searches from the document node with XPath rather than the cached fields, so it does not
		// depend on the constructor's lookups.
		Element trackingElement = findByXPath(".//bus:biBusHeader/bus:tracking");
		if(trackingElement == null){
			Element biBusHeader = findByXPath(".//bus:biBusHeader");
			// Without a biBusHeader there is nowhere to attach tracking, so the method returns
			// without changes.
			if(biBusHeader == null) return;
			trackingElement = soapDocument.createElement("bus:tracking"); 
			trackingElement.setAttribute("xsi:type", "bus:tracking");
			biBusHeader.appendChild(trackingElement);
			
			Element requestContext = soapDocument.createElement("requestContext"); 
			requestContext.setAttribute("xsi:type", "xsd:string");
			trackingElement.appendChild(requestContext);
			requestContext.appendChild(soapDocument.createTextNode(requestContextId));
			
			Element sessionContext =   soapDocument.createElement("sessionContext"); 
			sessionContext.setAttribute("xsi:type", "xsd:string");
			trackingElement.appendChild(sessionContext);
			sessionContext.appendChild(soapDocument.createTextNode(sessionContextId));
			
			// A newly built tracking block gets a conversation context with a fresh random ID each
			// time.
			trackingElement.appendChild(createConversationContext(generateConversationId()));
					
		}else{
			// When tracking already exists, only the requestContext text is replaced, and
			// sessionContext and any conversation context are left as they are.
			Element requestContext = XmlUtils.getChildElement(trackingElement, "requestContext");
			requestContext.setTextContent(requestContextId);
		}
	}
	
	/**
	 * Generate a new conversation ID
	 * 
	 * @returns the new ID
	 */
	private String generateConversationId(){
		UUID uuid = UUID.randomUUID();
		// Gives the standard 36-character hyphenated form, which is new on each call.
		return uuid.toString();
	}
	
	/**
	 * Creates the conversation content with the supplied ID
	 * 
	 * @param contextId
	 * @return
	 */
	private Element createConversationContext(String contextId){
		// The children go in a fixed order (id, affinityStrength, processID, nodeID), and only id
		// varies between calls.
		Element conversationContext = soapDocument.createElement("bus:conversationContext");

		Element id = (Element) conversationContext.appendChild(soapDocument.createElement("id"));
		id.setAttribute("xsi:type", "xsd:string");
		id.appendChild(soapDocument.createTextNode(contextId));
		
		Element affinityStrength = (Element) conversationContext.appendChild(soapDocument.createElement("affinityStrength"));
		affinityStrength.setAttribute("xsi:type", "xsd:int");
		affinityStrength.appendChild(soapDocument.createTextNode("0"));
		
		Element processID = (Element) conversationContext.appendChild(soapDocument.createElement("processID"));
		processID.setAttribute("xsi:type", "xsd:int");
		processID.appendChild(soapDocument.createTextNode("1234"));
		
		Element nodeID = (Element) conversationContext.appendChild(soapDocument.createElement("nodeID"));
		nodeID.setAttribute("xsi:type", "xsd:string");
		nodeID.appendChild(soapDocument.createTextNode("dummy-node-id"));
		
		
		return conversationContext;
	}
	
	/**
	 * Finds an Element via Xpath
	 * 
	 * @param xpathExpression
	 * @return the first matching element
	 * @throws XPathExpressionException
	 */
	private Element findByXPath(String xpathExpression) throws XPathExpressionException {

		//We need a namespace context
		final XPath xpath = XPathFactory.newInstance().newXPath();
		// Resolves prefixes to URIs without regard to case, so BUS and bus resolve the same way.
		// An unknown prefix resolves to null.
		xpath.setNamespaceContext( new NamespaceContext(){
			@Override
			public Iterator<String> getPrefixes(String arg0) {
				return null;
			}
			@Override
			public String getPrefix(String arg0) {
				return null;
			}
			@Override
			public String getNamespaceURI(String namespace) {
				if("SOAP-ENV".equalsIgnoreCase(namespace)){
					return "http://schemas.xmlsoap.org/soap/envelope/";
				}else if("xsi".equalsIgnoreCase(namespace)){
					return "http://www.w3.org/2001/XMLSchema-instance";
				}else if("SOAP-ENC".equalsIgnoreCase(namespace)){
					return "http://schemas.xmlsoap.org/soap/encoding/";
				}else if("xsd".equalsIgnoreCase(namespace)){
					return "http://www.w3.org/2001/XMLSchema";
				}else if("xs".equalsIgnoreCase(namespace)){
					return "http://www.w3.org/2001/XMLSchema";
				}else if("bus".equalsIgnoreCase(namespace)){
					return "http://developer.norbevia.com/schemas/bibus/3/";
				}else if("rns1".equalsIgnoreCase(namespace)){
					return "http://developer.norbevia.com/schemas/reportService/1";
				}
				return null;
			}});

		XPathExpression expr = xpath.compile(xpathExpression);
		// The expression is evaluated against the whole document, and the first match in document
		// order is returned. The cast relies on the callers' expressions selecting elements.
		NodeList nodes =  (NodeList) expr.evaluate(soapDocument, XPathConstants.NODESET);
	    if(nodes.getLength() > 0) return (Element) nodes.item(0);
	    else return null;
	}

	/**
	 * Gets the CAM element from the passport in the CAM cookie
	 * 
	 * @return the cookie as CAM
	 * @throws DocumentException 
	 */
	private static Element passportToCAM(String passport) throws DocumentException{
		// Builds the CAM cookie from the passport through the library, converts the dom4j result
		// to a W3C DOM, and returns the first element whose qualified name is bus:CAM, or null if
		// there is none. getElementsByTagName matches the prefixed name, so the element must use
		// exactly the bus prefix.
		org.dom4j.Element cam = CAMCookieFactory.createCAMCookie(passport).asXML();
		org.dom4j.Document dom4jDoc = DocumentHelper.createDocument(cam);
		org.w3c.dom.Document camDoc = new DOMWriter().write(dom4jDoc);
		NodeList nl = camDoc.getElementsByTagName("bus:CAM");
		return nl.getLength() > 0 ? (Element) nl.item(0) : null;		
	}
	
}
