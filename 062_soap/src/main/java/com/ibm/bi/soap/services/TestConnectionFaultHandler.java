/*
 * Turns a SOAP fault into a JSON detail map and throws it as a SoapException with HTTP 400.
 * parseFault steps through the fault's child elements. It maps the standard fault fields to fixed
 * keys and reduces detail to a list of messages. Any other element is parsed by the recursive
 * parseElement into a string or a nested map. addProperty then merges it, turning repeated tags
 * into lists. Each parse step must leave the reader on its element's end tag so the next nextTag
 * call moves on to the following sibling.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SoapFaultHandler;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.http.HttpStatus;

/**
 * This class parse a SOAP fault response to a SoapException 
 */
public class TestConnectionFaultHandler implements SoapFaultHandler {
	/**
	 * addProperty stores these tags as lists even when they occur once.
	 */
	private final static String[] ARRAYS = {"dataSource", "connection", "signon"};

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void parseFault(DeserializationContext dc) throws SoapException, XMLStreamException {
		String errorCode = null;
		Map detail =  dc.json.createObject();
		
		// nextTag skips whitespace and comments, and throws on other text. The loop stops at the
		// first end tag, which is the closing tag of the enclosing fault.
		while (dc.reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
			String tag = dc.reader.getLocalName();
			
			if ("faultcode".equals(tag)) { //$NON-NLS-1$
				errorCode = dc.reader.getElementText();
			} else if ("faultstring".equals(tag)) { //$NON-NLS-1$
				detail.put(dc.json.createString("message"), dc.json.createString(dc.reader.getElementText()));
			} else if ("faultSubcode".equals(tag)) { //$NON-NLS-1$
				detail.put(dc.json.createString("subcode"), dc.json.createString(dc.reader.getElementText()));
			} else if ("faultSubstring".equals(tag)) { //$NON-NLS-1$
				detail.put(dc.json.createString("reason"), dc.json.createString(dc.reader.getElementText()));
			} else if ("detail".equals(tag)) { //$NON-NLS-1$
				List messages = parseDetailElement(dc);
				detail.put(dc.json.createString("messages"), messages);
			} else {
				Object value = parseElement(dc);
				addProperty(dc, detail, tag, value);
			}
		}

		// An empty fault code still throws; only a missing faultcode element lets the method
		// return normally.
		if (errorCode != null) {
			throw new SoapException(HttpStatus.SC_BAD_REQUEST, errorCode, detail);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List parseDetailElement(DeserializationContext dc) throws SoapException, XMLStreamException {
		List result = null;
		Object value = parseElement(dc);
		// A text-only detail becomes a list with that text, or an empty list if the text is
		// exactly empty; whitespace-only text is kept.
		if (value instanceof String ) {
			result = dc.json.createArray();
			if (! ((String)value).isEmpty()) {
				result.add(value);
			}
		} else {
			result = extractMessages(dc, value);
		}
		return result;
	}
	
	@SuppressWarnings({ "rawtypes" })
	private List extractMessages(DeserializationContext dc, Object details) {
		List array = dc.json.createArray();
		try {
			// Expects the shape detail → exception → message. If a level is missing or not a map,
			// the cast or get throws, and the catch below returns the empty list.
			Object exception = ((Map)details).get(dc.json.createString("exception")); //$NON-NLS-1$
			Object message = ((Map)exception).get(dc.json.createString("message")); //$NON-NLS-1$
			if (message instanceof List) {
				for (Object msg : (List<?>)message) {
					addMessageString(dc, array, msg);
				}
			} else {
				addMessageString(dc, array, message);
			}
		} catch (Exception e) {
			// if any of the casts or gets fail, bail out returning an empty list
		}
		
		return array;
	}

	private void addMessageString(DeserializationContext dc, @SuppressWarnings("rawtypes") List array, Object message) {
		// the message may be of any type; only a map carries a messageString
		if (!(message instanceof Map)) return;
		// Only message maps that have a messageString entry contribute, so other messages are
		// skipped silently.
		Object value = ((Map<?,?>)message).get(dc.json.createString("messageString"));
		if (value != null) array.add(value);
	}

	private boolean isArray(String tag) {
		for (String s : ARRAYS) {
			if (s.equals(tag)) return true;
		}
		return false;
	}

	/**
	 * Called with the reader on a start tag, it returns at the matching end tag. For example, <a
	 * v="x">t</a> gives "x", <a>hi</a> gives "hi", and <a><b>1</b><b>2</b></a> gives
	 * {b:["1","2"]}.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object parseElement(DeserializationContext dc) throws SoapException, XMLStreamException {
		StringBuilder buf = new StringBuilder();
		Object result = null;
		
		if (dc.reader.getAttributeCount() != 0) {
			result = dc.reader.getAttributeValue(0);
		}
		boolean isText = true; // just text in element (no child elements seen yet)
		
		loop: while (true) {
			switch (dc.reader.next()) {
			case XMLStreamConstants.START_ELEMENT:
				isText = false;
				// Once a child element is seen, any attribute string is replaced by a map, and
				// text is no longer collected.
				if (!(result instanceof Map)) {
					result = dc.json.createObject();
				}
				String tagName = dc.reader.getLocalName();
				Object value = parseElement(dc);
				addProperty(dc, (Map)result, tagName, value);
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (result == null) {
					result = buf.toString();
				}
				break loop;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
				if (isText) {
					buf.append(dc.reader.getText());
				}
				break;
			}
		}

		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addProperty(DeserializationContext dc, Map parent, String tag, Object value) {
		Object propName = dc.json.createString(tag);
		Object old = parent.get(propName);
		
		if (old instanceof List) {
			((List)old).add(value);
		} else if (old == null && !isArray(tag)) {
			parent.put(propName, value);
		} else {
			List array = dc.json.createArray();
			if (old != null) {
				array.add(old);
			}
			array.add(value);
			parent.put(propName, array);
		}
	}
}
