package com.ibm.bi.report.utilities;

import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * Streams a SOAP request from reader to writer and changes only two things. A stubbed report
 * specification is replaced by the full one, and credential password values inside parameterValues
 * are encrypted. Everything else passes through as it is.
 */
public class SOAPRequestProcessor {

	private final static XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
	private final static XMLInputFactory xmlInputFactory = XmlStreamUtils.getInputFactory();
	private final static XMLEventFactory eventFactory = XMLEventFactory.newInstance();

	/**
	 * For add and update, a specification at any depth in the body is processed. For other methods
	 * it is processed only as a direct child of the method element.
	 */
	private final static List<String> nonRunRequestTypesToProcess = Arrays.asList("add", "update");
	private final static List<String> supportedRunSpecTypes =
			Arrays.asList("bus:reportServiceReportSpecification", "bus:reportServiceInteractiveReportSpecification");

	private final static XMLEventUtils bogusXmlEventUtils = new XMLEventUtils();
	private final static ReportSpecProcessor bogusReportSpecProcessor = new ReportSpecProcessor();

	/***
	 * Processes the incoming SOAP request
	 * 
	 * @throws Exception 
	 */
	public String processSoapRequest(String soapRequest, HttpServletRequest request, String reportStoreID) throws Exception {
		// gather some information from the SOAP header without disturbing the processing
		BusRequestContext busRequestContextForUnstub = preProcess(soapRequest);
		// preProcess returns null for request types it does not support. The body is then still
		// rewritten, but its specifications are left untouched.
		if (busRequestContextForUnstub != null) {
			busRequestContextForUnstub.setRequest(request);
		}

		return processSoapRequest(soapRequest, busRequestContextForUnstub, reportStoreID);
	}

	/**
	 * With no context, specifications are never replaced. Password parameters are still encrypted.
	 */
	public String processSoapRequest(String soapRequest) throws Exception {
		return processSoapRequest(soapRequest, (BusRequestContext)null, null);
	}

	private String processSoapRequest(String soapRequest, BusRequestContext busRequestContextForUnstub, String reportStoreID) throws Exception {
		XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(soapRequest.getBytes("UTF-8")), "UTF-8");
		ByteArrayOutputStream osNewSoapRequest = new ByteArrayOutputStream();
		XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(osNewSoapRequest, "UTF-8");

		// Nesting depth: 1 is Envelope, 2 is Header or Body, 3 is the method element and 4 is its
		// children. Any branch that consumes an element's end itself must undo its own increment,
		// because END_ELEMENT never sees that end.
		int level = 0;
		boolean inBody = false;
		// Local name of the body's child element, for example runSpecification or add.
		String method = null;

		while (reader.hasNext()) {
			XMLEvent event = (XMLEvent) reader.next();
			switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				// do special processing only for elements inside the SOAP body
				// at the level of the method being invoked, this is, at the 3rd level.
				level++;
				String elementName = event.asStartElement().getName().getLocalPart();
				if (level == 2) {
					if ("Header".equals(elementName)) {
						XMLEventUtils.copyElement(reader, writer, event);
						// The Header's end tag never reaches END_ELEMENT, so the increment is
						// undone here.
						level--;
						break;
					}
					if ("Body".equals(elementName)) {
						inBody = true;
					}
				} else if (level == 3 && inBody) {
					method = elementName;
				}
				
				if(inBody) {
					// Level 4 is a direct child of the method element, for example
					// runSpecification/specification.
					if ("specification".equals(elementName) && busRequestContextForUnstub != null &&
					   (level == 4 || nonRunRequestTypesToProcess.contains(method))) {
						writer.add(event);
						writer.add(XMLEventUtils.copyElementContentsUntil(reader, writer, "value"));
						StringBuilder stubReportSpecBuilder = new StringBuilder();
						event = XMLEventUtils.scanElementTextToString(reader, stubReportSpecBuilder);
						String stubReportSpec = stubReportSpecBuilder.toString();

						String fullReportSpec = null;
						// if spec is run stubbed, then it does not need processing, just forward on
						if(method.equals("runSpecification") && ReportSpecProcessor.isSpecStubbed(stubReportSpec)) {
							fullReportSpec = stubReportSpec;
						}
						else {
							String originalReportSpec = ReportSpecManager.getReportSpec(reportStoreID, busRequestContextForUnstub);					
							fullReportSpec = ReportSpecProcessor.createFullReportSpec(originalReportSpec, stubReportSpec);
						}
						// put our new spec on the output
						// the inbound SOAP may have had this in CDATA, so just output raw characters
						Characters characters = eventFactory.createCharacters(fullReportSpec);
						writer.add(characters);
						writer.add(event);
					}
					else if (level == 4 && "parameterValues".equals(elementName)) {
						// encrypt any credential passwords
						writer.add(event);
						// processParameterValues returns only after writing the parameterValues
						// end tag, hence the decrement that follows.
						processParameterValues(reader, writer);
						level--;
					}
					else if (level == 4 && !nonRunRequestTypesToProcess.contains(method)) {
						XMLEventUtils.copyElement(reader, writer, event);
						level--;
					}
					else {
						writer.add(event);
					}
				}
				else {
					writer.add(event);
				}
				break;

			case XMLEvent.END_ELEMENT:
				level--;
				writer.add(event);
				break;

			case XMLEvent.START_DOCUMENT:
				// the writer is not given the document start
				break;

			case XMLEvent.DTD:
				// Throw an exception if we see a DOCTYPE declaration
				throw new Exception("DOCTYPE node not supported");
			default:
				writer.add(event);
			}
		}

		// Flush before reading the buffer, or trailing output may be missing.
		writer.flush();
		writer.close();
		reader.close();
		// Decoded as UTF-8 to match the writer's encoding.
		return (osNewSoapRequest.toString("UTF-8")); 
	}

	private void processParameterValues(XMLEventReader reader, XMLEventWriter writer) throws Exception {
		int level = 0;
		// Three states: null means this parameter's name has not been seen yet, and true or false
		// says whether it is a password.
		Boolean credential = null;
		List<XMLEvent> bufferedValue = null;

		while (reader.hasNext()) {
			XMLEvent event = (XMLEvent) reader.next();

			if(event.isStartElement()) {
				level++;
				String elementName = event.asStartElement().getName().getLocalPart();

				if(level < 2) {
					//we're dealing with a new parameter
					writer.add(event);
					// new parameter, so reset flags
					bufferedValue = null;
					credential = null;
				}
				else if(level == 2) {
					if ("name".equals(elementName)) {
						//<name>credential:CP_245:username</name>
						writer.add(event);
						StringBuilder nameBuilder = new StringBuilder();
						event = XMLEventUtils.scanElementTextToString(reader, nameBuilder);
						String name = nameBuilder.toString();

						Characters characters = eventFactory.createCharacters(name);
						writer.add(characters);
						writer.add(event);
						level--;

						//may need to inject password
						credential = name.matches("credential:.*:password");
						// A value that came before its name is written out now. Its first buffered
						// event is the value start tag.
						if(bufferedValue != null) {
							//if we have a buffered value, it needs to be written
							writer.add(bufferedValue.remove(0));
							if (credential) {
								// the remaining buffered events are read like the rest of the value element
								processCredentialParameterValue(XMLEventUtils.getListReader(bufferedValue), writer);
							}
							else {
								for (XMLEvent bufferedEvent : bufferedValue) {
									writer.add(bufferedEvent);
								}
							}
						}
					} 
					else if ("value".equals(elementName)) {
						//do we need to process this now?
						if(credential == null) {
							// the name is not known yet, so keep the whole value element for later
							bufferedValue = XMLEventUtils.bufferElement(reader, event);
							// bufferElement took the whole value element including its end tag.
							level--;
						}
						// Process if credential, else just copy to output
						else if (credential) {
							writer.add(event);
							processCredentialParameterValue(reader, writer);
							level--;
						}
						else {
							XMLEventUtils.copyElement(reader, writer, event);
							level--;
						}
					}
					else {
						writer.add(event);
					}
				}
				else {
					// these are actual parameter values
					writer.add(event);
				}
			}
			else if(event.isEndElement()) {
				level--;
				writer.add(event);
			}
			else {
				writer.add(event);
			}

			// Level 0 is inside parameterValues, 1 a parameter and 2 its name or value. Going
			// below 0 means the enclosing end tag has just been written.
			if(level < 0) {
				//we just hit the end element of parameterValues
				break;
			}
		}
	}

	protected String encryptPassword(String password) throws Exception {
		EncryptingSession encryptingSession = JCAMCrypto.createEncryptingSession();
        byte[] encryptedData = encryptingSession.encryptData(password.getBytes("UTF-8"));
        // Base64 makes the encrypted bytes usable as XML text.
        return Base64.getEncoder().encodeToString(encryptedData);
	}

	private void processCredentialParameterValue(XMLEventReader reader, XMLEventWriter writer) throws Exception {
		int level = 0;
		// Level 0 is inside the value element, whose start tag the caller already wrote. Level 1
		// is the item carrying xsi:type, and level 2 its display and use children.
		boolean encrypt = false; //should we encrypt? True if underlying parmvalue type is simpleParmValueItem 
		while (reader.hasNext()) {
			XMLEvent event = (XMLEvent) reader.next();

			if(event.isStartElement()) {
				level++;
				//we're dealing with values
				String elementName = event.asStartElement().getName().getLocalPart();
				writer.add(event);
				if(level == 1) {
					//grab the type
					QName xsiType = new QName("http://www.w3.org/2001/XMLSchema-instance", "type"); 
					Attribute attribute = event.asStartElement().getAttributeByName(xsiType);
					String type = attribute.getValue();
					encrypt = type.endsWith("simpleParmValueItem");
				} 
				else if(level == 2 && encrypt) {
					//two levels below value, we've got simple parmvalue.
					if ("display".equals(elementName) || "use".equals(elementName)) {
						StringBuilder valueBuilder = new StringBuilder();
						event = XMLEventUtils.scanElementTextToString(reader, valueBuilder);
						String value = valueBuilder.toString();

						value = encryptPassword(value);
						Characters characters = eventFactory.createCharacters(value);
						writer.add(characters);
						writer.add(event);
						// The scanned end tag was written above, so undo the increment.
						level--;
					}
				}
			}
			else if(event.isEndElement()) {
				level--;
				writer.add(event);
			}
			else {
				writer.add(event);
		    }

			if(level < 0) {
				//we just hit the end element of the value
				break;
			}
		}

	}

	/***
	 * Traverses through the SOAP request w/o altering any content.
	 * 
	 * Gathers the following information as used by BI Report Applications
	 * - Authenticity token
	 * - X-CA-Routing server group
	 * - CAF context ID
	 * 
	 * Returns null if the request type is not one that gets processed.
	 */
	private BusRequestContext preProcess(String soapRequest) throws Exception {

		Stack<String> elementPathStack = new Stack<String>();
		// The empty root makes the join start with "/". For example, ["", "Envelope", "Body"]
		// gives "/Envelope/Body".
		elementPathStack.push("");
		String elementPath = "/";

		String requestType = null;
		String runSpecType = null;
		BusRequestContext busRequestContext = new BusRequestContext();
		boolean done = false;

		XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(soapRequest.getBytes("UTF-8")), "UTF-8");
		while(reader.hasNext() && !done) {
			XMLEvent event = (XMLEvent) reader.next();

			switch(event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				String elementName = event.asStartElement().getName().getLocalPart();

				// get request type from first element of the SOAP body
				if(elementPath.equals("/Envelope/Body")) {
					// NB: A request type of other than runSpecification indicates that
					// we can stop parsing the SOAP request
					requestType = elementName;
					if(!requestType.equals("runSpecification")) {
						done = true;
					}
				}

				elementPathStack.push(elementName);
				elementPath = String.join("/", elementPathStack);

				switch(elementPath){
				case "/Envelope/Header/biBusHeader/CAM/authenticityToken":
					busRequestContext.setAuthenticityToken(XMLEventUtils.copyElementTextToString(reader));
					// The text element's end never reaches END_ELEMENT, so pop here to keep the
					// path in step.
					elementPathStack.pop();
					break;

				case "/Envelope/Header/biBusHeader/CAF/contextID":
					busRequestContext.setCafContextID(XMLEventUtils.copyElementTextToString(reader));
					elementPathStack.pop();
					break;

				case "/Envelope/Header/biBusHeader/routing/routingServerGroup":
					busRequestContext.setRoutingServerGroup(XMLEventUtils.copyElementTextToString(reader));
					elementPathStack.pop();
					break;

				case "/Envelope/Body/runSpecification/specification":
					// This is a runSpecification so grab the spec type from the "type" attribute;
					// nothing more is needed from this request.
                    runSpecType = XMLEventUtils.getAttributeValueNoPrefix(event, "type");
					done = true;
					break;

				case "/Envelope/Body/runSpecification/parameterValues":
				case "/Envelope/Body/runSpecification/options":
					// skip these elements entirely
					XMLEventUtils.skipToElementEnd(reader);
					// the end element has been consumed, so pop the path here
					elementPathStack.pop(); 
					break;

				default:
					break;
				}
				break;
			case XMLEvent.END_ELEMENT:
				elementPathStack.pop();
				break;

			case XMLEvent.DTD:
				// Throw an exception if we see a DOCTYPE declaration
				throw new Exception("DOCTYPE node not supported");
			default:
				// no additional special processing required
			}
		}

		reader.close();

		/*
		 * Only process if it's supported
		 *  a) add/update or
		 *  b) Interactive Report / Report runspecification
		 */
		if ((nonRunRequestTypesToProcess.contains(requestType)) ||
		   ((requestType != null && requestType.equals("runSpecification")) &&
		    (runSpecType      != null && supportedRunSpecTypes.contains(runSpecType)))) {
			return busRequestContext;
		}
		else {
			return null; // not supported
		}
	}
}
