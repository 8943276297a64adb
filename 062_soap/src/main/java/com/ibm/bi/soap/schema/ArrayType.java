/*
 * An array type read and written by one shared ArrayHandler instance, whose item type stays null
 * until setItemType is called.
 */
package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.schema.handlers.ArrayHandler;

/**
 * A SOAP-encoded array of items of one type.
 */
public class ArrayType extends AbstractType {

  public static final TypeHandler DEFAULT_HANDLER = new ArrayHandler();

  private Type itemType;

  public ArrayType(String name) {
    super(name, DEFAULT_HANDLER);
  }

  public Type getItemType() {
    return itemType;
  }

  public void setItemType(Type itemType) {
    this.itemType = itemType;
  }
}
