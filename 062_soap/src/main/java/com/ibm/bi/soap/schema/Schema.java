/*
 * Gathers the types of one namespace by name and gives each added type a link back to this schema.
 * toString and SOAPWriter use that link for the prefix.
 */
package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.xml.DefaultNamespace;
import com.ibm.bi.soap.xml.Namespace;

import java.util.HashMap;

/**
 * The types of one namespace. The schema name is the namespace prefix (e.g. "bus", "xsd").
 */
public class Schema {

  private final Namespace namespace;
  private final HashMap<String, Type> types = new HashMap<>();

  /**
   * Note the argument order: DefaultNamespace takes the URL first, then the prefix.
   */
  public Schema(String prefix, String url) {
    this(new DefaultNamespace(url, prefix));
  }

  public Schema(Namespace namespace) {
    this.namespace = namespace;
  }

  public String getName() {
    return namespace.getPrefix();
  }

  public String getNamespaceURI() {
    return namespace.getUri();
  }

  public Namespace getNamespace() {
    return namespace;
  }

  public void addType(Type type) {
    // The check comes before setSchema, so a rejected duplicate keeps whatever schema it had.
    if (types.containsKey(type.getName())) {
      throw new IllegalStateException("Duplicate type name: " + getName() + ':' + type.getName());
    }
    type.setSchema(this);
    types.put(type.getName(), type);
  }

  public Type getType(String name) {
    return types.get(name);
  }
}
