/*
 * Manages collections on SolrCloud through one load-balanced HTTP client, built on first use from
 * the server URL. Creating a core follows a fixed sequence: read the schema id, reject an existing
 * collection, drop any stale config set of the same name, copy a new config set from the
 * "_default" template, create the collection on it, then apply the schema. Deleting removes the
 * collection and then its config set. Startup checks the CM schema version, and a clean start
 * first deletes every collection named in IndexNames.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.constants.IndexNames;

import java.lang.invoke.MethodHandles;
import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudSolrHandler extends AbstractSolrHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String CONFIG_SET_TEMPLATE_FOR_NEW_COLLECTIONS = "_default";
    private static final String NUM_SHARDS_SYS_PROP = "SHARDS";
    private static final String NUM_REPLICAS_SYS_PROP = "REPLICAS";
    private static final int DEFAULT_NUM_SHARDS_PER_COLLECTION = 1;
    private static final int DEFAULT_NUM_REPLICAS_PER_COLLECTION = 1;
    private final String solrServerUrl;
    /**
     * Left null until getSolrClient builds it, unless injected through the protected constructor.
     */
    private SolrClient solrClient;

    public CloudSolrHandler(String solrServerUrl) {
        this.solrServerUrl = solrServerUrl;
    }

    protected CloudSolrHandler(String solrServerUrl, SolrClient solrClient) {
        this(solrServerUrl);
        this.solrClient = solrClient;
    }

    @Override
    public synchronized void initialize() {
        validateCMSchemaVersion();
    }

    @Override
    public void cleanInitialize() {
        deleteAllCores();
        initialize();
    }

    private void deleteAllCores() {
        for (IndexNames index : IndexNames.values()) {
            if (collectionExists(index.toString())) {
                deleteCore(index.toString());
            }
        }
    }

    @Override
    public SolrClient getSolrClient() {
        synchronized (CloudSolrHandler.class) {
            if (solrClient == null) {
                solrClient = createSolrClient(solrServerUrl);
            }
            return solrClient;
        }
    }

    private static LBHttpSolrClient createSolrClient(String serverUrl) {
        LBHttpSolrClient.Builder clientBuilder = new LBHttpSolrClient.Builder();
        return clientBuilder.withBaseSolrUrl(serverUrl).build();
    }

    @Override
    public void createCore(JsonObject schema) {
        String collectionName = getSchemaNameAndFailIfInvalid(schema);
        checkIfCollectionAlreadyExists(collectionName);
        // The collection is already known to be absent, so a config set with its name is leftover
        // and is deleted before a fresh copy of the template is made under that name.
        checkIfConfigSetAlreadyExists(collectionName);
        createNewConfigSet(collectionName);
        createNewCollection(collectionName);
        updateConfigSet(schema, collectionName);
    }

    private void createNewConfigSet(String collectionName) {
        getSolrJ().createConfigSet(collectionName, CONFIG_SET_TEMPLATE_FOR_NEW_COLLECTIONS);
    }

    private void createNewCollection(String collectionName) {
        // The config set and the collection share one name, which lets deleteCore remove both with
        // a single argument. With -DSHARDS=2 and no REPLICAS property, the collection gets 2
        // shards and 1 replica.
        getSolrJ().createCollection(collectionName, collectionName, getNumOfShardsPerCollection(),
                        getNumOfReplicasPerCollection());
    }

    /**
     * Returns the number of Solr replicas that each new collection should use. Default implementation returns the value
     * of the system property REPLICAS or 1 if it is not defined or not an integer.
     * 
     * @return int number of replicas
     */
    protected int getNumOfReplicasPerCollection() {
        return Integer.getInteger(NUM_REPLICAS_SYS_PROP, DEFAULT_NUM_REPLICAS_PER_COLLECTION);
    }

    /**
     * Returns the number of Solr shards that each new collection should use. Default implementation returns the value
     * of the system property SHARDS or 1 if it is not defined or not an integer.
     * 
     * @return int number of shards
     */
    protected int getNumOfShardsPerCollection() {
        return Integer.getInteger(NUM_SHARDS_SYS_PROP, DEFAULT_NUM_SHARDS_PER_COLLECTION);
    }

    private void checkIfConfigSetAlreadyExists(String collectionName) {
        if (configSetExists(collectionName)) {
            LOG.debug("Config set is out of sync with {} collection. Deleting config set.", collectionName);
            forceDeleteConfigSet(collectionName);
        }
    }

    private boolean configSetExists(String collectionName) {
        List<String> configSets = getSolrJ().listConfigSets();
        return configSets.contains(collectionName);
    }

    @Override
    public List<String> getCores() {
        return getSolrJ().listCollections();
    }

    @Override
    public void deleteCore(String collectionName) {
        if (collectionExists(collectionName)) {
            deleteCollection(collectionName);
            deleteConfigSet(collectionName);
        } else {
            forceDeleteConfigSet(collectionName);
            throw404IfNotFound(collectionName);
        }
    }

    private void deleteCollection(String collectionName) {
        getSolrJ().deleteCollection(collectionName);
    }

    private void deleteConfigSet(String collectionName) {
        getSolrJ().deleteConfigSet(collectionName);
    }

    /**
     * Swallows every exception, including ones unrelated to absence, and logs only at trace level.
     */
    private void forceDeleteConfigSet(String collectionName) {
        try {
            deleteConfigSet(collectionName);
        } catch (Exception e) {
            // don't really care if this config set exists, just need to make sure it's deleted.
            LOG.trace("Didn't really need to delete config set: {}", collectionName);
        }
    }

    @Override
    public Date getLastModified(String collectionName) {
        // Returns the current date rather than the collection's actual modification time.
        return new Date();
    }

    @Override
    public void close() {
        if (solrClient != null) {
            try {
                solrClient.close();
            } catch (Exception e) {
                throw SearchException.wrap(e, "An error occurred while attempting to close the Solr server client.");
            }
        }
    }
}
