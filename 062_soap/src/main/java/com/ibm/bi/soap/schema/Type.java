package com.ibm.bi.soap.schema;

import javax.xml.stream.XMLStreamException;

/**
 * A named type within a schema. Its handler can be replaced after construction, as
 * TypeLibraryLoader does.
 */
public interface Type {

  String getName();

  Type getBaseType();

  Schema getSchema();

  /** @return true if there is a type that extends this one */
  boolean hasDerived();

  void setSchema(Schema namespace);

  void setBaseType(Type base);

  void setHandler(TypeHandler handler);

  TypeHandler getHandler();

  boolean isSubclassOf(Type other);

  Object deserialize(DeserializationContext context) throws XMLStreamException;

  void serialize(SerializationContext context, String local, Object object);

}
