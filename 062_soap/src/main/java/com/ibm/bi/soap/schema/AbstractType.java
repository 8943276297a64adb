/*
 * Holds what every schema type shares: a name, an optional base type, the owning schema and a
 * handler that reads and writes its values. Reading and writing go through getHandler, which uses
 * this type's handler only when setHandler was called on it or it has no base, and otherwise
 * climbs the base chain. setBaseType also marks the base as having derived types.
 */
package com.ibm.bi.soap.schema;

import javax.xml.stream.XMLStreamException;

/**
 * Common part of the schema types. A type without a handler of its own uses the handler of its
 * base type, so derived classes keep the handler registered for their base (e.g. bus:baseClass).
 */
public abstract class AbstractType implements Type {

  protected String name;
  protected Type base;
  protected Schema schema;
  protected TypeHandler handler;
  /**
   * Set only by setHandler, so the handler passed to the constructor is just a fallback: once a
   * base is set, the base's handler is used instead.
   */
  private boolean ownHandler;
  /**
   * Set on this type when another type names it as its base, and never cleared afterwards.
   */
  private boolean derived;

  protected AbstractType(String name, TypeHandler handler) {
    this.name = name;
    this.handler = handler;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Type getBaseType() {
    return base;
  }

  @Override
  public Schema getSchema() {
    return schema;
  }

  @Override
  public boolean hasDerived() {
    return derived;
  }

  @Override
  public void setSchema(Schema schema) {
    this.schema = schema;
  }

  @Override
  public void setBaseType(Type base) {
    this.base = base;
    // Only AbstractType bases can be marked; any other Type implementation is linked but keeps its
    // own hasDerived answer.
    if (base instanceof AbstractType) {
      ((AbstractType) base).derived = true;
    }
  }

  @Override
  public void setHandler(TypeHandler handler) {
    this.handler = handler;
    ownHandler = true;
  }

  @Override
  public TypeHandler getHandler() {
    // Example: if A has base B, and B's handler came from setHandler, then A.getHandler() returns
    // B's handler until A.setHandler is called, even if A's constructor was given another one.
    return (ownHandler || base == null) ? handler : base.getHandler();
  }

  @Override
  public boolean isSubclassOf(Type other) {
    // The walk starts at this type and compares by identity, so a type counts as a subclass of
    // itself.
    for (Type t = this; t != null; t = t.getBaseType()) {
      if (t == other) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object deserialize(DeserializationContext context) throws XMLStreamException {
    return getHandler().deserialize(context, this);
  }

  @Override
  public void serialize(SerializationContext context, String local, Object object) {
    getHandler().serialize(context, local, this, object);
  }

  @Override
  public String toString() {
    // Before Schema.addType the schema is null and only the bare name is printed; afterwards the
    // schema prefix is added, e.g. prefix "bus" and name "x" give "bus:x".
    return schema == null ? name : schema.getName() + ':' + name;
  }
}
