package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.schema.handlers.StringHandler;

/**
 * A type whose value is the text of its element.
 */
public class PrimitiveType extends AbstractType {

  public static final TypeHandler DEFAULT_HANDLER = new StringHandler();

  public PrimitiveType(String name) {
    this(name, DEFAULT_HANDLER);
  }

  public PrimitiveType(String name, TypeHandler handler) {
    super(name, handler);
  }
}
