/*
 * Implements the index operations by sending each write to three stores: a Solr core reached
 * through SolrHandlerFactory, the smarts feature index through SmartsFeatureController, and the
 * policies store through PoliciesController. Adds first drop documents whose IDs already exist in
 * the target index or repeat within the batch, then follow the update path. Writes to the CM index
 * first rewrite each document together with its ancestor documents, taken from the same batch
 * where possible and otherwise queried from CM. Permission updates read the affected documents
 * back from CM and hand them, carrying the new permissions, to the policies controller alone.
 */
package com.ibm.bi.search.handlers.indices;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;
import com.ibm.bi.search.indexing.solr.CollectionCreator;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.indexing.solr.SolrQueryFactory;
import com.ibm.bi.search.indexing.solr.cm.CMDocumentAdapter;
import com.ibm.bi.search.indexing.solr.feature.SmartsFeatureController;
import com.ibm.bi.search.indexing.solr.policies.PoliciesController;
import com.ibm.bi.search.util.Ancestors;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Controller for posting entries to indices. */
public class IndicesController implements IIndicesController {

  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final SolrHandlerFactory solrFactory;
  private final SolrQueryFactory queryFactory;
  private final SmartsFeatureController featureController;
  private final PoliciesController policiesController;

  /**
   * Wires default instances of every collaborator; the protected constructor below lets callers
   * supply them instead.
   */
  public IndicesController() {
    this(new SolrHandlerFactory(), new SolrQueryFactory(), new SmartsFeatureController(), new PoliciesController());
  }

  /** Creates a controller using the given collaborators. */
  protected IndicesController(SolrHandlerFactory solrFactory, SolrQueryFactory queryFactory,
                                   SmartsFeatureController featureController, PoliciesController policiesController) {
    this.solrFactory = solrFactory;
    this.queryFactory = queryFactory;
    this.featureController = featureController;
    this.policiesController = policiesController;
  }

  @Override
  public void createIndex(JsonObject schema) {
    // The CM collection is built first from the schema's instance and version values, then the
    // feature index, then the policies index. Nothing is rolled back, so a failure part-way leaves
    // the earlier ones created.
    CollectionCreator creator = new CollectionCreator();
    creator.createCMCollection(schema.getString(SchemaProperties.INSTANCE.toString()), schema.getString(SchemaProperties.VERSION.toString()));
    featureController.createIndex(schema);
    policiesController.createIndex();
  }

  @Override
  public JsonObject getIndex(String indexId) {
    return solrFactory.createSolrHandler().getCore(indexId);
  }

  @Override
  public JsonObject getAllIndices() {
    // Only the CM core is reported, whatever other cores exist.
    return getIndex(IndexNames.CM.toString());
  }

  @Override
  public void addDocuments(String indexId, JsonArray documents) {
    // Example: a batch [a, b, a] where b is already in the index becomes [a], keeping the first a,
    // and only that array is written.
    updateDocuments(indexId, removeDuplicateDocuments(indexId, documents));
  }

  private JsonArray removeDuplicateDocuments(String indexId, JsonArray documents) {
    List<String> documentIds = extractIdsFromJsonArray(documents);

    // One query fetches every batch ID the target index already holds; only the IDs of the hits
    // are used afterwards.
    SolrQueryParameters qp = queryFactory.createQueryByIds(documentIds);
    QueryResult duplicatesQueryResult = solrFactory.createSolrHandler().query(indexId, qp);

    return removeAllFoundDuplicates(duplicatesQueryResult.getResultsIds(), documents);
  }

  private static List<String> extractIdsFromJsonArray(JsonArray documents) {
    List<String> ids = new ArrayList<>();
    for (Object o : documents) {
      // Each element must be a JsonObject, otherwise the cast throws ClassCastException.
      JsonObject document = (JsonObject) o;
      ids.add(document.getString(FieldNames.ID.toString()));
    }

    return ids;
  }

  /**
   * Remove all the document that are duplicates or met a previously occurrence.
   * @param removeIds IDs of in-index documents with IDs simillar to the IDs in the processed documents.
   * @param documents Sent documents to process.
   * @return A new JSON array containing only new documents.
   */
  private static JsonArray removeAllFoundDuplicates(List<String> removeIds, JsonArray documents) {
    JsonArray newDocuments = new JsonArray();
    List<String> addedDocumentIds = new ArrayList<>();

    for (Object o : documents) {
      JsonObject document = (JsonObject) o;

      String documentId = document.getString(FieldNames.ID.toString());
      // IDs already in the index are skipped and logged at debug level. The rest are kept only the
      // first time they appear, so a later document with the same ID is dropped even if its
      // content differs.
      if (removeIds.contains(documentId)) {
        LOG.debug("The document with id: {} was not indexed because a document with this ID already exists.", document.getString(FieldNames.ID.toString()));
      } else {
        if (!addedDocumentIds.contains(documentId)) {
          addedDocumentIds.add(documentId);
          newDocuments.add(document);
        }
      }
    }

    return newDocuments;
  }

  @Override
  public void updateDocuments(String indexId, JsonArray documents) {
    // Only CM-bound documents are rewritten. The reassigned array is also what the feature and
    // policies controllers receive below, not the original input.
    if (IndexNames.CM.toString().equals(indexId)) {
      LOG.trace("Formatting documents to index into CM collection.");
      documents = applyCMDocumentTransformation(documents);
    }
    // A Solr handler is requested from the factory on each use rather than held in a field.
    solrFactory.createSolrHandler().addDocuments(indexId, documents);
    featureController.addDocuments(IndexNames.SMARTS_FEATURE.toString(), documents);
    policiesController.addDocuments(documents);
  }

  private JsonArray applyCMDocumentTransformation(JsonArray documents) {

    JsonArray newDocuments = new JsonArray();
    for (Object o : documents) {
      JsonObject document = (JsonObject) o;

      // Each document gets its own ancestor lookup, so a batch of n documents issues n queries to
      // the CM index.
      CMDocumentAdapter documentAdapter = new CMDocumentAdapter(document, queryAncestorDocuments(documents, document));
      newDocuments.add(documentAdapter.adapt());
    }

    return newDocuments;
  }

  private JsonArray queryAncestorDocuments(JsonArray batchDocuments, JsonObject document) {
    // The ID list is trimmed as ancestors are found in the batch, so only the remainder is
    // queried. Example: ancestors [p, q] with p in the batch yield p from the batch plus q from
    // CM.
    List<String> ancestorIds = getMutableListOfAncestorIds(document);

    JsonArray ancestorDocuments = removeAncestorsAlreadyInTheBatch(ancestorIds, batchDocuments);

    ancestorDocuments.addAll(queryForRemainingAncestors(ancestorIds));

    return ancestorDocuments;
  }

  private ArrayList<String> getMutableListOfAncestorIds(JsonObject document) {
    List<String> unmutableList = Ancestors.getAncestorIds(document);
    // The IDs are copied into an ArrayList so the removals in removeAncestorsAlreadyInTheBatch act
    // on a list this class owns and can change.
    return new ArrayList<String>(unmutableList);
  }

  private static JsonArray removeAncestorsAlreadyInTheBatch(List<String> ancestorIds, JsonArray batchDocuments) {
    JsonArray ancestorDocuments = new JsonArray();

    for (Object o : batchDocuments) {
      JsonObject document = (JsonObject) o;
      String id = document.getString(FieldNames.ID.toString());
      // remove(Object) drops the first match, so a second batch document with the same ID is not
      // added again.
      if (ancestorIds.contains(id)) {
        ancestorIds.remove(id);
        ancestorDocuments.add(document);
      }
    }
    return ancestorDocuments;
  }

  private JsonArray queryForRemainingAncestors(List<String> ancestorIds) {
    SolrQueryParameters qp = queryFactory.createQueryByIds(ancestorIds);
    // Takes the "results" array from the query result's JSON form, the same shape read in
    // updateDocumentsForAllIds.
    return solrFactory.createSolrHandler().query(IndexNames.CM.toString(), qp).toJSON().getArray("results");
  }

  @Override
  public void updatePermissions(String indexId, JsonArray permissions) {
    // Each element must be a JsonObject. Permissions are processed one after another, each with
    // its own query to the CM index.
    permissions.forEach(permission -> updateDocumentsForAllIds((JsonObject) permission));
  }

  private void updateDocumentsForAllIds(JsonObject permission) {
    // The documents to update are the permission's own ID plus its descendants, read back from the
    // CM index.
    QueryResult result = solrFactory.createSolrHandler().query(IndexNames.CM.toString(), queryFactory.createQueryByIds(getIdsToUpdate(permission)));
    updateDocuments(permission, result.toJSON().getArray("results"));
  }

  private List<String> getIdsToUpdate(JsonObject permission) {
    List<String> idsToUpdate = new ArrayList<>();
    // Example: a permission with ID x and descendants [y, z] yields [x, y, z]; without a
    // descendants array only [x] is queried.
    idsToUpdate.add(permission.getString(FieldNames.ID.toString()));
    JsonArray descendants = permission.getArray(SchemaProperties.DESCENDANTS.toString());
    if (descendants != null) {
      for (Object o : descendants) {
        idsToUpdate.add(o.toString());
      }
    }
    return idsToUpdate;
  }

  private void updateDocuments(JsonObject permission, JsonArray documents) {
    // Each returned document is changed in place and passed on individually.
    documents.forEach(doc -> updateDocument(permission, (JsonObject) doc));
  }

  private void cleanInternalProperties(JsonObject document) {
    // Query results carry score, internal version and the grant and deny fields. They are removed
    // so the document passed on holds the permissions object from the request rather than values
    // read back from the index.
    document.remove(FieldNames.SCORE.toString());
    document.remove(FieldNames.INTERNAL_VERSION.toString());
    document.remove(FieldNames.PERMISSIONS_GRANT.toString());
    document.remove(FieldNames.PERMISSIONS_DENY.toString());
  }

  private void updateDocument(JsonObject permission, JsonObject document) {
    cleanInternalProperties(document);
    document.set(FieldNames.PERMISSIONS.toString(), permission.getObject(FieldNames.PERMISSIONS.toString()));
    // Only the policies controller receives the changed document; neither the Solr core nor the
    // feature index is written here.
    policiesController.updatePermission(document);
  }

  @Override
  public void deleteDocument(String indexId, String objectId) {
    // Deletes from the same three stores as updateDocuments, in the same order, with no rollback
    // if a later step fails.
    solrFactory.createSolrHandler().deleteDocument(indexId, objectId);
    featureController.deleteDocument(IndexNames.SMARTS_FEATURE.toString(), objectId);
    policiesController.deleteDocument(objectId);
  }

  @Override
  public void deleteDocuments(String indexId, JsonArray objectIds) {
    // The IDs become one delete-by-query against the Solr core, while the other two stores receive
    // the raw ID array.
    solrFactory.createSolrHandler().deleteDocumentsByQuery(indexId, queryFactory.createDeleteByQuery(objectIds));
    featureController.deleteDocuments(IndexNames.SMARTS_FEATURE.toString(), objectIds);
    policiesController.deleteDocuments(objectIds);
  }

  @Override
  public void deleteIndex(String indexName) {
    // Drops the named core, then the feature index. The policies core is then deleted directly
    // through the Solr handler rather than through policiesController.
    solrFactory.createSolrHandler().deleteCore(indexName);
    featureController.deleteIndex(IndexNames.SMARTS_FEATURE.toString());
    solrFactory.createSolrHandler().deleteCore(IndexNames.POLICIES.toString());
  }
}
