/*
 * Declares the index operations the REST layer can perform, all taking or returning JSON. They
 * cover creating, reading and deleting indices, adding, updating and deleting documents by ID, and
 * updating document permissions.
 */
package com.ibm.bi.search.handlers.indices;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

/** All supported index operations. */
public interface IIndicesController {

  void createIndex(JsonObject schema);

  JsonObject getIndex(String indexId);

  JsonObject getAllIndices();

  void addDocuments(String indexId, JsonArray documents);

  void updateDocuments(String indexId, JsonArray documents);

  void updatePermissions(String indexId, JsonArray permissions);

  void deleteDocument(String indexId, String objectId);

  void deleteDocuments(String indexId, JsonArray objectIds);

  void deleteIndex(String indexId);
}
