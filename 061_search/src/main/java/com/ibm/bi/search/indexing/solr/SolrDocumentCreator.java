/*
 * Copies the top-level fields of a JSON document into a Solr input document for a given
 * collection, rewriting some of them. Owner becomes a lowercased user id, and the owner itself is
 * kept only for the CM and policies collections. An empty tenant id is stored as "publictenant".
 * Content of modules and base modules is blanked, and permissions are dropped.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.constants.ObjectTypes;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrInputDocument;

public class SolrDocumentCreator {
    private final String collectionId;
    private final JsonObject document;

    public SolrDocumentCreator(String collectionId, JsonObject document) {
        this.collectionId = collectionId;
        this.document = document;
    }

    public SolrInputDocument create() {
        SolrInputDocument solrDocument = new SolrInputDocument();

        // The containsKey check makes earlier entries win over plain copies. If "owner" comes
        // before a user id entry, the lowercased owner is kept; if the user id entry comes first,
        // the owner rule overwrites it.
        for (Map.Entry<String, Object> field : document.entrySet()) {
            if (FieldNames.OWNER.toString().equals(field.getKey())) {
                // The owner value must be a String or null; any other type fails the cast.
                attachUserIDAndOwner(collectionId, solrDocument, (String) field.getValue());
            } else if (isTenantPublic(field)) {
                solrDocument.setField(field.getKey(), "publictenant");
            } else if (isContentOfModule(field, document.getString(FieldNames.TYPE.toString()))) {
                // The content key stays in the document, but its value is replaced with an empty
                // string.
                solrDocument.setField(field.getKey(), StringUtils.EMPTY);
            } else if (!solrDocument.containsKey(field.getKey()) && !FieldNames.PERMISSIONS.toString().equals(field.getKey())) {
                solrDocument.setField(field.getKey(), field.getValue());
            }
        }

        return solrDocument;
    }

    private static void attachUserIDAndOwner(String collectionName, SolrInputDocument solrDocument, String value) {
        // A null owner adds neither field, and for other collections the owner field itself is not
        // stored.
        if (value != null) {
            // The user id is stored lowercased
            String valueLC = value.toLowerCase();
            solrDocument.setField(FieldNames.USER_ID.toString(), valueLC); 
            
            // CM and policies documents keep the owner string unchanged
            if (collectionName.equals(IndexNames.CM.toString()) || collectionName.equals(IndexNames.POLICIES.toString())) {
                solrDocument.setField(FieldNames.OWNER.toString(), value);
            }
        }
    }

    private static boolean isTenantPublic(Map.Entry<String, Object> field) {
        // True for a tenant id that is null or the empty string; a non-string value fails the
        // cast.
        return FieldNames.TENANT_ID.toString().equals(field.getKey()) && StringUtils.isEmpty((String) field.getValue());
    }

    private static boolean isContentOfModule(Map.Entry<String, Object> field, String documentType) {
        return FieldNames.CONTENT.toString().equals(field.getKey()) && isModuleOrBaseModule(documentType);
    }

    private static boolean isModuleOrBaseModule(String type) {
        return ObjectTypes.MODULE.toString().equals(type) || ObjectTypes.BASE_MODULE.toString().equals(type);
    }
}
