/*
 * Runs Solr inside this process against the configured collections directory, keeping one client
 * in a static field that every instance shares. initialize builds that client only once: it
 * enforces the Solr version, replaces the static smarts indices and solr.xml with fresh copies
 * from product config, breaks stale index locks, starts an EmbeddedSolrServer, creates the smarts
 * feature and policies collections, then validates the CM schema version. cleanInitialize shuts
 * down, wipes and recreates the collections directory, then initializes again. Core operations go
 * through getSolrJ(), and the static shutdown closes and clears the shared client.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.indexing.solr.policies.PoliciesCacheFactory;
import com.ibm.bi.search.util.SearchConfig;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedSolrHandler extends AbstractSolrHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String DEFAULT_SOLR_DIR = "default";

    private static final int MAX_RETRIES = 10;
    private static final long SLEEP_BETWEEN_RETRIES = 3000L;

    private static SolrClient solrClient = null;

    private final PoliciesCacheFactory policiesFactory = new PoliciesCacheFactory();

    @Override
    public synchronized void initialize() {
        // The client is static, so the instance lock alone would not stop two instances from
        // initializing at once; the class lock also excludes the static synchronized shutdown.
        synchronized (EmbeddedSolrHandler.class) {
            // A null client means either first use or a prior shutdown, so repeated calls do
            // nothing until shutdown clears it.
            if (solrClient == null) {
                checkSolrVersion();
                // Static indices and solr.xml must be copied before the container is created,
                // because the container loads whatever is on disk at that moment.
                reloadSmartsStaticIndices();
                initializeSolrClient();
                createPoliciesAndSmartsFeatureCollections();
                validateCMSchemaVersion();
            }
        }
    }

    @Override
    public synchronized void cleanInitialize() {
        // Shutting down first lets the container release its files before the directory holding
        // them is deleted.
        shutdown();
        deleteAllCollectionsInConfigCollectionsDirectory();
        initialize();
    }

    /**
     * Removes every collection under the collections directory, not just one, and leaves an empty
     * directory; it throws if the directory still cannot be made after the retries.
     */
    protected void deleteAllCollectionsInConfigCollectionsDirectory() {
        File collectionsDirectory = new File(SearchConfig.getCollectionsDirectory());

        deleteCollectionsDirectory(collectionsDirectory);

        if (!recreateCollectionsDirectory(collectionsDirectory)) {
            throw new SearchException(SearchMessageKeys.INTERNAL_ERROR, "Failed to create collections directory");
        }
    }

    /**
     * mkdir is retried up to MAX_RETRIES times, 3 s apart, so the worst case is 11 attempts and
     * about 30 s of waiting before false is returned.
     */
    private static boolean recreateCollectionsDirectory(File collectionsDirectory) {
        boolean collectionsDirectoryMade = collectionsDirectory.mkdir();

        for (int i = 0; i < MAX_RETRIES && !collectionsDirectoryMade; i++) {
            try {
                LOG.debug("Tried to create collections directory, waiting and retying...");
                Thread.sleep(SLEEP_BETWEEN_RETRIES);
                collectionsDirectoryMade = collectionsDirectory.mkdir();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing, so callers can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw SearchException.wrap(e, "Interrupted while waiting to create collections directory");
            }
        }
        return collectionsDirectoryMade;
    }

    private static void deleteCollectionsDirectory(File directory) {
        try {
            // Commons IO returns without error when the directory does not exist, so a first run
            // with no collections directory passes.
            FileUtils.deleteDirectory(directory);
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to delete directory");
        }
    }

    private void checkSolrVersion() {
        VersionChecker versionChecker = new VersionChecker(
                SearchConfig.getCollectionsDirectory(),
                SearchConfig.getProductConfigDirectory());
        versionChecker.enforceSolrVersion();
    }

    private static void initializeSolrClient() {
        breakIndexLocks();
        // The second argument names the default core that requests go to when no collection is
        // given.
        solrClient = new EmbeddedSolrServer(createContainer(getSolrHome()), DEFAULT_SOLR_DIR);
    }

    private static void breakIndexLocks() {
        new LockBreaker().breakIndexLocks();
    }

    private static CoreContainer createContainer(String containerPath) {
        Path path = Paths.get(containerPath);
        return CoreContainer.createAndLoad(path);
    }

    private static String getSolrHome()
    {
        return toFullPath(SearchConfig.getCollectionsDirectory());
    }

    /**
     * toRealPath requires the path to exist, which is why forceMkdir creates it and any missing
     * parents first; symbolic links are resolved in the returned string.
     */
    private static String toFullPath(String pathName) {
        try {
            FileUtils.forceMkdir(new File(pathName));
            return Paths.get(pathName).toRealPath().toString();
        } catch (IOException e) {
            throw SearchException.wrap(e, "Invalid path: " + pathName);
        }
    }

    private static void copySolrXmlTo(String solrHome) {
        try {
            String solrXml = "solr.xml";
            String source = Paths.get(getConfigCollectionsDirectory(), solrXml).toString();
            String destination = Paths.get(solrHome, solrXml).toString();

            LOG.debug("Copying solr config from {} to {}", source, destination);

            // An existing solr.xml in the solr home is overwritten on every initialize.
            FileUtils.copyFile(new File(source), new File(destination));
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to copy solr config to " + solrHome);
        }
    }

    private static void copyStaticCollectionsTo(String destination) {
        try {
            String source = SearchConfig.getStaticCollectionsDirectory();
            LOG.debug("Copying static collections from {} to {}", source, destination);
            // copyDirectory merges into the destination, so collections already there that are
            // absent from the source are kept.
            FileUtils.copyDirectory(new File(source), new File(destination));
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to copy static collections to " + destination);
        }
    }

    private static String getConfigCollectionsDirectory() {
        return SearchConfig.getProductConfigDirectory() + "/collections";
    }

    private static void createPoliciesAndSmartsFeatureCollections() {
        CollectionCreator creator = new CollectionCreator();
        creator.createSmartsFeatureCollection();
        creator.createPoliciesCollection();
    }

    /**
     * Deletes from the product config collections directory, not the live solr home that
     * getSolrHome returns.
     */
    static void deleteCollectionInConfigCollectionsDirectory(String collection) {
        try {
            String collectionPath = Paths.get(getConfigCollectionsDirectory(), collection).toString();
            FileUtils.deleteDirectory(new File(collectionPath));
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to delete collection: " + collection);
        }
    }

    /**
     * Reads the version field of the first document in the smarts ontology version collection;
     * null is returned when that field is absent.
     */
    static String getOntoVersionFromClient(SolrClient client) throws SolrServerException, IOException {
        SolrQuery query = createSmartsVersionQuery();
        SolrDocumentList result = client.query(IndexNames.SMARTS_ONTO_VERSION.toString(), query).getResults();
        return getVersionFromResult(result.get(0));
    }

    private static SolrQuery createSmartsVersionQuery() {
        SolrQuery query = new SolrQuery();
        // With edismax, q="*" matches any document; fl and rows cut the reply to the version field
        // of one document.
        query.add("defType", "edismax");
        query.add("q", "*");
        query.add("fl", FieldNames.VERSION.toString());
        query.add("rows", "1");
        return query;
    }

    private static String getVersionFromResult(SolrDocument result) {
        if (result == null || result.get(FieldNames.VERSION.toString()) == null) {
            return null;
        }
        return result.get(FieldNames.VERSION.toString()).toString();
    }

    private void reloadSmartsStaticIndices() {
        deleteExistingSmartsIndices();
        copySolrXmlTo(SearchConfig.getCollectionsDirectory());
        copyStaticCollectionsTo(SearchConfig.getCollectionsDirectory());
    }

    private void deleteExistingSmartsIndices() {
        // Each name in SMARTS_STATIC_INDICES is deleted from the collections directory; the first
        // failure stops the loop with a SearchException.
        for (String indexName : SMARTS_STATIC_INDICES) {
            LOG.debug("Deleting: {}", indexName);
            try {
                FileUtils.deleteDirectory(getIndexDirectory(indexName));
            } catch (Exception e) {
                throw SearchException.wrap(e, "Failed to delete smart index: " + indexName);
            }
        }
    }

    private static File getIndexDirectory(final String indexName) {
        return new File(SearchConfig.getCollectionsDirectory() + "/" + indexName);
    }

    private static void closeSolrClient() {
        try {
			// Close failures are only logged, so shutdown still nulls the client and breaks locks.
			solrClient.close();
		} catch (Exception e) {
			LOG.debug("Failed to close the solr client.", e);
		}
    }

	@Override
	public SolrClient getSolrClient() {
		// Returns null before initialize or after shutdown.
		return solrClient;
	}

	@Override
	public void close() {
	    /* No-op */
	}

	@Override
	public void createCore(JsonObject schema) {
	    // Order matters: the configset files must be on disk before the core is registered, and
	    // schema updates can only go to a registered core.
	    String coreName = getSchemaNameAndFailIfInvalid(schema);
	    checkIfCollectionAlreadyExists(coreName);
	    createNewConfigSet(coreName);
	    createNewCollection(coreName);
	    updateConfigSet(schema, coreName);
	}

    private static void createNewConfigSet(String coreName) {
        try {
            String source = getConfigPath(coreName);
            String destination = getSolrHome() + "/" + coreName;

            LOG.debug("Copying config set template from {} to {}", source, destination);

            FileUtils.copyDirectory(new File(source), new File(destination));
        } catch (Exception e) {
            throw SearchException.wrap(e, "An error occurred while creating an embedded core:" + coreName);
        }
    }

    private static String getConfigPath(String coreName) {
        // Only the smarts feature core has its own template; any other name, for example "sales",
        // resolves to <productConfig>/config/configsets/basic_configs.
        return String.format("%s/config/configsets/%s_configs",
                SearchConfig.getProductConfigDirectory(),
                coreName.equals(IndexNames.SMARTS_FEATURE.toString()) ? coreName : "basic");
    }

    private void createNewCollection(String coreName) {
        getSolrJ().createCore(coreName);
    }

	@Override
	public void deleteCore(String coreName) {
	    // Storage is deleted before the core is unregistered; only the policies core has extra
	    // storage to remove.
	    throw404IfNotFound(coreName);
	    deleteStorage(coreName);
	    getSolrJ().deleteCore(coreName);
	}

    private void deleteStorage(String coreName) {
        if (coreName.equals(IndexNames.POLICIES.toString())) {
            LOG.debug("Deleting storage for {}.", coreName);
            policiesFactory.getPoliciesCache().deleteStorage();
        }
    }

    @Override
    public List<String> getCores() {
        return getSolrJ().listCores();
    }

	@Override
	public Date getLastModified(String coreName) {
	    return getSolrJ().getLastModified(coreName);
	}

    /**
     * Static and class-synchronized, so it can run without an instance and never overlaps
     * initialize; locks are broken even when no client was open.
     */
    public static synchronized void shutdown() {
        if (solrClient != null) {
            closeSolrClient();
            solrClient = null;
        }

        breakIndexLocks();
    }

    public static boolean isAvailable() {
        // True only means the client object exists; it says nothing about whether the cores are
        // healthy.
        return solrClient != null;
    }
}
