/*
 * Reads and writes values of a given Type through deserialization and serialization contexts.
 */
package com.ibm.bi.soap.schema;

import javax.xml.stream.XMLStreamException;

public interface TypeHandler {

  Object deserialize(DeserializationContext context, Type type) throws XMLStreamException;
  void serialize(SerializationContext context, String local, Type type, Object object);

}
