package com.ibm.bi.search.indexing.solr.policies;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.indexing.solr.CollectionCreator;

/**
 * This is the controller class to manage the policies index.
 * 
 * It is responsible for adding, deleting and updating documents on the policies index, using the {@link PoliciesCacheFactory}.
 */
public class PoliciesController {

    private final PoliciesCache policiesCache;
    private final CollectionCreator collectionCreator;

    public PoliciesController() {
        this(new PoliciesCacheFactory(), new CollectionCreator());
    }

    protected PoliciesController(PoliciesCacheFactory policiesFactory, CollectionCreator creator) {
        // The cache is the shared one, so all controllers write to the same index.
        this.policiesCache = policiesFactory.getPoliciesCache();
        this.collectionCreator = creator;
    }
    
    public void createIndex() {
        this.collectionCreator.createPoliciesCollection();
    }

    public void addDocuments(JsonArray documents) {
        // A null array is ignored.
        if (documents != null) {
            documents.forEach(doc -> addDocument((JsonObject) doc));
        }
    }

    private void addDocument(JsonObject document) {
        policiesCache.addDocument(document);
    }

    public void deleteDocuments(JsonArray documentIds) {
        if (documentIds != null) {
            // Each element is converted with toString() to get the id.
            documentIds.forEach(id -> deleteDocument(id.toString()));
        }
    }

    public void deleteDocument(String documentId) {
        policiesCache.deleteDocument(documentId);
    }

    /**
     * Replaces a document by deleting the old entry before adding the new document.
     * 
     * @param document to be updated.
     */
    public void updatePermission(JsonObject document) {
        String documentId = document.getString(FieldNames.ID.toString());
        // Explicit invalidation deletes the stored entry first; the add then writes the new
        // document to the index.
        deleteDocument(documentId);
        addDocument(document);
    }
}
