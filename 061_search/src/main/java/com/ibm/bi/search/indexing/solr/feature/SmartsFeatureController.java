package com.ibm.bi.search.indexing.solr.feature;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.constants.ObjectTypes;
import com.ibm.bi.search.handlers.indices.IIndicesController;
import com.ibm.bi.search.indexing.solr.CollectionCreator;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and maintains the smartsFeatures collection if it does not already exist. Indexes the features of added or updated smartsModule documents
 * and removes corresponding features when removes happen. This controller does not accept get or update permission requests.
 */
public class SmartsFeatureController implements IIndicesController {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Filled with the collection name for the operations this controller refuses.
     */
    private static final String UNSUPPORTED_MESSAGE = "The %s collection does not support this operation";

    private final SolrHandlerFactory solrFactory;
    private final SmartsFeatureExt featureExt;
    private final CollectionCreator creator;

    /**
     * Builds its own collaborators. The three-argument constructor lets them be supplied instead.
     */
    public SmartsFeatureController() {
        this(new SolrHandlerFactory(), new SmartsFeatureExt(), new CollectionCreator());
    }

    public SmartsFeatureController(SolrHandlerFactory solrFactory, SmartsFeatureExt featureExt, CollectionCreator creator) {
        this.solrFactory = solrFactory;
        this.featureExt = featureExt;
        this.creator = creator;
    }

    /**
     * Returns true if the smartsFeatures collection has already been created.
     * 
     * @return true if it exists else false
     */
    private boolean smartsFeatureExists() {
        // Each check creates a new handler and lists the cores, then matches by the smartsFeatures
        // name.
        return solrFactory.createSolrHandler().getCores().contains(IndexNames.SMARTS_FEATURE.toString());
    }

    /**
     * Creates the smartsFeatures core if it does not already exist in the SolrCloud instance. Will do nothing if the core already exists.
     * 
     * @param schema
     *          not used.
     */
    @Override
    public void createIndex(JsonObject schema) {
        // Creates the collection only when absent, so repeated calls are harmless once it exists.
        if (!smartsFeatureExists()) {
            creator.createSmartsFeatureCollection();
        }
    }

    /**
     * Adds the specified documents to the smartsFeatures collection if a smartsModule exists within the array.
     * 
     * @param indexId
     *          not used.
     * @param documents
     *          the array of documents to insert to the index.
     */
    @Override
    public void addDocuments(String indexId, JsonArray documents) {
        // Adding is the same as updating, because indexing first deletes any existing features for
        // the same document IDs.
        updateDocuments(indexId, documents);
    }

    /**
     * Updates the documents in the smarts' features collection.
     * 
     * @param indexId
     *          not used.
     * @param documents
     *          the array of documents to update.
     */
    @Override
    public void updateDocuments(String indexId, JsonArray documents) {
        // Non-module documents and modules without content are filtered out. An empty array is
        // still passed on.
        JsonArray smartsModules = getSmartsModuleDocuments(documents);

        try {
            featureExt.indexSmartsModuleFeatures(smartsModules);
        }
        catch (IOException e) {
            // The exception can come after the old features for every ID in the batch were
            // deleted, and then no features from this batch are added.
            LOG.error("Could not unmarshal smartModule object.", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Iterates through the {@link JsonArray} and extracts the objects that are of type smartsModule.
     * 
     * @param documents
     *          the documents array with one or more smartsModules.
     * @return non null documents array with pertinent smartsModules.
     */
    private static JsonArray getSmartsModuleDocuments(JsonArray documents) {
        JsonArray documentsArray = new JsonArray();
        for (Object o : documents) {
            // Every element must be a JsonObject, otherwise the cast throws ClassCastException.
            JsonObject document = (JsonObject)o;
            if (isDocumentSmartsModule(document)) {
                documentsArray.addItem(document);
            }
        }
        return documentsArray;
    }

    /**
     * Determines if the supplied document is a smartsModule with content or not.
     * 
     * @param document
     *          the current document, must not be null.
     * @return true if the document is a smartsModule else false.
     */
    private static boolean isDocumentSmartsModule(JsonObject document) {
        // The constant is compared first, so a missing type gives false. Content only has to be
        // non-null, and an empty string passes.
        return ObjectTypes.SMARTS_MODULE.toString().equals(document.getString(FieldNames.TYPE.toString()))
                && document.getString(FieldNames.CONTENT.toString()) != null;
    }

    /**
     * Will delete all the smartsModule features for a particular smartsModule Id.
     * 
     * @param indexId
     *          not used for this method.
     * @param objectId
     *          the smartsModule Id to remove.
     */
    @Override
    public void deleteDocument(String indexId, String objectId) {
        // A single ID is wrapped in an array so it takes the same path as deleteDocuments.
        deleteDocuments(indexId, new JsonArray(new Object[]{objectId}));
    }

    /**
     * Will delete all the smartsModule features for any smartsModule Ids provided.
     * 
     * @param indexId
     *          not used for this method.
     * @param objectIds
     *          an array of ids to remove.
     */
    @Override
    public void deleteDocuments(String indexId, JsonArray objectIds) {
        for (Object o : objectIds) {
            // Elements must be strings. One delete-by-query is sent per ID, each through a new
            // handler.
            String objectId = (String)o;
            solrFactory.createSolrHandler().deleteDocumentsByQuery(IndexNames.SMARTS_FEATURE.toString(), getAllSmartsModulesFromCMId(objectId));
        }
    }

    /**
     * Returns the query for deletion of smartsModules with the specified smartsModuleID.
     */
    private static String getAllSmartsModulesFromCMId(String cmId) {
        // Builds a field query from the part-ref field name, a colon, then the ID. For example, ID
        // abc gives that field name followed by ":abc".
        return String.format("%s:%s", FieldNames.SMARTS_MODULE_PART_REF.toString(), cmId);
    }

    /**
     * Removes the specified core from Solr if the smartsFeature core exists.
     * 
     * @param indexId
     *          the core to remove.
     */
    @Override
    public void deleteIndex(String indexId) {
        if (smartsFeatureExists()) {
            solrFactory.createSolrHandler().deleteCore(indexId);
        }
    }

    /**
     * Will not be implemented for smartsFeature collection
     */
    @Override
    public JsonObject getIndex(String indexId) {
        // Always throws, since this collection exposes no index metadata.
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_MESSAGE, IndexNames.SMARTS_FEATURE.toString()));
    }

    /**
     * Will not be implemented for smartsFeature collection
     */
    @Override
    public JsonObject getAllIndices() {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_MESSAGE, IndexNames.SMARTS_FEATURE.toString()));
    }

    /**
     * Will not be implemented for smartsFeature collection
     */
    @Override
    public void updatePermissions(String indexId, JsonArray permissions) {
        throw new UnsupportedOperationException(String.format(UNSUPPORTED_MESSAGE, IndexNames.SMARTS_FEATURE.toString()));

    }
}
