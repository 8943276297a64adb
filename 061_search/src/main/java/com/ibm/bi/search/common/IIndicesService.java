package com.ibm.bi.search.common;

import com.ibm.bi.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Search service abstraction for implementations that carry out low-level functions against the search engine.
 */
public interface IIndicesService 
{
	/**
	 * Initialize this service.
	 */
	public void initialize();

	/**
	 * Terminate this service, shutting down or closing what it holds.
	 */
	public void terminate();

	/**
	 * Create a new index with specified JsonObject config. 
	 * 
	 * @param aController IIndicesController
	 * @param aIndexInfo JsonObject
	 * @param aTenantId String
	 */
	public void createIndex(final IIndicesController aController, final JsonObject aIndexInfo, final String aTenantId);

	/**
	 * Delete the index with the specified name. 
	 * 
	 * @param aController IIndicesController
	 * @param aIndexName index name
	 */
	public void deleteIndex(final IIndicesController aController, final String aIndexName);

	/**
	 * Process fetched document(s).
	 * 
	 * @param aController IIndicesController 
	 * @param aHostName hostname
	 * @param aDocuments List&lt;IndexDocument&gt;
	 * @param aCommit boolean
	 */
	public void processDocument(final IIndicesController aController, final String aHostName, final List<IndexDocument> aDocuments, final boolean aCommit);

	/**
	 * Delete the indexed document with the given id.
	 * 
	 * @param aController IIndicesController
	 * @param aTenantId String
	 * @param aId document id
	 */
	public void deleteDocument(final IIndicesController aController, final String aTenantId, final String aId);

	/**
	 * Update ACL field on document, identified by unique IDs and tenant,  with new values from the valueMap. 
	 * 
	 * @param aController IIndicesController
	 * @param aTenantId String
	 * @param aUniqueIDs unique ids of the document. Must include unique root ID and unique embedded document ID, so that we can identify document.
	 * @param aValueMap Map&lt;String, Object&gt; containing the key value pairs for supplied fields
	 * @param aAction String
	 */	
	public void updateDocumentACL(final IIndicesController aController, final String aTenantId, final Set<String> aUniqueIDs, final Map<String, Object> aValueMap, final String aAction);
	
	/**
	 * Update ancestry field on document, identified by unique IDs and tenant,  with new values from the valueMap. 
	 * 
	 * @param aController IIndicesController
	 * @param aTenantId String
	 * @param aUniqueIDs unique ids of the document. Must include unique root ID and unique embedded document ID, so that we can identify document.
	 * @param aValueMap Map&lt;String, Map&lt;String, Object&gt;&gt; containing the key value pairs for supplied fields
	 */	
	public void updateDocumentAncestry(final IIndicesController aController, final String aTenantId, final Set<String> aUniqueIDs, final Map<String, Map<String, Object>> aValueMap);

}// end
