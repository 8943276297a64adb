/*
 * Defers a value until logging renders it: toString calls the supplier each time, so the value is
 * computed only when the message is formatted.
 */
package com.ibm.bi.keymanager.commons;

import java.util.function.Supplier;

public class LogAttribute {

  private final Supplier supplier;

  public LogAttribute(Supplier supplier) {
    this.supplier = supplier;
  }

  public static LogAttribute logAttribute(Supplier supplier) {
    return new LogAttribute(supplier);
  }

  @Override
  public String toString() {
    return supplier.get().toString();
  }

}
