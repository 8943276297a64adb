/*
 * Struct schema type holding named, typed properties in insertion order, with a base struct's
 * properties inherited ahead of its own.
 */
package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.schema.handlers.StructHandler;

import java.util.Collection;
import java.util.LinkedHashMap;

public class StructType extends AbstractType {

  public static final TypeHandler DEFAULT_HANDLER = new StructHandler();

  protected LinkedHashMap<String, Property> properties = new LinkedHashMap<>();

  public StructType(String name) {
    this(name, DEFAULT_HANDLER);
  }

  public StructType(String name, TypeHandler handler) {
    super(name, handler);
  }

  public void addProperty(String name, Type type) {
    if (properties.containsKey(name)) {
      throw new IllegalStateException("Duplicate property name: " + name);
    }
    // The count already held is passed along, so values run 0, 1, 2 in the order added, continuing
    // after any inherited properties.
    properties.put(name, new Property(name, type, properties.size()));
  }

  public Property getProperty(String name) {
    return properties.get(name);
  }

  public Collection<Property> properties() {
    return properties.values();
  }

  /**
   * Fails if properties already exist; otherwise the base struct's properties are copied in first,
   * and a non-struct base fails the cast.
   */
  @Override
  public void setBaseType(Type t) {
    super.setBaseType(t);
    if (!properties.isEmpty()) {
      throw new IllegalStateException(
          "Base type has to be set before properties are loaded");
    }
    properties.putAll(((StructType) base).properties);
  }

}
