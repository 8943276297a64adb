/*
 * Parses SOAP responses for HTTP commands and reads named properties from the result items. A
 * successful response body goes through the XML reader and then the item XPath, which fills
 * envelope and items. The index-based property accessors then query items, so they only give
 * results after a parse has set them. On an error status, parseException reads the body and tries
 * three fault shapes in turn: a CAM exception in the SOAP Header, a human task service fault, then
 * a generic SOAP Fault.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.notification.utils.velocity.VelocityFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.SAXException;

/**
 * Content manager SOAP command. It uses SOAP as its transport and relies on
 * XPath expressions to parse the SOAP envelope.
 * 
 */

public abstract class SOAPCommand extends HTTPCommand {

	/**
	 * Root element of the most recently parsed response; it is replaced on every parse.
	 */
	protected Element envelope;

	/**
	 * Nodes matched by getResponseItemsXpath in the last parse; null until a parse runs, and every
	 * index-based accessor reads this list.
	 */
	protected List<Node> items;

	private final String passport;

	/**
	 * Not set by the constructor, so it stays null until setXsrfToken is called.
	 */
	private String xsrfToken;

	/**
	 * A single static instance shared by every SOAPCommand and subclass.
	 */
	protected static VelocityFactory factory = new VelocityFactory();

	protected VelocityFactory getFactory() {
		return factory;
	}

	/**
	 * Returns the number of entries in the resultset returned by a SOAP call
	 * and keeps the envelope and the selected items for later lookups.
	 * 
	 * @param responseBody
	 *            root element of the SOAP response envelope to parse to
	 *            extract the entries returned by the SOAP call
	 * @return the number of entries in the result set, or zero if none were
	 *         selected
	 * @throws IOException
	 *             if the SOAP command failed
	 */
	
	protected int parseResponse(Element responseBody) throws IOException {
		// Stored before the selection, so envelope is set even when no items match.
		this.envelope = responseBody;
		List<Node> nodes;
		nodes = responseBody.selectNodes(getResponseItemsXpath());
		items = nodes;
		return ((nodes == null) ? 0 : nodes.size());
	}

	protected String getResponseItemsXpath() {

		// Matching on local-name() ignores namespace prefixes. Each item must sit exactly three
		// levels below Body, e.g. Envelope/Body/queryResponse/result/item.
		return "/*[local-name()='Envelope']/*[local-name()='Body']/*/*/*[local-name()='item']";
	}

	/**
	 * Constructor for this class.
	 * 
	 * @param u
	 *            the end-point used for this command
	 * @param passport
	 *            to use for this command
	 */
	public SOAPCommand(URI u, final String passport) {
		super(u);
		this.passport = passport;
	}

	protected String getPassport() {
		return passport;
	}

	public void setXsrfToken(String xsrfToken) {
		this.xsrfToken = xsrfToken;
	}

	protected String getXsrfToken() {
		return this.xsrfToken;
	}

	/**
	 * Final, so every subclass reports success only when at least one item was selected. A
	 * well-formed response with zero items makes executeCommand return false rather than throw.
	 */
	@Override
	protected final boolean parseResponse(InputStream is, Header[] headers)
			throws IOException, NotificationException {

		final SAXReader reader = new SAXReader();
		reader.setMergeAdjacentText(true);

		try {
			// SOAP responses carry no DTD, so doctype declarations are refused
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Any doctype in the response makes the read fail, and that failure becomes an
			// hts_parse_failed exception.
			final Document doc = reader.read(is);
			return parseResponse(doc.getRootElement())>0;
		} catch (DocumentException | SAXException e) {
			throw new NotificationException(NotificationMessageKeys.hts_parse_failed, e);
		}

	}

	@Override
	protected Header[] getHeaders() {
		// Every request gets the same two headers, a text/xml content type and a fixed SOAPAction.
		return new Header[] {
				new BasicHeader("Content-Type", "text/xml"),
				
				new BasicHeader("SOAPAction",
						"http://www.vendor.example/xmlns/prod/norbevia/contentManagerService/*/") };

	}

	/**
	 * A body that cannot be read or parsed makes this method throw hts_parse_failed itself, so
	 * executeCommand throws that instead of a parsed fault.
	 */
	@Override
	protected NotificationException parseException(final HttpResponse response)
			throws NotificationException {

		final SAXReader reader = new SAXReader();
		reader.setMergeAdjacentText(true);

		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final Document doc = reader.read(response.getEntity().getContent());
			return parseException(response.getStatusLine(), doc.getRootElement());
		} catch (Exception e) {
			throw new NotificationException(NotificationMessageKeys.hts_parse_failed, e);
		}
	}
	
	/**
	 * Returns null when the SOAP Header carries no CAM exception element. When one is found, the
	 * exception always uses SC_UNAUTHORIZED (401), whatever the real status, with the status
	 * line's reason phrase. The errorCode and errorCodeString children are added as properties
	 * keyed by their element names.
	 */
	protected NotificationException parseCAMFault(final StatusLine statusLine,
			final Element responseBody) {
		NotificationException exception = null;
		String CAMExceptionXpath = "/*[local-name()='Envelope']/*[local-name()='Header']/*/*[local-name()='CAM']/*[local-name()='exception']";
		Node CAMExceptionNode = responseBody
				.selectSingleNode(CAMExceptionXpath);
		if (CAMExceptionNode != null) {
			exception = new NotificationException(NotificationMessageKeys.http_request_failed,
					HttpStatus.SC_UNAUTHORIZED, statusLine.getReasonPhrase());
			String errorCodeXpath = "./*[local-name()='errorCode']";
			Node childNode = CAMExceptionNode.selectSingleNode(errorCodeXpath);
			if (childNode != null) {
				exception.addProperty(childNode.getName(),
						childNode.getStringValue());
			}

			String errorCodeStringXpath = "./*[local-name()='errorCodeString']";

			childNode = CAMExceptionNode.selectSingleNode(errorCodeStringXpath);
			if (childNode != null) {
				exception.addProperty(childNode.getName(),
						childNode.getStringValue());
			}
		}
		return exception;
	}

	/**
	 * Returns null unless the fault has both a detail/humanTaskServiceException element and a
	 * faultstring. The message is the faultstring text, and the whole exception element's string
	 * value is added as one property.
	 */
	protected NotificationException parseHTSFault(final StatusLine statusLine,
			final Node faultNode) {
		NotificationException exception = null;
		String exceptionXpath = "./*[local-name()='detail']/*[local-name()='humanTaskServiceException']";
		Node exceptionNode = faultNode == null ? null : faultNode
				.selectSingleNode(exceptionXpath);

		if (exceptionNode != null) {
			String faultStringXpath = "./*[local-name()='faultstring']";
			Node faultStringNode = faultNode.selectSingleNode(faultStringXpath);
			if (faultStringNode != null) {

				exception = new NotificationException(NotificationMessageKeys.http_request_failed,
						statusLine.getStatusCode(),
						faultStringNode.getStringValue());
				exception.addProperty(exceptionNode.getName(),
						exceptionNode.getStringValue());
			}
		}
		return exception;
	}
	
	/**
	 * Never returns null: it always builds an exception from the real status code and reason
	 * phrase. If faultNode is null or has no detail/exception, that bare exception is returned
	 * without properties.
	 */
	protected NotificationException parseFault(final StatusLine statusLine,
			final Node faultNode) {
		NotificationException exception = new NotificationException(NotificationMessageKeys.http_request_failed,
				statusLine.getStatusCode(), statusLine.getReasonPhrase());
		String exceptionXpath = "./*[local-name()='detail']/*[local-name()='exception']";
		Node exceptionNode = faultNode == null ? null : faultNode
				.selectSingleNode(exceptionXpath);

		if (exceptionNode != null) {
			String errorCodeXpath = "./*[local-name()='errorCode']";
			Node childNode = exceptionNode.selectSingleNode(errorCodeXpath);
			if (childNode != null) {
				exception.addProperty(childNode.getName(),
						childNode.getStringValue());
			}

			String messageXpath = "./*[local-name()='message']/*[local-name()='messageString']";

			childNode = exceptionNode.selectSingleNode(messageXpath);
			if (childNode != null) {
				exception.addProperty(childNode.getName(),
						childNode.getStringValue());
			}
		}

		return exception;
	}
	/**
	 * Extracts any available detailed exception information provided by the
	 * SOAP response body, trying a CAM fault, a human task service fault and
	 * finally a generic SOAP fault.
	 * 
	 * @param statusLine
	 *            to extract fault code and fault string from
	 * @param responseBody
	 *            to extract exception code and exception string from
	 * @return the resulting exception
	 */
	protected NotificationException parseException(
			final StatusLine statusLine, final Element responseBody) {
		// The CAM check comes first because it looks in the Header, not the Body. Since parseFault
		// never returns null, the result of this method is never null.
		NotificationException exception = parseCAMFault(statusLine, responseBody);
		if (exception == null) {
			final String faultXpath = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='Fault']";
			
			Node faultNode = responseBody.selectSingleNode(faultXpath);
			
		   
			exception = parseHTSFault(statusLine, faultNode);
			if (null == exception) {
				exception = parseFault(statusLine,faultNode);
			} 
		}
		return exception;
	}

	/**
	 * Returns the value children of the named property of item index, or null when there are no
	 * items or index is not below the item count. propertyName is bound as the XPath variable
	 * $propertyName.
	 */
	List<Node> getProperty(int index, String propertyName) {
		List<Node> nodes;
		if (items != null && index < items.size()) {
			SimpleVariableContext context = new SimpleVariableContext();
			context.setVariableValue("propertyName", propertyName);
			String getStringPropXpath = "./*[local-name()=$propertyName]/*[local-name()='value']";
			XPath xpath = DocumentFactory.getInstance().createXPath(
					getStringPropXpath, context);
			nodes = xpath.selectNodes(items.get(index));
			return nodes;
		}
		return null;

	}

	/**
	 * Selects the first child of the item whose local name equals propertyName and returns it as
	 * an Element.
	 */
	public Element getPropertyNode(int index, String propertyName) {
		if (items != null && index < items.size()) {
			// The property name is bound as a variable, not spliced into the expression
			SimpleVariableContext context = new SimpleVariableContext();
			context.setVariableValue("propertyName", propertyName);
			XPath xpath = DocumentFactory.getInstance().createXPath(
					"./*[local-name()=$propertyName]", context);
			return (Element) xpath.selectSingleNode(items.get(index));
		}
		return null;

	}

	/**
	 * dom4j getText returns only the element's own text without recursing, so text held inside
	 * child value elements is not part of the result.
	 */
	public String getPropertyText(int index, String propertyName) {
		Element node = getPropertyNode(index, propertyName);
		return (node != null ? node.getText() : null);
	}

	public boolean hasProperty(int index, String propertyName) {
		return (getPropertyNode(index, propertyName) != null);
	}

	/**
	 * Joins the text of all value children in document order. For example, values "a" and "b" give
	 * "ab", and a property with no values gives "".
	 */
	public String getBasicStringProperty(int index, String propertyName) {
		StringBuilder sb = new StringBuilder();
		List<Node> props = getProperty(index, propertyName);
		for (Node n : props) {
			sb.append(n.getText());
		}
		return sb.toString();
	}

	/**
	 * Compiles the XPath once and applies it to each item, adding one joined string per item.
	 * Equal strings collapse into one entry, and an item without the property contributes "".
	 */
	public Set<String> getBasicStringProperty(String propertyName) {
		Set<String> theSet = new HashSet<String>();
		List<Node> nodes;
		StringBuilder sb = null;
		SimpleVariableContext context = new SimpleVariableContext();
		context.setVariableValue("propertyName", propertyName);
		String getStringPropXpath = "./*[local-name()=$propertyName]/*[local-name()='value']";
		XPath xpath = DocumentFactory.getInstance().createXPath(
				getStringPropXpath, context);

		for (int index = 0; index < items.size(); index++) {
			nodes = xpath.selectNodes(items.get(index));
			sb = new StringBuilder();
			for (Node n : nodes) {
				sb.append(n.getText());
			}

			theSet.add(sb.toString());
		}

		return theSet;
	}

    /**
     * Number of items selected by the last parse.
     */
    public int getResultCount(){
       return items.size();
    }
}
