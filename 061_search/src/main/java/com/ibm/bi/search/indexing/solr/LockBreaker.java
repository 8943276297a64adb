/*
 * Deletes Solr index lock files that may remain after an unclean stop. It treats each immediate
 * subdirectory of a base directory as a collection and removes files ending in ".lock" from that
 * collection's data/index folder. By default the base is the configured collections directory, and
 * the protected constructor accepts another base.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.util.SearchConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockBreaker {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String LOCK_EXTENSION = ".lock";

    /**
     * Built with Paths, so the separator matches the platform.
     */
    private static final String INDEX_FOLDER_PATH = Paths.get("data", "index").toString();
    private static FilenameFilter folderFilter = (dir, name) -> new File(dir, name).isDirectory();
    /**
     * The match ignores case, so both "write.lock" and "WRITE.LOCK" are removed.
     */
    private static FilenameFilter lockFilter = (dir, name) -> name.toLowerCase().endsWith(LOCK_EXTENSION);
    private File baseDirectory;

    public LockBreaker() {
        baseDirectory = new File(SearchConfig.getCollectionsDirectory());
    }

    protected LockBreaker(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     *  Each directory directly under the base directory is treated as a Solr collection.
     *  A collection may have an index folder at collection/data/index; any lock files
     *  found there are deleted.
     */
    public void breakIndexLocks() {
        LOG.debug("Deleting lock files");

        // listFiles gives null when the base directory is missing or is not a directory, and then
        // nothing is done.
        File[] solrCollections = baseDirectory.listFiles(folderFilter);
        if (solrCollections != null) {
            for (File collection : solrCollections) {
                deleteLockFromCollectionIfExists(collection);
            }
        }
    }

    private static void deleteLockFromCollectionIfExists(File collection) {
        File indexDir = Paths.get(collection.getPath(), INDEX_FOLDER_PATH).toFile();
        // Null here means the collection has no data/index folder, which is logged the same way as
        // finding no locks.
        File[] locks = indexDir.listFiles(lockFilter);
        if (locks != null && locks.length != 0) {
            for (File lock : locks) {
                forceDeleteLock(lock);
            }
        } else {
            LOG.debug("There were no locks at {}", collection.getPath());
        }
    }

    static void forceDeleteLock(File lock) {
        try {
            FileUtils.forceDelete(lock);
            LOG.debug("Deleted lock {}", lock.getPath());
        } catch (Exception e) {
            // The first lock that cannot be deleted stops the scan, so collections later in the
            // listing keep their locks.
            throw SearchException.wrap(e, "Failed to force delete lock: %s", lock);
        }
    }
}
