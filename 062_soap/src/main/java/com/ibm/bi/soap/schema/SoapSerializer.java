package com.ibm.bi.soap.schema;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.services.MimeAttachment;
import com.ibm.bi.soap.xml.Namespace;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes a SOAP 1.1 request: Envelope, Header with the header object, Body with one element for
 * the method holding one child element per parameter present in the parameter map.
 */
public class SoapSerializer {

  public static final String ENCODING = "UTF-8";
  public static final String HEADER_TAG = "biBusHeader";

  private final TypeLibrary typeLibrary;
  private final JsonFactory json;

  public SoapSerializer(TypeLibrary typeLibrary, JsonFactory json) {
    this.typeLibrary = typeLibrary;
    this.json = json;
  }

  /**
   * Parameters are written in the order of the method's declaration; keys the method does not
   * declare are not written, and a key mapped to null is written as xsi:nil.
   *
   * @return the attachments referenced from the message, to be sent with it
   */
  public List<MimeAttachment> writeSoapRequest(OutputStream os, Object header, Type headerType, Method m, Map params) {
    SOAPWriter writer = new SOAPWriter(os, ENCODING);
    SerializationContext sc = new SerializationContext(typeLibrary, json, writer);
    writer.envelope();
    // the schemas' prefixes are declared once on the Envelope rather than on each element
    for (Schema schema : typeLibrary.schemas()) {
      writer.namespace(schema.getNamespace());
    }
    if (header != null && headerType != null) {
      writer.header();
      headerType.serialize(sc, HEADER_TAG, header);
      writer.end();
    }
    writer.body();
    writer.element(m.getNamespace(), m.getName()).encodingStyle(Namespace.SOAPENC.getUri());
    if (params != null) {
      for (Method.Parameter param : m.parameters()) {
        Object key = json.createString(param.getName());
        if (params.containsKey(key)) {
          param.getType().serialize(sc, param.getName(), params.get(key));
        }
      }
    }
    writer.end();
    writer.end();
    writer.end();
    if (writer.getError() != null) {
      throw new IllegalStateException("Cannot write SOAP request", writer.getError());
    }
    return sc.getAttachments();
  }
}
