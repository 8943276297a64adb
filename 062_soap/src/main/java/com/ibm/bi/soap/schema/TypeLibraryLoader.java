/*
 * Builds a TypeLibrary from an XML description in two phases. Parsing streams each schema element
 * into per-type loaders that create the types but keep base, item and property references as
 * strings, and reads the user-capability bit assignment from a misc block. Afterwards it attaches
 * type handlers, resolves references across schemas, attaches property handlers, and adds the
 * pluralizer and capabilities decoder. Registered handlers persist across loads, while the
 * per-load maps are rebuilt at each load.
 */
package com.ibm.bi.soap.schema;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;

import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TypeLibraryLoader {

  /**
   * Keyed "schemaName:typeName"; null until the first registration, which makes setTypeHandlers a
   * no-op.
   */
  private HashMap<String, TypeHandler> typeHandlers = null;
  private HashMap<String, PropertyHandler> propHandlers = null;
  /**
   * Per-load lookups: schema by prefix for resolveType, and loader by schema so a derived type can
   * resolve its base first.
   */
  private HashMap<String, Schema> schemasByPrefix;
  private HashMap<Schema, SchemaLoader> schemaLoaders;
  private HashMap<String, Integer> capabilitiesBits;

  public void addTypeHandler(String name, TypeHandler handler) {
    if (typeHandlers == null) {
      typeHandlers = new HashMap<>();
    }
    typeHandlers.put(name, handler);
  }

  public void addPropertyHandler(String name, PropertyHandler handler) {
    if (propHandlers == null) {
      propHandlers = new HashMap<>();
    }
    propHandlers.put(name, handler);
  }

  public TypeLibrary load(File file) throws XMLStreamException, IOException {
    FileInputStream fis = new FileInputStream(file);
    try {
      return load(fis);
    } finally {
      fis.close();
    }
  }

  public TypeLibrary load(InputStream is) throws XMLStreamException {
    XMLStreamReader reader = XmlStreamUtils.getInputFactory().createXMLStreamReader(is, "utf-8");
    try {
      return load(reader);
    } finally {
      XmlStreamUtils.closeReader(reader);
    }
  }

  /**
   * Splits at the first separator: "ns:a:b" with ':' gives "ns" and "a:b". Without a separator
   * indexOf returns -1 and substring throws.
   */
  private void splitString(String s, char separator, String[] parts) {
    int i = s.indexOf(separator);
    parts[0] = s.substring(0, i);
    parts[1] = s.substring(i + 1);
  }

  private TypeLibrary load(XMLStreamReader reader) throws XMLStreamException {
    schemasByPrefix = new HashMap<>();
    schemaLoaders = new HashMap<>();
    // Moves to the root element; the loop then visits its direct children until the root's end
    // tag.
    reader.nextTag();
    String version = reader.getAttributeValue(null, "version");
    TypeLibrary typeLib = new TypeLibrary(version);
    while (reader.nextTag() != END_ELEMENT) {
      String tag = reader.getLocalName();
      if ("schema".equals(tag)) {
        SchemaLoader s = new SchemaLoader(reader);
        typeLib.addSchema(s.schema);
        schemaLoaders.put(s.schema, s);
        schemasByPrefix.put(s.schema.getNamespace().getPrefix(), s.schema);
      } else if ("misc".equals(tag)) {
        parseMisc(reader, typeLib);
      }
    }
    // Property handlers must follow resolve, because struct properties are only added there.
    setTypeHandlers(typeLib);
    for (SchemaLoader schema : schemaLoaders.values()) {
      schema.resolve();
    }
    setPropertyHandlers(typeLib);
    typeLib.setPluralizer(new Pluralizer(typeLib));
    setCapabilitiesDecoder(typeLib);
    reset();
    return typeLib;
  }

  /**
   * Keys name the schema, not the prefix used in type references; an unknown schema or type
   * throws.
   */
  private void setTypeHandlers(TypeLibrary typeLib) {
    if (typeHandlers == null) {
      return;
    }
    String[] parts = new String[2];
    for (Map.Entry<String, TypeHandler> entry : typeHandlers.entrySet()) {
      splitString(entry.getKey(), ':', parts);
      Schema schema = typeLib.getSchemaByName(parts[0]);
      if (schema == null) {
        throw new IllegalStateException("Can't resolve type: " + entry.getKey());
      }
      Type type = schema.getType(parts[1]);
      if (type == null) {
        throw new IllegalStateException("Can't resolve type: " + entry.getKey());
      }
      type.setHandler(entry.getValue());
    }
  }

  /**
   * A key like "a:T.p" splits at the first '.' into "a:T" and "p", then at ':' into schema name
   * and type; anything but an existing struct property throws.
   */
  private void setPropertyHandlers(TypeLibrary typeLib) {
    if (propHandlers == null) {
      return;
    }
    String[] typeParts = new String[2];
    String[] propParts = new String[2];
    for (Map.Entry<String, PropertyHandler> entry : propHandlers.entrySet()) {
      String propName = entry.getKey();
      splitString(propName, '.', propParts);
      splitString(propParts[0], ':', typeParts);
      Property prop = null;
      Schema schema = typeLib.getSchemaByName(typeParts[0]);
      if (schema != null) {
        Type type = schema.getType(typeParts[1]);
        if (type != null && type instanceof StructType) {
          prop = ((StructType) type).getProperty(propParts[1]);
          if (prop != null) {
            prop.setHandler(entry.getValue());
            continue;
          }
        }
      }
      throw new IllegalStateException("Invalid property: " + propName);
    }
  }


  /**
   * Requires a schema named "bus" whose userCapabilityEnum is an enum containing every name from
   * the misc block; a missing block or unknown name throws.
   */
  private void setCapabilitiesDecoder(TypeLibrary typeLib) {
    EnumType capabilitiesEnum = (EnumType) typeLib.getSchemaByName("bus").getType("userCapabilityEnum");
    if (capabilitiesEnum != null && capabilitiesBits != null && 
        capabilitiesEnum.items().containsAll(capabilitiesBits.keySet())) {
      typeLib.setCapabilitiesDecoder(new UserCapabilitiesDecoder(capabilitiesBits));
    } else {
      throw new IllegalStateException(
          "userCapabilitiesEnum definition doesn't match capability bit assignment");
    }
  }

  /**
   * Registered handlers are kept; the cleared maps are recreated by the next load.
   */
  private void reset() {
    schemasByPrefix = null;
    schemaLoaders = null;
    capabilitiesBits = null;
  }


  /**
   * Only the enumeration named userCapabilityEnum is read; other children are skipped whole, and
   * enumeration elements need a name attribute.
   */
  private void parseMisc(XMLStreamReader reader, TypeLibrary typeLib) throws XMLStreamException {
    while (reader.nextTag() != END_ELEMENT) {
      if (reader.getLocalName().equals("enumeration")) {
        if (reader.getAttributeValue(null, "name").equals("userCapabilityEnum")) {
          parseUserCapabilities(reader);
        } else {
          XmlStreamUtils.skipElement(reader);
        }
      } else {
        XmlStreamUtils.skipElement(reader);
      }
    }
  }

  /**
   * Each child is an empty element with a capability name in value and a decimal bitIndex; a
   * repeated name keeps its last index.
   */
  private void parseUserCapabilities(XMLStreamReader reader) throws XMLStreamException {
    capabilitiesBits = new HashMap<>();
    while (reader.nextTag() != END_ELEMENT) {
      String value = reader.getAttributeValue(null, "value");
      String bitIndex = reader.getAttributeValue(null, "bitIndex");
      capabilitiesBits.put(value, new Integer(bitIndex));
      if (reader.nextTag() != END_ELEMENT) {
        throw new IllegalStateException("end of element expected");
      }
    }
  }

  /**
   * Reads the name and optional base reference; subclasses create the type while parsing and fill
   * in references in resolve.
   */
  private class BaseTypeLoader {

    String name, base;
    Type type;

    BaseTypeLoader(XMLStreamReader reader) {
      name = reader.getAttributeValue(null, "name");
      base = reader.getAttributeValue(null, "base");
    }

    void resolve() {
      if (base != null) {
        Type baseType = resolveType(base);
        // Clearing base marks this loader done, so a repeat call from its schema loop or from a
        // derived type does nothing.
        base = null;
        // A non-XSD base is resolved first, so a base struct already holds its properties when
        // setBaseType copies them.
        if (baseType.getSchema() != XSD.instance) {
          SchemaLoader sl = schemaLoaders.get(baseType.getSchema());
          BaseTypeLoader btl = sl.types.get(baseType.getName());
          btl.resolve();
        }
        type.setBaseType(baseType);
      }
    }

    /**
     * Expects "prefix:typeName", looked up by schema prefix; an unknown prefix or name throws.
     */
    Type resolveType(String type) {
      String[] parts = new String[2];
      splitString(type, ':', parts);
      Schema schema = schemasByPrefix.get(parts[0]);
      if (schema == null) {
        throw new IllegalStateException("Unresolved type reference: " + type);
      }
      Type result = schema.getType(parts[1]);
      if (result == null) {
        throw new IllegalStateException("Unresolved type reference: " + type);
      }
      return result;
    }
  }

  /**
   * Empty primitive element; the inherited resolve applies only a base reference.
   */
  private class PrimitiveLoader extends BaseTypeLoader {

    PrimitiveLoader(XMLStreamReader reader) throws XMLStreamException {
      super(reader);
      if (reader.nextTag() != END_ELEMENT) {
        throw new IllegalStateException("no content expected");
      }
      type = new PrimitiveType(name);
    }
  }

  private class ArrayLoader extends BaseTypeLoader {

    String arrayType;

    ArrayLoader(XMLStreamReader reader) throws XMLStreamException {
      super(reader);
      arrayType = reader.getAttributeValue(null, "arrayType");
      if (reader.nextTag() != END_ELEMENT) {
        throw new IllegalStateException("no content expected");
      }
      type = new ArrayType(name);
    }

    /**
     * Does not call super, so only the item type is set and a base attribute is not applied.
     */
    @Override
    void resolve() {
      ((ArrayType) type).setItemType(resolveType(arrayType));
    }
  }

  private class EnumLoader extends BaseTypeLoader {

    /**
     * Each empty child adds one item from its name attribute, in document order.
     */
    EnumLoader(XMLStreamReader reader) throws XMLStreamException {
      super(reader);
      EnumType etype = new EnumType(name);
      type = etype;
      while (reader.nextTag() != END_ELEMENT) {
        String name = reader.getAttributeValue(null, "name");
        etype.addItem(name);
        if (reader.nextTag() != END_ELEMENT) {
          throw new IllegalStateException("no content expected");
        }
      }
    }
  }

  private class StructLoader extends BaseTypeLoader {

    /**
     * Declaration order is kept so addProperty numbers properties as written; null when there are
     * none or once resolved.
     */
    LinkedHashMap<String, String> props = new LinkedHashMap<>();

    StructLoader(XMLStreamReader reader) throws XMLStreamException {
      super(reader);
      while (reader.nextTag() != END_ELEMENT) {
        if (!reader.getLocalName().equals("prop")) {
          throw new IllegalStateException("prop element expected");
        }
        String name = reader.getAttributeValue(null, "name");
        String type = reader.getAttributeValue(null, "type");
        props.put(name, type);
        if (reader.nextTag() != END_ELEMENT) {
          throw new IllegalStateException("no content expected");
        }
      }
      if (props.isEmpty()) {
        props = null;
      }
      type = new StructType(name);
    }

    @Override
    void resolve() {
      // The base goes first, since setBaseType copies the base's properties and rejects a struct
      // that already has some.
      super.resolve();
      if (props != null) {
        for (Map.Entry<String, String> prop : props.entrySet()) {
          ((StructType) type).addProperty(prop.getKey(), resolveType(prop.getValue()));
        }
        props = null;
      }
    }
  }


  /**
   * Parses one schema element; "xsd" reuses XSD.instance instead of building a schema from prefix
   * and url. Each loader constructor consumes its element through the end tag.
   */
  private class SchemaLoader {

    /**
     * Loaders by type name, used to find a base type's loader.
     */
    HashMap<String, BaseTypeLoader> types = new HashMap<>();
    Schema schema;
    String name;

    public SchemaLoader(XMLStreamReader reader) throws XMLStreamException {
      name = reader.getAttributeValue(null, "name");
      String prefix = reader.getAttributeValue(null, "prefix");
      if (name.equals("xsd")) {
        schema = XSD.instance;
      } else {
        String url = reader.getAttributeValue(null, "url");
        schema = new Schema(prefix, url);
      }
      while (reader.nextTag() != END_ELEMENT) {
        BaseTypeLoader type;
        switch (reader.getLocalName()) {
          case "primitive":
            type = new PrimitiveLoader(reader);
            break;
          case "enum":
            type = new EnumLoader(reader);
            break;
          case "struct":
            type = new StructLoader(reader);
            break;
          case "array":
            type = new ArrayLoader(reader);
            break;
          default:
            throw new IllegalStateException("unexpected element");
        }
        types.put(type.name, type);
        schema.addType(type.type);
      }
    }

    void resolve() {
      for (BaseTypeLoader type : types.values()) {
        type.resolve();
      }
    }

  }

}
