/*
 * Creates the CM, smarts feature and policies Solr collections from JSON schema files on the
 * classpath, each only when no collection of that name is already listed. Each step gets a handler
 * from the factory and passes it the loaded schema; the handler's createCore does the Solr work.
 * The CM schema is changed before use: its field types are replaced by the language analyzer
 * array, and the CM instance and version are added.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.JSONBuilder;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionCreator {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final String CM_SOLR_SCHEMA = "/data/cmSolrSchema.json";
  private static final String SMARTS_FEATURE_SOLR_SCHEMA = "/data/featureSchema.json";
  private static final String CM_LANGUAGE_ANALYZERS = "/data/languageAnalyzers.json";
  private static final String POLICIES_SCHEMA = "/data/policiesSchema.json";
  private final SolrHandlerFactory solrFactory;

  public CollectionCreator() {
    this(new SolrHandlerFactory());
  }

  public CollectionCreator(SolrHandlerFactory solrFactory) {
    this.solrFactory = solrFactory;
  }

  /**
   * The instance and version put here are what AbstractSolrHandler.updateConfigSet writes into the
   * CM schema properties after the core is created.
   */
  public void createCMCollection(String cmInstance, String cmVersion) {
    if (!collectionExists(IndexNames.CM.toString())) {
      LOG.trace("Creating CM collection in Solr.");
      JsonObject cmSolrSchema = loadSolrSchema(CM_SOLR_SCHEMA);
      cmSolrSchema.set(SchemaProperties.FIELD_TYPES.toString(), loadLanguageAnalyzers(CM_LANGUAGE_ANALYZERS));
      cmSolrSchema.put(SchemaProperties.INSTANCE.toString(), cmInstance);
      cmSolrSchema.put(SchemaProperties.VERSION.toString(), cmVersion);
      solrFactory.createSolrHandler().createCore(cmSolrSchema);
    }
  }

  public void createSmartsFeatureCollection() {
    if (!collectionExists(IndexNames.SMARTS_FEATURE.toString())) {
      LOG.trace("Creating smarts_feature collection in Solr.");
      solrFactory.createSolrHandler().createCore(loadSolrSchema(SMARTS_FEATURE_SOLR_SCHEMA));
    }
  }

  public void createPoliciesCollection() {
    if (!collectionExists(IndexNames.POLICIES.toString())) {
      LOG.trace("Creating policies collection in Solr.");
      solrFactory.createSolrHandler().createCore(loadSolrSchema(POLICIES_SCHEMA));
    }
  }

  /**
   * Asks a handler from the factory for the full core list on every check.
   */
  private boolean collectionExists(String collectionId) {
    return solrFactory.createSolrHandler().getCores().contains(collectionId);
  }

  /**
   * Paths are resolved as resources relative to this class. A file whose root is not a JSON object
   * makes the cast throw ClassCastException.
   */
  private static JsonObject loadSolrSchema(String path) {
    return (JsonObject) JSONBuilder.loadJsonFromFile(CollectionCreator.class, path);
  }

  private static JsonArray loadLanguageAnalyzers(String path) {
    return (JsonArray) JSONBuilder.loadJsonFromFile(CollectionCreator.class, path);
  }
}
