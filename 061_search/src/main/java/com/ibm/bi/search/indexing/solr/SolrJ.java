/*
 * Wraps a SolrJ client so that each Solr admin, schema, query and update operation is logged and
 * fails in one consistent way. Each public method logs its call and arguments through the
 * RestLogger. It builds the request directly with SolrJ builders or through the injected
 * SolrRequestFactory, runs it on the shared SolrClient and logs the response. It then returns the
 * response raw or passes it to SolrResponseProcessor for conversion to JSON, names or a date. Any
 * exception is logged and rethrown as an unchecked SearchException with a message for that
 * operation. The methods need no particular call order, since each is a standalone round trip.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.RestLogger;
import com.ibm.bi.search.common.SearchException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.ConfigSetAdminRequest;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.ConfigSetAdminResponse;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SimpleSolrResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.response.schema.SchemaResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CoreAdminParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrJ {

	/**
	 * Used only to build the default RestLogger in the public constructor.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Shared by every call and never closed by this class, so whoever created it keeps ownership
	 * of its lifecycle.
	 */
	private final SolrClient solrClient;
	private final SolrResponseProcessor responseProcessor;
	private final SolrRequestFactory requestFactory;
	private final RestLogger restLogger;

	public SolrJ(SolrClient solrClient, SolrResponseProcessor responseProcessor, SolrRequestFactory requestFactory) {
		this(solrClient, responseProcessor, requestFactory, new RestLogger(LOG));
	}

	/**
	 * The public constructor delegates here with a RestLogger around this class's logger; this one
	 * lets a caller supply the RestLogger directly.
	 */
	protected SolrJ(SolrClient solrClient, SolrResponseProcessor responseProcessor, SolrRequestFactory requestFactory, RestLogger restLogger) {
		this.solrClient = solrClient;
		this.responseProcessor = responseProcessor;
		this.requestFactory = requestFactory;
		this.restLogger = restLogger;
	}

	public List<String> listCollections() {
		logRequest("listCollections");
		try {
			// The static helper sends the request and returns the names itself, so the List
			// overload of logResponse is used instead of a SolrResponse.
			List<String> collections = CollectionAdminRequest.listCollections(solrClient);
			logResponse(collections);
			return collections;
		} catch (Exception e) {
			// Catching Exception covers SolrServerException, IOException and runtime failures
			// alike; createSearchException already logs, so callers should not log the same
			// failure again.
			throw createSearchException(e, "Failed to list collections.");
		}
	}

	public NamedList<Object> createCollection(String collectionName, String config, int numShards, int numReplicas) {
		logRequest("createCollection(name: {}, config: {}, numShards: {}, numReplicas: {})", collectionName, config, numShards, numReplicas);
		try {
			// Collection admin requests are not bound to a collection, so the one-argument
			// sendRequest passes a null collection and the raw NamedList comes back.
			return sendRequest(CollectionAdminRequest.createCollection(collectionName, config, numShards, numReplicas));
		} catch (Exception e) {
			throw createSearchException(e, "Failed to create collection: " + collectionName);
		}
	}

	public NamedList<Object> deleteCollection(String collectionName) {
		logRequest("deleteCollection(name: {})", collectionName);
		try {
			return sendRequest(CollectionAdminRequest.deleteCollection(collectionName));
		} catch (Exception e) {
			throw createSearchException(e, "Failed to delete collection: " + collectionName);
		}
	}

	public NamedList<Object> createConfigSet(String configSetName, String baseConfigSetName) {
		logRequest("createConfigSet(name: {}, baseConfigSet: {})", configSetName, baseConfigSetName);
		try {
			// Both names must be set before sending; the request is sent without a collection,
			// like the other admin calls.
			ConfigSetAdminRequest.Create request = new ConfigSetAdminRequest.Create();
			request.setConfigSetName(configSetName);
			request.setBaseConfigSetName(baseConfigSetName);
			return sendRequest(request);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to create config set: " + configSetName);
		}
	}

	public NamedList<Object> deleteConfigSet(String configSetName) {
		logRequest("deleteConfigSet(name: {})", configSetName);
		try {
			return sendRequest(new ConfigSetAdminRequest.Delete().setConfigSetName(configSetName));
		} catch (Exception e) {
			throw createSearchException(e, "Failed to delete config set: " + configSetName);
		}
	}

	public List<String> listConfigSets() {
		logRequest("listConfigSets");
		try {
			ConfigSetAdminRequest.List request = new ConfigSetAdminRequest.List();
			// Processed directly rather than through sendRequest because the typed response is
			// needed to read the config set names.
			ConfigSetAdminResponse.List response = request.process(solrClient);
			logResponse(response);
			return response.getConfigSets();
		} catch (Exception e) {
			throw createSearchException(e, "Failed to list config sets.");
		}
	}

	public JsonObject getSchemaInfo(String collectionName) {
		logRequest("getSchemaInfo(name: {})", collectionName);
		try {
			// The factory-built request runs against the given collection, and the processor turns
			// the raw response into a JsonObject.
			GenericSolrRequest request = requestFactory.createGetUserPropertyRequest();
			SimpleSolrResponse response = request.process(solrClient, collectionName);
			logResponse(response);
			return responseProcessor.processMetaPropertiesResponse(response);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to get schema: " + collectionName);
		}
	}

	public NamedList<Object> createCMSchema(String collectionName, String cmInstance, String cmVersion) {
		logRequest("createCMSchema(name: {}, cmInstance: {}, cmVersion: {})", collectionName, cmInstance, cmVersion);
		try {
			// The instance and version values go into the factory-built request, which is sent to
			// the named collection and returned raw.
			GenericSolrRequest request = requestFactory.createCMSchemaInfoUserPropertyRequest(cmInstance, cmVersion);
			return sendRequest(request, collectionName);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to create CM schema: " + collectionName);
		}
	}

	public NamedList<Object> updateSchema(String collectionName, List<SchemaRequest.Update> updates) {
		logRequest("updateSchema(name: {}, updates: {})", collectionName, updates);
		try {
			// All updates are bundled into one MultiUpdate request, so the whole list is sent in a
			// single round trip to the collection.
			SchemaRequest.MultiUpdate request = requestFactory.createMultiUpdateRequest(updates);
			return sendRequest(request, collectionName);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to update schema: " + collectionName);
		}
	}

	public List<String> listCores() {
		logRequest("listCores");
		try {
			CoreAdminRequest request = new CoreAdminRequest();
			// STATUS with no core name set asks Solr about all cores; the processor then extracts
			// just their names.
			request.setAction(CoreAdminParams.CoreAdminAction.STATUS);
			CoreAdminResponse response = request.process(solrClient);
			logResponse(response);
			return responseProcessor.getCoreNames(response);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to list cores.");
		}
	}

	public NamedList<Object> createCore(String coreName) {
		logRequest("createCore(name: {})", coreName);
		try {
			CoreAdminRequest.Create request = new CoreAdminRequest.Create();
			request.setCoreName(coreName);
			// The instance directory is set to the core name itself, so core "orders" gets
			// directory "orders".
			request.setInstanceDir(coreName);
			return sendRequest(request);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to create core: " + coreName);
		}
	}

	public NamedList<Object> deleteCore(String coreName) {
		logRequest("deleteCore(name: {})", coreName);
		try {
			// The two true flags ask Solr to delete the index and the data directory as well as
			// unloading the core, so the core's data is removed.
			CoreAdminResponse response = CoreAdminRequest.unloadCore(coreName, true, true, solrClient);
			logResponse(response);
			return response.getResponse();
		} catch (Exception e) {
			throw createSearchException(e, "Failed to delete a core: " + coreName);
		}
	}

	public Date getLastModified(String coreName) {
		logRequest("getLastModified(name: {})", coreName);
		try {
			// The core name is used three times: to build the request, to route it to that core
			// and to let the processor read the date for that core.
			GenericSolrRequest request = requestFactory.createLastModifiedRequest(coreName);
			SimpleSolrResponse response = request.process(solrClient, coreName);
			logResponse(response);
			return responseProcessor.processLastModifiedResponse(response, coreName);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to get last modified date: " + coreName);
		}
	}

	public String getCollectionUniqueKey(String collectionName) {
		logRequest("getCollectionUniqueKey(name: {})", collectionName);
		try {
			// This and the three field readers below share one pattern: a factory request,
			// processed against the collection, then converted by the processor.
			SchemaRequest.UniqueKey request = requestFactory.createUniqueKeyRequest();
			SchemaResponse.UniqueKeyResponse response = request.process(solrClient, collectionName);
			logResponse(response);
			return responseProcessor.processUniqueKeyResponse(response);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to get collection unique key: " + collectionName);
		}
	}

	public JsonArray getCollectionFields(String collectionName) {
		logRequest("getCollectionFields(name: {})", collectionName);
		try {
			SchemaRequest.Fields request = requestFactory.createFieldsRequest();
			SchemaResponse.FieldsResponse response = request.process(solrClient, collectionName);
			logResponse(response);
			return responseProcessor.processFieldsResponse(response);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to get collection fields: " + collectionName);
		}
	}

	public JsonArray getCollectionFieldTypes(String collectionName) {
		logRequest("getCollectionFieldTypes(name: {})", collectionName);
		try {
			SchemaRequest.FieldTypes request = requestFactory.createFieldTypesRequest();
			SchemaResponse.FieldTypesResponse response = request.process(solrClient, collectionName);
			logResponse(response);
			return responseProcessor.processFieldTypesResponse(response);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to get collection field types: " + collectionName);
		}
	}

	public JsonArray getCollectionDynamicFields(String collectionName) {
		logRequest("getCollectionDynamicFields(name: {})", collectionName);
		try {
			SchemaRequest.DynamicFields request = requestFactory.createDynamicFieldsRequest();
			SchemaResponse.DynamicFieldsResponse response = request.process(solrClient, collectionName);
			logResponse(response);
			return responseProcessor.processDynamicFieldsResponse(response);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to get collection dynamic fields: " + collectionName);
		}
	}

	public JsonArray getCollectionCopyFields(String collectionName) {
		logRequest("getCollectionCopyFields(name: {})", collectionName);
		try {
			SchemaRequest.CopyFields request = requestFactory.createCopyFieldsRequest();
			SchemaResponse.CopyFieldsResponse response = request.process(solrClient, collectionName);
			logResponse(response);
			return responseProcessor.processCopyFieldsResponse(response);
		} catch (Exception e) {
			throw createSearchException(e, "Failed to get collection copy fields: " + collectionName);
		}
	}

	public QueryResponse query(String collectionName, SolrQuery query) {
		logRequest("query(name: {}, query: {})", collectionName, query);
		try {
			// The QueryResponse is returned unchanged, so callers read results and paging from it
			// directly.
			QueryResponse response = solrClient.query(collectionName, query);
			logResponse(response);
			return response;
		} catch (Exception e) {
			throw createSearchException(e, "Failed to query collection: " + collectionName);
		}
	}

	public UpdateResponse commit(String collectionName, boolean waitFlush, boolean waitSearcher, boolean softCommit) {
		logRequest("commit(name: {}, waitFlush: {},  waitSearcher: {},  softCommit: {})", collectionName, waitFlush, waitSearcher, softCommit);
		try {
			// The flags are passed straight through to SolrJ; this layer adds nothing beyond
			// logging and wrapping errors.
			UpdateResponse response = solrClient.commit(collectionName, waitFlush, waitSearcher, softCommit);
			logResponse(response);
			return response;
		} catch (Exception e) {
			throw createSearchException(e, "Failed to commit: " + collectionName);
		}
	}

	public UpdateResponse add(String collectionName, SolrInputDocument solrDocument) {
		logRequest("add(name: {}, solrDocument: {})", collectionName, solrDocument);
		try {
			UpdateResponse response = solrClient.add(collectionName, solrDocument);
			logResponse(response);
			return response;
		} catch (Exception e) {
			// The failure message names the document, through its toString, rather than the
			// collection.
			throw createSearchException(e, "Failed to add document: " + solrDocument);
		}
	}

	public UpdateResponse deleteById(String collectionName, String documentId) {
		logRequest("deleteById(name: {}, documentId: {})", collectionName, documentId);
		try {
			UpdateResponse response = solrClient.deleteById(collectionName, documentId);
			logResponse(response);
			return response;
		} catch (Exception e) {
			// As with add, the message names the document id and not the collection.
			throw createSearchException(e, "Failed to delete document by id: " + documentId);
		}
	}

	public UpdateResponse deleteByQuery(String collectionName, String query) {
		logRequest("deleteByQuery(name: {}, query: {})", collectionName, query);
		try {
			UpdateResponse response = solrClient.deleteByQuery(collectionName, query);
			logResponse(response);
			return response;
		} catch (Exception e) {
			// The message carries the query string so the failing delete can be identified.
			throw createSearchException(e, "Failed to delete by query: " + query);
		}
	}

	/**
	 * The null collection makes the request go out without a collection path; it is used for
	 * collection, config set and core admin calls.
	 */
	private NamedList<Object> sendRequest(SolrRequest<?> request) throws SolrServerException, IOException {
		return sendRequest(request, null);
	}

	/**
	 * Processes, logs, then unwraps to the raw NamedList, so callers needing a typed response must
	 * process it themselves instead of using this.
	 */
	private NamedList<Object> sendRequest(SolrRequest<?> request, String collectionName) throws SolrServerException, IOException {
		SolrResponse response = request.process(solrClient, collectionName);
		logResponse(response);
		return response.getResponse();
	}

	private void logResponse(SolrResponse response) {
		restLogger.logSolrResponse(response);
	}

	/**
	 * This overload covers calls whose result is already a list of names rather than a
	 * SolrResponse.
	 */
	private void logResponse(List<String> response) {
		restLogger.logSolrResponse(response);
	}

	private void logRequest(String msg, Object... args) {
		restLogger.logSolrRequest(msg, args);
	}

	/**
	 * Logs, then returns rather than throws, so call sites write "throw
	 * createSearchException(...)" and the compiler sees that the catch block ends the method.
	 */
	private SearchException createSearchException(Exception e, String msg) {
		restLogger.logSolrException(e, msg);
		return SearchException.wrap(e, msg);
	}
}
