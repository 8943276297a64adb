package com.ibm.bi.soap.schema;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.services.MimeAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the handlers while one message is written.
 */
public class SerializationContext {

  /** Text of this length or longer is written as CDATA. */
  public static final int DEFAULT_CDATA_THRESHOLD = 1024;

  public final SOAPWriter writer;
  public final JsonFactory json;
  public final TypeLibrary typeLibrary;
  /** The objects being written, innermost last. */
  public final List<Object> stack = new ArrayList<>();
  /** Write struct properties in schema order rather than in the order of the map. */
  public boolean orderedProperties = true;
  public int cdataThreshold = DEFAULT_CDATA_THRESHOLD;

  private final List<MimeAttachment> attachments = new ArrayList<>();

  public SerializationContext(TypeLibrary typeLibrary, JsonFactory json, SOAPWriter writer) {
    this.typeLibrary = typeLibrary;
    this.json = json;
    this.writer = writer;
  }

  /**
   * The type of the given name in the schema of the given name, or null.
   */
  public Type getType(String schemaName, String typeName) {
    Schema schema = typeLibrary.getSchemaByName(schemaName);
    return schema == null ? null : schema.getType(typeName);
  }

  public void addAttachment(MimeAttachment attachment) {
    attachments.add(attachment);
  }

  public List<MimeAttachment> getAttachments() {
    return attachments;
  }
}
