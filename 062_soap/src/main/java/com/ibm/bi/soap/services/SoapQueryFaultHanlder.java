/*
 * Reads a SOAP fault as a stream of XML events and copies parts of it into a JSON detail map. Text
 * is gathered between tags. At each end tag, the gathered text is stored under faultcode,
 * faultstring or messages, depending on the tag. Data source and connection names come from
 * attributes on start tags. Once the reader is exhausted, a SoapException with HTTP 400 is thrown
 * if a non-empty fault code was seen; otherwise the method returns normally.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.xml.XMLUtils;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.http.HttpStatus;

public class SoapQueryFaultHanlder implements
		SoapFaultHandler {

	@Override
	public void parseFault(DeserializationContext dc) throws XMLStreamException, SoapException {
		String tagContent = null;
		StringBuilder textBuilder = new StringBuilder();
		// Keys are JSON strings made by dc.json, while values such as the fault code and attribute
		// values are put in as plain Java strings.
		Map detail =  dc.json.createObject();
		List exceptionMessages = dc.json.createArray();
		
		String faultCode = null;
		String elementName = null;
		while (dc.reader.hasNext()) {
			 int event = dc.reader.next();
		    switch (event) {
		    case XMLStreamConstants.START_ELEMENT:
		        // The connection name is taken only from a "name" start tag whose previous tag
		        // name was "faultConnection", and only when it has exactly one attribute called
		        // "value".
		        if ( "faultDataSource".equals(dc.reader.getLocalName()) && dc.reader.getAttributeCount() == 1 && "value".equals(dc.reader.getAttributeLocalName(0)) ) {
		        	detail.put( dc.json.createString("dataSourceName"), dc.reader.getAttributeValue(0));
		        } else if ( "name".equals(dc.reader.getLocalName()) && "faultConnection".equals(elementName) && dc.reader.getAttributeCount() == 1 && "value".equals(dc.reader.getAttributeLocalName(0)) ) {
		        	detail.put( dc.json.createString("dataSourceConnectionName"), dc.reader.getAttributeValue(0));
		        }
		        elementName = dc.reader.getLocalName();
		        break;
		    case XMLStreamConstants.END_ELEMENT:
		    	// elementName holds the local name of the most recent start or end tag, and the
		    	// start-tag branch above relies on it.
		    	elementName = dc.reader.getLocalName();
		    	if ( "faultcode".equals(elementName) ) {
		    		faultCode = XMLUtils.collapseWhiteSpace(textBuilder.toString());
		    		detail.put(dc.json.createString("faultcode"), faultCode);
		    	} else if ( "faultstring".equals(elementName) ) {
		    		detail.put(dc.json.createString("faultstring"), XMLUtils.collapseWhiteSpace(textBuilder.toString()) );
		    	} else if ( "messageString".equals(elementName) ) {
		    		// There can be multiple message string elements, add them to the exception messages list.
		    		if ( exceptionMessages != null ) {
		    			// Each messageString element adds one entry, so repeated elements keep
		    			// their document order.
		    			exceptionMessages.add(XMLUtils.collapseWhiteSpace(textBuilder.toString()));
		    		}
		    	} else if ( "detail".equals(elementName) ) {
		    		// Text collected directly between the "detail" tags is added to the exceptionMessages list as well.
		    		if ( textBuilder.length() > 0 ) {	// only process the text if any was collected
		    			String msg = XMLUtils.collapseWhiteSpace(textBuilder.toString());
		    			if ( ! msg.isEmpty() && exceptionMessages != null ) {  // don't add the text if it happens to be empty.
		    				exceptionMessages.add(msg);
		    			}
		    		}
		    		// even if this is empty, set the "messages" detail
		    		detail.put(dc.json.createString("messages"), exceptionMessages);
		    	}
		    	// The builder is cleared only at end tags. Any text since the previous end tag,
		    	// including text before a nested start tag, therefore goes to the element that
		    	// closes next.
		    	textBuilder.setLength(0);
		        break;
		    case XMLStreamConstants.CHARACTERS:
		    	tagContent = dc.reader.getText();
		    	textBuilder.append(tagContent);
		    	break;
		    case XMLStreamConstants.SPACE: 
		    	break;
		    }        
			}
		// A missing or empty fault code means no exception is thrown, and the rest of the parsed
		// detail is discarded.
		if(faultCode != null && !"".equals(faultCode)) {
			throw new SoapException(HttpStatus.SC_BAD_REQUEST, faultCode, detail);
		}
	}

}
