package com.ibm.bi.search.background;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.Constants;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.extract.SavedOutput;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.indexing.solr.SolrHandlerFactory;
import com.ibm.bi.search.indexing.solr.SolrQueryFactory;
import com.ibm.bi.search.util.Ancestors;
import com.ibm.bi.search.util.SearchUtils;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds CM documents whose content is not processed yet. It fills in their content from the saved
 * output file and adds it to the parent report's combined content.
 */
public class UpdateOutputController {
    
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    private static final String CM = IndexNames.CM.toString();
    
    private final SolrHandlerFactory solrFactory;
    private final SolrQueryFactory queryFactory;
    
    public UpdateOutputController() {
        this(new SolrHandlerFactory(), new SolrQueryFactory());
    }
    
    protected UpdateOutputController(SolrHandlerFactory solrFactory, SolrQueryFactory queryFactory) {
        this.solrFactory = solrFactory;
        this.queryFactory = queryFactory;
    }
    
    public void processDocuments() {
        JsonArray notProcessedDocuments = getDocumentsWithNotProcessedContent();
        // Each document is handled in its own catch, so one failing document does not stop the rest of the batch.
        for(Object o : notProcessedDocuments) {
            LOG.trace("Processing {} content objects.", notProcessedDocuments.size());
            JsonObject document = (JsonObject) o;
            try {
                String objectContent = processObjectContent(document.getString(FieldNames.ID.toString()));
                updateOutputDocument(document, objectContent);
                // The parent is looked up only after the child has been written.
                updateParentReportDocument(getParentReport(document), objectContent);
            } catch (Exception e) {
                LOG.error("Failed to process not processed content of a document.", e);
            }
        }
    }
    
    // Gets all documents with NotProcessed content
    private JsonArray getDocumentsWithNotProcessedContent() {
        QueryResult result = solrFactory.createSolrHandler().query(CM, queryFactory.createQueryForNotProcessedContent());
        return result.toJSON().getArray("results");
    }
    
    // Analyzes the saved output data file of the given document
    private static String processObjectContent(String documentId) {
        SavedOutput content = new SavedOutput(documentId);
        return content.analyzeOutputDataFile();
    }
    
    // Updates the output document's content and saves it in the solr index
    private void updateOutputDocument(JsonObject document, String content) {
        // Both fields come back from the query and are stripped so they are not sent back with the
        // update.
        removeUnnecessaryFieldsFromDocument(document);
        document.set(FieldNames.CONTENT.toString(), content);
        solrFactory.createSolrHandler().updateDocument(CM, document);
    }
    
    // Gets the parent report object of the child object
    private JsonObject getParentReport(JsonObject childDocument) {
        Map<String, JsonObject> ancestorDocuments = getAncestorDocuments(childDocument);
        // Returns the first ancestor, in the order given by sortByPath, whose type is a parent
        // type of output. Returns null when none matches.
        for(JsonObject ancestor : new ArrayList<>(ancestorDocuments.values())) {
            if(SearchUtils.isParentTypeOfOutput(ancestor.getString(FieldNames.TYPE.toString()))) {
                return ancestor;
            }
        }
        
        return null;
    }
    
    // Gets all ancestor object's documents
    private Map<String, JsonObject> getAncestorDocuments(JsonObject document) {
        String ancestorPath = Ancestors.getAncestorPath(document);
        List<String> ancestorIds = Ancestors.getAncestorIds(ancestorPath);
        QueryResult result = solrFactory.createSolrHandler().query(CM, queryFactory.createQueryByIds(ancestorIds));
        return Ancestors.sortByPath(ancestorPath, result.toJSON().getArray("results"));
    }
    
    // Updates the parent report object's content with the combined_content and saves it in the solr index
    private void updateParentReportDocument(JsonObject document, String content) {
        // The child has already been updated, so a missing parent only produces a warning.
        if(document == null) {
            LOG.warn("Parent report object was not found when updating not processed content.");
            return;
        }
        
        removeUnnecessaryFieldsFromDocument(document);
        // Adds this child's content to the values of the combined content (a multi-valued field) that the
        // children processed before it left, in place of the placeholder set at indexing time.
        JsonArray combinedContent = document.getArray(FieldNames.COMBINED_CONTENT.toString());
        combinedContent = combinedContent == null ? new JsonArray() : combinedContent;
        combinedContent.remove(Constants.NOT_PROCESSED);
        document.set(FieldNames.COMBINED_CONTENT.toString(), combinedContent.addItem(content));
        solrFactory.createSolrHandler().updateDocument(CM, document);
    }
    
    // Removes unnecessary fields from the document before saving it back to the index
    private static void removeUnnecessaryFieldsFromDocument(JsonObject document) {
        document.remove(FieldNames.INTERNAL_VERSION.toString());
        document.remove(FieldNames.SCORE.toString());
    }
    
}
