/*
 * Defines the operations a Solr backend offers: starting up, wiping and closing; creating, listing
 * and deleting cores; adding, updating and deleting documents; querying; and reading a core's last
 * modification time. Callers get an implementation from SolrHandlerFactory.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.handlers.common.QueryResult;
import com.ibm.bi.search.handlers.common.SolrQueryParameters;

import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;

public interface SolrHandler
{
    public abstract void initialize();
    
    /**
     * In the embedded handler this deletes every collection on disk before initializing again.
     */
    public abstract void cleanInitialize();
    
    /**
     * The embedded handler returns null before initialize or after shutdown.
     */
    public abstract SolrClient getSolrClient();

	public abstract void createCore(JsonObject schema);

	public abstract void deleteCore(String coreName);

	public abstract List<String> getCores();

	public abstract JsonObject getCore(String coreName);

	public abstract void addDocument(String coreName, JsonObject document);

	public abstract void addDocuments(String coreName, JsonArray array);

	public abstract void updateDocument(String coreName, JsonObject document);

	public abstract void updateDocuments(String coreName, List<SolrInputDocument> docsToUpdate);

	public abstract void deleteDocument(String coreName, String documentId);

	public abstract void deleteDocumentsByQuery(String coreName, String query);

	/**
	 * The embedded handler does nothing here; its shared client stays open until its static
	 * shutdown is called.
	 */
	public abstract void close();

	public abstract QueryResult query(String coreName, SolrQueryParameters queryParameters);

	public abstract QueryResult query(String coreName, SolrQueryParameters queryParameters, List<String> filters);

	public abstract Date getLastModified(String coreName);

}
