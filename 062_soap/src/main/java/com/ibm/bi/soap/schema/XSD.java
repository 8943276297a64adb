/*
 * Defines the built-in XML Schema namespace as a singleton Schema of primitive types: boolean gets
 * its own handler, the float and integer name groups each share one handler instance, and the
 * string-like names use PrimitiveType's one-argument constructor.
 */
package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.schema.handlers.BooleanHandler;
import com.ibm.bi.soap.schema.handlers.DoubleHandler;
import com.ibm.bi.soap.schema.handlers.IntHandler;
import com.ibm.bi.soap.xml.Namespace;

public class XSD extends Schema {

  private static final String[] intTypes = { "byte", "int", "integer", "unsignedInt", "short",
      "unsignedShort", "nonNegativeInteger", "nonPositiveInteger", "positiveInteger",
      "unsignedByte", "negativeInteger", "long", "unsignedLong" };

  private static final String[] floatTypes = { "float", "double", "decimal" };

  private static final String[] stringTypes = { "anyURI", "base64Binary", "date", "dateTime",
      "duration", "ENTITY", "ENTITIES", "gDay", "gMonth", "gMonthDay", "gYear", "gYearMonth",
      "hexBinary", "ID", "IDREF", "IDREFS", "language", "Name", "NCName", "NMTOKEN", "NMTOKENS",
      "normalizedString", "NOTATION", "QName", "string", "time", "token" };

  /**
   * Declared after the name arrays so they are already initialized when the constructor runs;
   * placed above them, the loops would see null.
   */
  public static final Schema instance = new XSD();

  private XSD() {
    super(Namespace.XSD);

    addType(new PrimitiveType("boolean", new BooleanHandler()));
    TypeHandler handler = new DoubleHandler();
    for (String type : floatTypes) {
      addType(new PrimitiveType(type, handler));
    }
    handler = new IntHandler();
    for (String type : intTypes) {
      addType(new PrimitiveType(type, handler));
    }
    for (String type : stringTypes) {
      addType(new PrimitiveType(type));
    }
  }
}
