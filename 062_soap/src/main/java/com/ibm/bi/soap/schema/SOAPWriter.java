package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.xml.SOAPWriterBase;

import java.io.OutputStream;
import java.io.Writer;

/**
 * SOAP writer that also knows the schema types: xsi:type and SOAP-ENC:arrayType attributes are
 * written from a Type, with the prefix of its schema.
 */
public class SOAPWriter extends SOAPWriterBase<SOAPWriter> {

  public SOAPWriter(OutputStream out, String encoding) {
    super(out, encoding);
  }

  public SOAPWriter(Writer out) {
    super(out);
  }

  public SOAPWriter(StringBuilder out) {
    super(out);
  }

  /**
   * xsi:type="prefix:name" of the given type.
   */
  public SOAPWriter type(Type type) {
    return type(type.getSchema().getNamespace(), type.getName());
  }

  /**
   * xsi:type="SOAP-ENC:Array" and SOAP-ENC:arrayType="prefix:item[size]".
   */
  public SOAPWriter arrayType(Type itemType, int size) {
    return arrayType(itemType.getSchema().getNamespace(), itemType.getName(), size);
  }
}
