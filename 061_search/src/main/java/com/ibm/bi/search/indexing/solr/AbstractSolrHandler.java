/*
 * Shared Solr logic for concrete handlers: subclasses supply the client, the core listing and core
 * deletion, while this class builds on them. Writes turn JSON into Solr input documents, send them
 * through a lazily built SolrJ wrapper and commit after each batch. On failure, a write first
 * checks that the collection exists, so a missing one surfaces as a 404. Queries hit the named
 * core and then its per-locale cores, then merge and sort the hits. A static cache, shared by
 * every instance, remembers locale cores that failed so later queries skip them. Schema reads and
 * updates carry extra version and instance properties only for the CM index.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.SearchService;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSolrHandler implements SolrHandler {
  private final static Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final static String CM = IndexNames.CM.toString();
  /**
   * Upper bound on how many missing locale core names are remembered. Once 150 names are stored,
   * further failing cores are not added and are queried again on every request.
   */
  private static final int CLUES_CACHE_LIMIT = 150;
  // Uses a concurrent set because it can be queried at the same time the set is written.
  private static Set<String> missingCluesCache = ConcurrentHashMap.newKeySet();
  static final SchemaRequest.UniqueKey UNIQUE_KEY_REQUEST = new SchemaRequest.UniqueKey();
  static final SchemaRequest.Fields FIELDS_REQUEST = new SchemaRequest.Fields();
  static final SchemaRequest.FieldTypes FIELD_TYPES_REQUEST = new SchemaRequest.FieldTypes();
  static final SchemaRequest.CopyFields COPY_FIELDS_REQUEST = new SchemaRequest.CopyFields();
  static final SchemaRequest.DynamicFields DYNAMIC_FIELDS_REQUEST = new SchemaRequest.DynamicFields();
  /**
   * Fixed list of five index names; wrapping it in unmodifiableList makes any add or set call
   * throw.
   */
  static final List<String> SMARTS_STATIC_INDICES =
          Collections.unmodifiableList(Arrays.asList(IndexNames.SMARTS_CLUE.toString(), IndexNames.SMARTS_CLUE_ES.toString(),
                          IndexNames.SMARTS_CLUE_FR.toString(), IndexNames.SMARTS_DATA_CLUE.toString(),
                          IndexNames.SMARTS_ONTO_VERSION.toString()));
  /**
   * Built on first use by getSolrJ rather than in the constructor, so getSolrClient runs after the
   * subclass constructor has set its own fields, such as the server URL.
   */
  private SolrJ solrj;
  private final SolrResponseProcessor responseProcessor;
  private final SolrRequestFactory requestFactory;
  private final SolrQueryFactory queryFactory;
  private final SchemaUpdateFactory updateFactory;

  /**
   * The default constructor builds fresh factory and processor instances; the four-argument form
   * lets callers inject their own.
   */
  protected AbstractSolrHandler() {
    this(new SolrResponseProcessor(), new SolrRequestFactory(), new SolrQueryFactory(), new SchemaUpdateFactory());
  }

  protected AbstractSolrHandler(SolrResponseProcessor responseProcessor, SolrRequestFactory requestFactory,
                                SolrQueryFactory queryFactory, SchemaUpdateFactory updateFactory) {
    this.responseProcessor = responseProcessor;
    this.requestFactory = requestFactory;
    this.queryFactory = queryFactory;
    this.updateFactory = updateFactory;
  }

  protected SolrResponseProcessor getResponseProcessor() {
    return responseProcessor;
  }

  protected SolrRequestFactory getRequestFactory() {
    return requestFactory;
  }

  protected SolrQueryFactory getQueryFactory() {
    return queryFactory;
  }

  protected SchemaUpdateFactory getUpdateFactory() {
    return updateFactory;
  }

  protected SolrJ getSolrJ() {
    if (solrj == null) {
      solrj = new SolrJ(getSolrClient(), getResponseProcessor(), getRequestFactory());
    }
    return solrj;
  }

  /**
   * Compares the search version stored in the CM schema info with the running service's version.
   * Any difference deletes whichever of CM, MO, SMARTS_FEATURE and POLICIES exist, and a null
   * stored value also counts as a difference. For example, stored "a" against running "b" triggers
   * the deletion. Nothing happens when CM is absent.
   */
  protected void validateCMSchemaVersion() {
    if (collectionExists(CM)) {
      JsonObject cmSchemaInfo = getSolrJ().getSchemaInfo(CM);
      String indexSearchVersion = cmSchemaInfo.getString(SchemaProperties.SEARCH_VERSION.toString());
      String currentSearchVersion = SearchService.getVersion();

      if (!currentSearchVersion.equals(indexSearchVersion)) {
        LOG.debug("Deleting CM index due to Search Version Mismatch: Was: {} Expected: {}", indexSearchVersion,
                currentSearchVersion);
        deleteCores(IndexNames.CM, IndexNames.MO, IndexNames.SMARTS_FEATURE, IndexNames.POLICIES);
      }
    }
  }

  /**
   * Fetches the core list once and reuses it for every name, so only cores present at the start
   * are deleted.
   */
  private void deleteCores(IndexNames... indexNames) {
    List<String> existingCores = getCores();

    for (IndexNames indexName : indexNames) {
      deleteIfFound(indexName.toString(), existingCores);
    }
  }

  private void deleteIfFound(String coreName, List<String> existingCores) {
    if (existingCores.contains(coreName)) {
      deleteCore(coreName);
    }
  }

  /**
   * The size check keeps the shared set from growing without bound; names arriving after the limit
   * is reached are neither logged nor stored.
   */
  private void addToClueCache(String key) {
    if (missingCluesCache.size() < CLUES_CACHE_LIMIT) {
      LOG.debug("Adding '{}' to solr smarts clue cache.", key);
      missingCluesCache.add(key);
    }
  }

  static boolean isInMissingCluesCache(String coreName) {
    return missingCluesCache.contains(coreName);
  }

  /**
   * Replaces the static set for all instances at once, so the given set stays in effect until it
   * is replaced again.
   */
  static void setMissingCluesCacheForTesting(Set<String> clueCache) {
    missingCluesCache = clueCache;
  }

  /**
   * The schema's id doubles as the collection name. A schema without one fails with FIELD_NULL
   * before any Solr call.
   */
  protected String getSchemaNameAndFailIfInvalid(JsonObject schema) {
    String collectionName = schema.getString(FieldNames.ID.toString());
    if (collectionName == null) {
      LOG.debug("The defined schema must have an id. Please add the 'id' field to the defined schema.");
      throw new SearchException(SearchMessageKeys.FIELD_NULL, FieldNames.ID.toString());
    }
    return collectionName;
  }

  protected void checkIfCollectionAlreadyExists(String collectionName) {
    if (collectionExists(collectionName)) {
      throw new SearchException(SearchMessageKeys.INDEX_ALREADY_EXISTS, collectionName, 409);
    }
  }

  /**
   * Returns true for every name except SMARTS_FEATURE, so in query() only SMARTS_FEATURE goes
   * through the secure query builder.
   */
  private static boolean isSmartsStaticCollection(String collectionName) {
    return !IndexNames.SMARTS_FEATURE.toString().equals(collectionName);
  }

  private static boolean isCMIndex(String collectionName) {
    return CM.equals(collectionName);
  }

  /**
   * Calls getCores on every check; nothing is cached at this level.
   */
  protected boolean collectionExists(String collectionName) {
    return getCores().contains(collectionName);
  }

  protected void throw404IfNotFound(String collectionName) {
    if (!collectionExists(collectionName)) {
      throw new SearchException(SearchMessageKeys.UNKNOWN_INDEX, collectionName, 404);
    }
  }

  /**
   * Schema updates are applied first, then the CM-only instance and version properties are
   * written.
   */
  protected void updateConfigSet(JsonObject schema, String collectionName) {
    updateCollection(collectionName, schema);
    updateCMSchemaProperties(collectionName, schema);
  }

  /**
   * An empty update list skips the Solr call entirely.
   */
  private void updateCollection(String collectionName, JsonObject schema) {
    List<SchemaRequest.Update> updates = getUpdateFactory().createUpdates(schema);
    if (!updates.isEmpty()) {
      getSolrJ().updateSchema(collectionName, updates);
    }
  }

  /**
   * Only the CM index records instance and version; other collections ignore those schema keys.
   */
  private void updateCMSchemaProperties(String collectionName, JsonObject schema) {
    if (isCMIndex(collectionName)) {
      String cmInstance = schema.getString(SchemaProperties.INSTANCE.toString());
      String cmVersion = schema.getString(SchemaProperties.VERSION.toString());
      getSolrJ().createCMSchema(collectionName, cmInstance, cmVersion);
    }
  }

  @Override
  public void addDocument(String collectionName, JsonObject document) {
    addDocuments(collectionName, new JsonArray(document));
  }

  /**
   * Each element must be a JsonObject, or the cast throws and the catch wraps the error. The
   * commit runs once after all adds, not once per document. On any failure, throw404IfNotFound
   * runs first, so an absent collection reports 404 instead of the generic wrapped error; the
   * other write methods follow the same pattern.
   */
  @Override
  public void addDocuments(String collectionName, JsonArray documents) {
    try {
      for (Object document : documents) {
        SolrInputDocument solrDocument = new SolrDocumentCreator(collectionName, (JsonObject) document).create();
        getSolrJ().add(collectionName, solrDocument);
      }
      softCommit(collectionName);
    } catch (Exception e) {
      throw404IfNotFound(collectionName);
      throw SearchException.wrap(e, "An error occurred adding documents to the collection: " + collectionName);
    }
  }

  /**
   * Replaces a document by deleting its id and then adding it. The delete is committed before the
   * add starts, so a failed add leaves the document deleted.
   */
  @Override
  public void updateDocument(String collectionName, JsonObject document) {
    deleteDocument(collectionName, document.getString(FieldNames.ID.toString()));
    addDocument(collectionName, document);
  }

  /**
   * Unlike addDocuments, this takes ready-built Solr documents, so no JSON conversion happens
   * here.
   */
  @Override
  public void updateDocuments(String collectionName, List<SolrInputDocument> documents) {
    try {
      for (SolrInputDocument document : documents) {
        getSolrJ().add(collectionName, document);
      }
      softCommit(collectionName);
    } catch (Exception e) {
      throw404IfNotFound(collectionName);
      throw SearchException.wrap(e, "An error occurred updating documents in the collection: " + collectionName);
    }
  }

  @Override
  public void deleteDocument(String collectionName, String documentId) {
    try {
      getSolrJ().deleteById(collectionName, documentId);
      softCommit(collectionName);
    } catch (Exception e) {
      throw404IfNotFound(collectionName);
      throw SearchException.wrap(e, "An error occurred deleting document %s from the collection %s", documentId, collectionName);
    }
  }

  @Override
  public void deleteDocumentsByQuery(String collectionName, String query) {
    try {
      getSolrJ().deleteByQuery(collectionName, query);
      softCommit(collectionName);
    } catch (Exception e) {
      throw404IfNotFound(collectionName);
      throw SearchException.wrap(e, "An error occurred deleting documents by query from the collection: " + collectionName);
    }
  }

  /**
   * A missing CM index is not an error and yields an empty object; any other missing name throws
   * 404. Otherwise the result maps the collection name to an object whose SCHEMA entry holds the
   * schema details.
   */
  @Override
  public JsonObject getCore(String collectionName) {
    if (!collectionExists(collectionName)) {
      if (!isCMIndex(collectionName)) {
        throw404IfNotFound(collectionName);
      }
      return new JsonObject();
    }
    JsonObject collectionInfo = new JsonObject();
    collectionInfo.put(collectionName, getCoreInformation(collectionName));
    return collectionInfo;
  }

  private JsonObject getCoreInformation(String collectionName) {
    JsonObject config = new JsonObject();
    config.put(SchemaProperties.SCHEMA.toString(), getCoreSchemaObject(collectionName));
    return config;
  }

  /**
   * Five SolrJ calls gather the unique key, fields, field types, dynamic fields and copy fields.
   * CM also gets search version, instance and version from its stored schema info, the same values
   * that validateCMSchemaVersion reads and updateCMSchemaProperties writes.
   */
  private JsonObject getCoreSchemaObject(String collectionName) {
    JsonObject schema = new JsonObject();
    schema.put(SchemaProperties.UNIQUE_KEY.toString(), getSolrJ().getCollectionUniqueKey(collectionName));
    schema.put(SchemaProperties.FIELDS.toString(), getSolrJ().getCollectionFields(collectionName));
    schema.put(SchemaProperties.FIELD_TYPES.toString(), getSolrJ().getCollectionFieldTypes(collectionName));
    schema.put(SchemaProperties.DYNAMIC_FIELDS.toString(), getSolrJ().getCollectionDynamicFields(collectionName));
    schema.put(SchemaProperties.COPY_FIELDS.toString(), getSolrJ().getCollectionCopyFields(collectionName));
    if (isCMIndex(collectionName)) {
      JsonObject cmSchemaInfo = getSolrJ().getSchemaInfo(CM);
      schema.put(SchemaProperties.SEARCH_VERSION.toString(),
              cmSchemaInfo.getString(SchemaProperties.SEARCH_VERSION.toString()));
      schema.put(SchemaProperties.INSTANCE.toString(), cmSchemaInfo.getString(SchemaProperties.INSTANCE.toString()));
      schema.put(SchemaProperties.VERSION.toString(), cmSchemaInfo.getString(SchemaProperties.VERSION.toString()));
    }
    return schema;
  }

  @Override
  public QueryResult query(String coreName, SolrQueryParameters qp) {
    return query(coreName, qp, Collections.emptyList());
  }

  /**
   * The query is built once and reused for the base core and for each locale core. Only base-core
   * failures reach the catch, because locale-core failures are absorbed in queryLocaleCores.
   */
  @Override
  public QueryResult query(String coreName, SolrQueryParameters qp, List<String> locales) {
    SolrQuery solrQuery = isSmartsStaticCollection(coreName) ? getQueryFactory().createSolrQuery(qp)
            : getQueryFactory().createSolrSecureQuery(qp);
    List<String> localeCoreNames = getLocaleCoreNames(coreName, locales);
    try {
      return queryAllCores(coreName, localeCoreNames, solrQuery);
    } catch (Exception e) {
      throw404IfNotFound(coreName);
      throw SearchException.wrap(e, "An error occurred while executing a query on the collection: " + coreName);
    }
  }

  /**
   * Example: base "idx" with locales ["es","fr"] gives "idx_es" and "idx_fr", minus any name
   * already recorded as missing. An empty locale list yields no extra cores.
   */
  private List<String> getLocaleCoreNames(String baseCoreName, List<String> locales) {
    List<String> coresToQuery = new ArrayList<>();
    for (String locale : locales) {
      String coreName = StringUtils.join(baseCoreName, "_", locale);
      if (!isInMissingCluesCache(coreName)) {
        coresToQuery.add(coreName);
      }
    }
    return coresToQuery;
  }

  /**
   * The base core is queried first, and its header becomes the result's header. Highlighting is
   * applied only to base-core hits, never to locale hits. All hits are merged into one list and
   * sorted by SolrDocumentComparator, so the order is not grouped by core.
   */
  private QueryResult queryAllCores(String defaultCoreName, List<String> localeCoreNames, SolrQuery query) {
    SolrDocumentList queryResults = new SolrDocumentList();
    QueryResponse defaultResponse = getSolrJ().query(defaultCoreName, query);
    if (query.getHighlight()) {
      queryResults.addAll(getExtendedResultWithHighlighting(defaultResponse));
    } else {
      queryResults.addAll(defaultResponse.getResults());
    }
    queryResults.addAll(queryLocaleCores(localeCoreNames, query));
    queryResults.sort(new SolrDocumentComparator());
    return new QueryResult(queryResults, defaultResponse.getHeader(), query);
  }

  /**
   * A failing locale core is logged and cached as missing, so getLocaleCoreNames skips it on later
   * queries in every instance.
   */
  private SolrDocumentList queryLocaleCores(List<String> localeCoreNames, SolrQuery query) {
    SolrDocumentList queryResults = new SolrDocumentList();
    for (String coreName : localeCoreNames) {
      try {
        QueryResponse response = getSolrJ().query(coreName, query);
        queryResults.addAll(response.getResults());
      } catch (Exception e) {
        // Don't throw an exception here because a locale specific core may not exist.
        LOG.warn("The collection with name: " + coreName
                + " was requested but doesn't exist based on its locale extension.", e);
        addToClueCache(coreName);
      }
    }
    return queryResults;
  }

  /**
   * Mutates the response's documents in place and returns that same list. A highlighting failure
   * on one result is logged, and the remaining results are still processed.
   */
  private SolrDocumentList getExtendedResultWithHighlighting(QueryResponse defaultResponse) {
    SolrDocumentList results = defaultResponse.getResults();
    for (SolrDocument result : results) {
      if (!result.isEmpty()) {
        try {
          mapHighlightingToResult(result, defaultResponse.getHighlighting());
        } catch (Exception e) {
          LOG.warn("The result with ID: " + result.get(FieldNames.ID.toString()) + " did not return highlighting.", e);
        }
      }
    }
    return results;
  }

  /**
   * Highlighting entries are keyed by the document's ID field value; a document with no entry
   * yields null.
   */
  private Map<String, List<String>> getHighlightingMatchingWithResult(SolrDocument result,
                                                                      Map<String, Map<String, List<String>>> highlighting) {
    return highlighting.get(result.get(FieldNames.ID.toString()));
  }

  /**
   * Adds one "highlighting" value per highlighted field, each a one-field SolrDocument. With two
   * highlighted fields, the result's highlighting field ends up holding two such documents.
   */
  private void mapHighlightingToResult(SolrDocument result, Map<String, Map<String, List<String>>> highlightingMap) {
    Map<String, List<String>> matchingHighlight = getHighlightingMatchingWithResult(result, highlightingMap);
    if (matchingHighlight != null) {
      for (Map.Entry<String, List<String>> entry : matchingHighlight.entrySet()) {
        SolrDocument highlightingDoc = new SolrDocument();
        highlightingDoc.addField(entry.getKey(), entry.getValue());
        result.addField("highlighting", highlightingDoc);
      }
    }
  }

  /**
   * getSolrClient may build a client just to close it here; CloudSolrHandler overrides this to
   * close only an existing client.
   */
  @Override
  public void close() {
    try {
      getSolrClient().close();
    } catch (Exception e) {
      throw SearchException.wrap(e, "An error occurred while attempting to close the Solr server client.");
    }
  }

  /**
   * Shared commit step run after every write batch; each call commits only the named collection.
   */
  private void softCommit(String collectionName) {
    getSolrJ().commit(collectionName, false, false, true);
  }
}
