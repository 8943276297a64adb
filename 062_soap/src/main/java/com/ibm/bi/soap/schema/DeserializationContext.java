package com.ibm.bi.soap.schema;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.xml.Namespace;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * State shared by the handlers while one message is read. Handlers start on the START_ELEMENT of
 * their value and leave the reader on its END_ELEMENT.
 */
public class DeserializationContext {

  public final XMLStreamReader reader;
  public final JsonFactory json;
  public final TypeLibrary typeLibrary;
  /** The objects being read, innermost last. */
  public final List<Object> stack = new ArrayList<>();
  /** Base URL of the REST API, used for the links of returned objects. */
  public final String baseURL;

  public DeserializationContext(TypeLibrary typeLibrary, JsonFactory json, XMLStreamReader reader, String baseURL) {
    this.typeLibrary = typeLibrary;
    this.json = json;
    this.reader = reader;
    this.baseURL = baseURL;
  }

  /**
   * True when the current element has xsi:nil="true" (or "1").
   */
  public boolean isXsiNil() {
    String nil = reader.getAttributeValue(Namespace.XSI.getUri(), "nil");
    return "true".equals(nil) || "1".equals(nil);
  }

  public int nextTag() throws XMLStreamException {
    return reader.nextTag();
  }

  public String getElementText() throws XMLStreamException {
    return reader.getElementText();
  }

  /**
   * The type named by the xsi:type attribute of the current element, the expected type when there
   * is none (or when it is SOAP-ENC:Array and an array is expected), and null when the named type
   * is unknown.
   */
  public Type getElementType(Type expected) {
    String qname = reader.getAttributeValue(Namespace.XSI.getUri(), "type");
    if (qname == null) {
      return expected;
    }
    int i = qname.indexOf(':');
    String prefix = i < 0 ? "" : qname.substring(0, i);
    String local = qname.substring(i + 1);
    String uri = reader.getNamespaceURI(prefix);
    if (Namespace.SOAPENC.getUri().equals(uri) && "Array".equals(local)) {
      return expected instanceof ArrayType ? expected : null;
    }
    Schema schema = uri == null ? null : typeLibrary.getSchemaByNamespace(uri);
    return schema == null ? null : schema.getType(local);
  }
}
