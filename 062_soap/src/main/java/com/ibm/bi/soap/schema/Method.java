/*
 * Describes one service operation as the SOAP layer uses it: SoapSerializer writes the parameters
 * in the order parameters() gives them, and the response is read with the return type. Parameters
 * are kept by name, so a single one can also be looked up when a request is parsed.
 */
package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.xml.DefaultNamespace;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * One operation of a service: its element name and namespace, SOAP action, parameters in
 * declaration order and return type (null when the operation returns nothing).
 */
public class Method {

  private final String name;
  private final DefaultNamespace namespace;
  private final String soapAction;
  /**
   * Insertion order is the declaration order; adding a name again replaces its Parameter but keeps
   * its first position.
   */
  private final LinkedHashMap<String, Parameter> parameters = new LinkedHashMap<>();
  /**
   * Null when the operation returns nothing; SoapDeserializer then skips the Body's children and
   * leaves the body null.
   */
  private Type returnType;

  public Method(String name, DefaultNamespace namespace, String soapAction) {
    this.name = name;
    this.namespace = namespace;
    this.soapAction = soapAction;
  }

  public String getName() {
    return name;
  }

  public DefaultNamespace getNamespace() {
    return namespace;
  }

  public String getSoapAction() {
    return soapAction;
  }

  public void addParameter(String name, Type type, boolean required) {
    parameters.put(name, new Parameter(name, type, required));
  }

  /**
   * A read-only view backed by the map, so parameters added later show up in it.
   */
  public Collection<Parameter> parameters() {
    return Collections.unmodifiableCollection(parameters.values());
  }

  /**
   * Returns null for a name the operation does not declare.
   */
  public Parameter getParameter(String name) {
    return parameters.get(name);
  }

  public Type getReturnType() {
    return returnType;
  }

  public void setReturnType(Type returnType) {
    this.returnType = returnType;
  }

  /**
   * Immutable, and its constructor is package-private, so code outside the package gets instances
   * only through addParameter.
   */
  public static class Parameter {
    private final String name;
    private final Type type;
    private final boolean required;

    Parameter(String name, Type type, boolean required) {
      this.name = name;
      this.type = type;
      this.required = required;
    }

    public String getName() {
      return name;
    }

    public Type getType() {
      return type;
    }

    public boolean isRequired() {
      return required;
    }
  }
}
