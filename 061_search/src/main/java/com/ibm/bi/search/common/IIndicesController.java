package com.ibm.bi.search.common;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller for an index, with standard CRUD related operations. Implementations integrate with the
 * underlying index framework.
 */
public interface IIndicesController
{

	/**
	 * Get index implementation controller by index name
	 * 
	 * @param aIndexName index name
	 * @return IIndicesController
	 */
	public IIndicesController getIndexImpl(final String aIndexName);

	/**
	 * Get index information. Returned info should include index configuration required to build this index. 
	 * 
	 * @return JsonObject
	 */
	public JsonObject getIndexInfo();	

	/**
	 * Get the map of hidden documents.
	 * 
	 * @return Map&lt;String, String&gt;
	 */
	public Map<String, String> getHiddenDocumentMap();

	/**
	 * Get the map of hidden folders that are visible to the caller.
	 * 
	 * @return Map&lt;String, String&gt;
	 */
	public Map<String, String> getUserVisibilityMap();

	/**
	 * Create a new IIndicesController implementation with specified JsonObject config. 
	 * 
	 * @param aIndexInfo JsonObject
	 * @return IIndicesController
	 */
	public IIndicesController createIndexImpl(final JsonObject aIndexInfo);

	/**
	 * Delete the index with the specified name.
	 * 
	 * @param aIndexName index name
	 */
	public void deleteIndexImpl(final String aIndexName);

	/**
	 * Update (add, replace or delete) documents with the specified JsonArray. Provide option to immediately commit
	 * update or not as required.  
	 * 	 
	 * @param aDocuments JsonArray containing representations of documents to be added, replaced or deleted
	 * @param aCommit boolean indicating that document changes should be committed for this and any remaining previous pending update.
	 */
	public void updateObjects(final JsonArray aDocuments, final boolean aCommit);

	/**
	 * Update a collection of documents to the index in a single batch operation 
	 * @param aDocs List&lt;IndexDocument&gt;
	 * @param aCommit boolean
	 */
	public void updateDocuments(final List<IndexDocument> aDocs, final boolean aCommit);

	/**
	 * Delete the document with the given id for the given tenant.  
	 * 
	 * @param aId document id
	 * @param aTenantId tenant id
	 */
	public void deleteDocument(final String aId, final String aTenantId);

	/**
	 * Adds, replaces or removes given objects for a given ACL 
	 * @param aACL JsonArray
	 */
	public void updateAllIndexObjectsForACL(final JsonArray aACL);

	/**
	 * Update index document with new values from the valueMap. The map key should be in matching index field.
	 * 
	 * @param aUniqueIDs unique ids of the document. Must include unique root ID and unique embedded document ID, so that we can identify document.
	 * @param aValueMap Map&lt;String, Object&gt; containing the key value pairs for supplied fields
	 * @param aTenantId String
	 */
	public void updateByID(final Set<String> aUniqueIDs, final Map<String, Object> aValueMap, final String aTenantId);

	/**
	 * Update document ancestry items. 
	 * 
	 * @param aDocuments List&lt;IndexDocument&gt;
	 */	
	public void updateDocumentAncestry(final List<IndexDocument> aDocuments);	

	/**
	 * Update index document with new values from the valueMap. 
	 * 
	 * @param aUniqueIDs unique ids of the document. Must include unique root ID and unique embedded document ID, so that we can identify document.
	 * @param aValueMap Map&lt;String, Map&lt;String, Object&gt;&gt; containing the key value pairs for supplied fields
	 * @param aTenantId String
	 */
	public void updateByUniqueIDsAndValueMaps(final Set<String> aUniqueIDs,
			final Map<String, Map<String, Object>> aValueMap,
			final String aTenantId);
}// end
