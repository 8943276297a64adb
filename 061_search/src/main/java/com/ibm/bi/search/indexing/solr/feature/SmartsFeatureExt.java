package com.ibm.bi.search.indexing.solr.feature;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.handlers.collections.CollectionsController;
import com.ibm.bi.search.indexing.solr.SolrQueryFactory;
import com.ibm.bi.search.util.Ancestors;
import com.ibm.smarts.schema.SmartsModule;
import com.ibm.smarts.schema.util.JAXBHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the features of any specified objects and will index them in the smartsFeatures Core.
 */

public class SmartsFeatureExt {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final CollectionsController solrController;
    private final SolrQueryFactory queryFactory = new SolrQueryFactory();

    /**
     * Creates a new feature extractor using the default collection's controller.
     */
    public SmartsFeatureExt() {
        this(new CollectionsController());
    }

    /**
     * Creates a new feature extractor using the supplied collection's controller.
     */
    protected SmartsFeatureExt(CollectionsController solrController) {
        this.solrController = solrController;
    }

    /**
     * Removes the existing features of the supplied smartsModule documents, builds a list of {@link Feature} and indexes them.
     * 
     * @param documents
     *          array of smartsModule documents to index.
     * @throws IOException
     *           if smartsModule cannot be unmarshalled.
     */
    public void indexSmartsModuleFeatures(JsonArray documents) throws IOException {
        // Old features are removed before new ones are extracted, so reindexing replaces a
        // module's features rather than adding duplicates. An empty batch sends no delete.
        if (!documents.isEmpty()) {
            removeSmartsModuleFeatures(getDocumentIds(documents));
        }

        List<Feature> featureDocuments = new ArrayList<>();
        for (Object o : documents) {
            JsonObject document = (JsonObject)o;
            // Maps OWNER to userID, the last ancestor segment to parentID, VIRTUAL_PARENT to
            // assetRef and the document ID to the part ID. The part ID must match the IDs deleted
            // above.
            FeatureExtractor extractor = new FeatureExtractor(getSmartsModule(document), getDocumentTenantID(document),
                    document.getString(FieldNames.OWNER.toString()), getParentIDFromAncestors(document),
                    document.getString(FieldNames.VIRTUAL_PARENT.toString()), document.getString(FieldNames.ID.toString()));
            featureDocuments.addAll(extractor.extractFeatures());
        }

        // All features of the batch go to Solr in one addDocuments call, even when the list is
        // empty.
        processFeaturesToDocuments(featureDocuments);
    }

    /**
     * Retrieves the json's content and unmarshals the data to produce a SmartsModule Object.
     * 
     * @param jsonSource
     *          this is the smartsModule document to extract from
     * @return SmartsModule Object
     * @throws IOException
     *           if data cannot be unmarshalled.
     */
    private static SmartsModule getSmartsModule(JsonObject jsonSource) throws IOException {
        String smartsData = jsonSource.getString(FieldNames.CONTENT.toString());
        // Content starting with "{" is taken as plain JSON. Anything else is treated as
        // Base64-encoded gzip. Content must be non-null here.
        if (!smartsData.startsWith("{")) {
            smartsData = decodeJsonData(smartsData);
        }
        return (SmartsModule)JAXBHelper.unmarshalFromJSON(SmartsModule.class, smartsData);
    }

    /**
     * Decodes Base64 encoded, gzip compressed JSON content.
     */
    private static String decodeJsonData(String jsonData) throws IOException {
        // The basic Base64 decoder throws IllegalArgumentException on invalid input rather than
        // IOException. A non-gzip payload fails in GZIPInputStream with an IOException.
        byte[] base64 = Base64.getDecoder().decode(jsonData);
        ByteArrayInputStream bis = new ByteArrayInputStream(base64);
        try (GZIPInputStream gzipIS = new GZIPInputStream(bis)) {
            return IOUtils.toString(gzipIS, StandardCharsets.UTF_8);
        }
    }

    /**
     * Extracts the tenant ID of the json and returns it, or "publictenant" if it has none.
     * 
     * @param document
     *          the document to retrieve the tenant id from.
     * @return string tenant id of the json
     */
    private static String getDocumentTenantID(JsonObject document) {
        // Missing or empty tenant IDs fall back to "publictenant".
        if (StringUtils.isEmpty(document.getString(FieldNames.TENANT_ID.toString()))) {
            return "publictenant";
        }
        return document.getString(FieldNames.TENANT_ID.toString());
    }

    /**
     * Retrieves the document ancestors and returns the last item of the path.
     * 
     * @param document
     *          the document to parse ancestors from.
     * @return the parent ID.
     */
    private static String getParentIDFromAncestors(JsonObject document) {
        String parentID = null;
        String ancestorsPath = Ancestors.getAncestorPath(document);
        // StringUtils.split drops empty segments, so "/a/b/" gives ["a", "b"] and parent "b". A
        // null or empty path leaves the parent null.
        String[] ancestorsArray = StringUtils.split(ancestorsPath, '/');
        if (ArrayUtils.isNotEmpty(ancestorsArray)) {
            parentID = ancestorsArray[ancestorsArray.length - 1];
        }
        return parentID;
    }

    /**
     * Adds the features to a documents list to be indexed.
     * 
     * @param features
     *          the features for extraction to index
     */
    private void processFeaturesToDocuments(List<Feature> features) {
        JsonArray featureDocuments = new JsonArray();
        for (Feature feature : features) {
            // Features whose conversion throws are logged and skipped, and the rest are still
            // indexed.
            JsonObject featureJson = featureToJson(feature);
            if (featureJson != null) {
                featureDocuments.add(featureJson);
            }
        }
        solrController.addDocuments(IndexNames.SMARTS_FEATURE.toString(), featureDocuments);
    }

    /**
     * Converts the feature object to a JsonObject. If the Feature is Invalid and cannot be converted then a null is returned.
     * 
     * @param feature
     *          a Feature
     * @return JSONObject representation of feature object
     */
    protected JsonObject featureToJson(Feature feature) {
        JsonObject featureJson = null;
        try {
            featureJson = feature.toJsonObject();
        }
        catch (Exception ex) {
            LOG.warn("Invalid Feature with smartsModule ID {} has been skipped.", feature.getSmartsModulePartRef());
        }
        return featureJson;
    }

    /**
     * Removes any smartsModule with the associated ID from the features collection.
     * 
     * @param ids
     *          a list of smartsModule IDs to remove all features for.
     */
    public void removeSmartsModuleFeatures(List<String> ids) {
        // Matches on the part-ref field, which FeatureExtractor fills from each document's ID.
        String deleteQuery = queryFactory.createDeleteByQuery(FieldNames.SMARTS_MODULE_PART_REF.toString(), ids);
        solrController.deleteDocumentsByQuery(IndexNames.SMARTS_FEATURE.toString(), deleteQuery);
    }

    /**
     * Extracts the set of ID's from a document.
     * 
     * @param documents
     *          array of documents.
     * @return List of IDs from the supplied array.
     */
    private static List<String> getDocumentIds(JsonArray documents) {
        List<String> ids = new ArrayList<>();
        for (Object o : documents) {
            JsonObject document = (JsonObject)o;
            ids.add(document.getString(FieldNames.ID.toString()));
        }
        return ids;
    }

}
