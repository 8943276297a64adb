package com.ibm.bi.soap.schema;

import javax.xml.stream.XMLStreamException;

/**
 * Reads and writes one struct property. Receives the Property, so one handler can serve several.
 */
public interface PropertyHandler {

  Object deserialize(DeserializationContext context, Property prop) throws XMLStreamException;

  void serialize(SerializationContext context, Property prop, Object value);

}
