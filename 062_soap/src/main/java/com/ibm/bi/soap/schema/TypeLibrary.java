/*
 * Registry of schemas indexed both by schema name and by namespace URI, plus the library version,
 * the pluralizer and the user-capabilities decoder that TypeLibraryLoader attaches after loading.
 */
package com.ibm.bi.soap.schema;

import java.util.Collection;
import java.util.HashMap;

public class TypeLibrary {

  private HashMap<String, Schema> byName = new HashMap<>();
  private HashMap<String, Schema> byNamespace = new HashMap<>();
  private String version;
  private Pluralizer pluralizer;
  private UserCapabilitiesDecoder capabilitiesDecoder;

  public TypeLibrary(String version) {
    this.version = version;
  }

  void setPluralizer(Pluralizer pluralizer) {
    this.pluralizer = pluralizer;
  }

  public Pluralizer getPluralizer() {
    return pluralizer;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Both indexes are checked before either is written, so a duplicate name or URI throws and
   * leaves the library unchanged.
   */
  public void addSchema(Schema schema) {
    String name = schema.getName();
    String ns = schema.getNamespaceURI();
    if (byName.containsKey(name)) {
      throw new IllegalStateException("Duplicate schema name: " + name);
    }
    if (byNamespace.containsKey(ns)) {
      throw new IllegalStateException("Duplicate schema URI: " + ns);
    }
    byName.put(name, schema);
    byNamespace.put(ns, schema);
  }

  public Schema getSchemaByName(String name) {
    return byName.get(name);
  }

  public Schema getSchemaByNamespace(String ns) {
    return byNamespace.get(ns);
  }

  /**
   * Returns the live values view of the name index, not a copy.
   */
  public Collection<Schema> schemas() {
    return byName.values();
  }

  public UserCapabilitiesDecoder getCapabilitiesDecoder() {
    return capabilitiesDecoder;
  }

  public void setCapabilitiesDecoder(UserCapabilitiesDecoder decoder) {
    capabilitiesDecoder = decoder;
  }
}
