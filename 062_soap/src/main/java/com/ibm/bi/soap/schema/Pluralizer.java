package com.ibm.bi.soap.schema;

/**
 * Built by the loader from the finished type library and kept by it.
 */
public class Pluralizer {

  private final TypeLibrary typeLibrary;

  public Pluralizer(TypeLibrary typeLibrary) {
    this.typeLibrary = typeLibrary;
  }
}
