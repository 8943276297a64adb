package com.ibm.bi.soap.schema;

import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.soap.xml.Namespace;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads SOAP 1.1 responses into JSON: {"header": header object (empty when the response has
 * none), "body": value of the first child of the response element, or null}.
 */
public class SoapDeserializer {

  public static final String HEADER = "header";
  public static final String BODY = "body";

  private final TypeLibrary typeLibrary;
  private final JsonFactory json;
  private final String baseURL;

  public SoapDeserializer(TypeLibrary typeLibrary, JsonFactory json, String baseURL) {
    this.typeLibrary = typeLibrary;
    this.json = json;
    this.baseURL = baseURL;
  }

  /**
   * A Fault in the Body goes to the fault handler, which throws; if it returns, the body is null. A response that is
   * not a SOAP envelope is an XMLStreamException.
   * A SoapException that a handler wraps in an XMLStreamException is thrown as it is.
   */
  public Map parseSOAPResponse(InputStream is, Type headerType, Method m, SoapFaultHandler handler)
      throws XMLStreamException, SoapException {
    XMLStreamReader reader = XmlStreamUtils.getInputFactory().createXMLStreamReader(is);
    try {
      DeserializationContext dc = new DeserializationContext(typeLibrary, json, reader, baseURL);
      Object header = json.createObject();
      Object body = json.createNull();
      reader.nextTag(); // Envelope
      if (!"Envelope".equals(reader.getLocalName())) {
        // e.g. the HTML error page of a server that is not the dispatcher
        throw new XMLStreamException("The response is not a SOAP envelope but <" + reader.getLocalName() + ">", reader.getLocation());
      }
      loop:
      while (dc.nextTag() == START_ELEMENT) {
        String tag = reader.getLocalName();
        if ("Header".equals(tag)) {
          boolean read = false;
          while (dc.nextTag() == START_ELEMENT) {
            Type type = headerType == null || read ? null : dc.getElementType(headerType);
            if (type != null) {
              header = type.deserialize(dc);
              read = true;
            } else {
              XmlStreamUtils.skipElement(reader);
            }
          }
        } else if ("Body".equals(tag)) {
          if (dc.nextTag() != START_ELEMENT) {
            continue;
          }
          if ("Fault".equals(reader.getLocalName()) && Namespace.SOAPENV.getUri().equals(reader.getNamespaceURI())) {
            if (handler != null) {
              handler.parseFault(dc);
            }
            break loop;
          }
          Type returnType = m == null ? null : m.getReturnType();
          boolean read = false;
          while (dc.nextTag() == START_ELEMENT) {
            Type type = returnType == null || read ? null : dc.getElementType(returnType);
            if (type != null) {
              body = type.deserialize(dc);
              read = true;
            } else {
              XmlStreamUtils.skipElement(reader);
            }
          }
          // further children of the Body are not read
          while (dc.nextTag() == START_ELEMENT) {
            XmlStreamUtils.skipElement(reader);
          }
        } else {
          XmlStreamUtils.skipElement(reader);
        }
      }
      Map result = json.createObject();
      result.put(json.createString(HEADER), header);
      result.put(json.createString(BODY), body);
      return result;
    } catch (XMLStreamException e) {
      if (e.getNestedException() instanceof SoapException) {
        throw (SoapException) e.getNestedException();
      }
      throw e;
    } finally {
      XmlStreamUtils.closeReader(reader);
    }
  }

  /**
   * Reads one XML document whose root element holds a value of the given type (or of the type
   * its xsi:type names).
   */
  public Object parse(Reader in, Type type) throws XMLStreamException {
    XMLStreamReader reader = XmlStreamUtils.getInputFactory().createXMLStreamReader(in);
    try {
      DeserializationContext dc = new DeserializationContext(typeLibrary, json, reader, baseURL);
      reader.nextTag();
      Type actual = dc.getElementType(type);
      return (actual != null ? actual : type).deserialize(dc);
    } finally {
      XmlStreamUtils.closeReader(reader);
    }
  }
}
