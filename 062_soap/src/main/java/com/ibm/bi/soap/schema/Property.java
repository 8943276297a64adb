/*
 * A struct member that holds its name, type and index, and hands reading and writing to a property
 * handler. That handler is one DefaultPropertyHandler instance shared by all properties until
 * setHandler replaces it.
 */
package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.schema.handlers.DefaultPropertyHandler;

import javax.xml.stream.XMLStreamException;

/**
 * A named, typed member of a struct. The order is its index in the struct, inherited members
 * first.
 */
public class Property {

  private static final PropertyHandler DEFAULT_HANDLER = new DefaultPropertyHandler();

  private final String name;
  private final Type type;
  private final int order;
  /**
   * setHandler changes this property only; the shared default stays in place for the others.
   */
  private PropertyHandler handler = DEFAULT_HANDLER;

  public Property(String name, Type type, int order) {
    this.name = name;
    this.type = type;
    this.order = order;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public int getOrder() {
    return order;
  }

  public void setHandler(PropertyHandler handler) {
    this.handler = handler;
  }

  public Object deserialize(DeserializationContext context) throws XMLStreamException {
    return handler.deserialize(context, this);
  }

  public void serialize(SerializationContext context, Object value) {
    handler.serialize(context, this, value);
  }
}
