/*
 * Removes folders in one of two ways. deleteNow deletes at once and only logs a failure.
 * deleteLater moves the folder under the temp folder with a unique name, hands its deletion to a
 * DeleteFolderTask on the shared executor pools, and throws SearchException if the move or the
 * submit fails. Both skip a folder that does not exist.
 */
package com.ibm.bi.search.async;

import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.indexing.solr.policies.DeleteFolderTask;
import com.ibm.bi.search.util.SearchConfig;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageCleaner {
    
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    /**
     * Holds no pools itself; submit uses SearchExecutor's static pools, which exist only after
     * SearchExecutor.initialize.
     */
    private final SearchExecutor executor;
    private final String tempFolder;
    
    public StorageCleaner() {
        this(new SearchExecutor(), SearchConfig.getTempDirectory());
    }
    
    protected StorageCleaner(SearchExecutor executor, String tempFolder) {
        this.executor = executor;
        this.tempFolder = tempFolder;
    }
    
    public void deleteNow(String folderName) {
        File folder = new File(folderName);
        if (folder.exists()) {
            try {
                LOG.debug("Deleting folder: {}", folder);
                // Deletes the folder together with all of its contents.
                FileUtils.deleteDirectory(folder);
            } catch (Exception e) {
                LOG.error("Failed to delete temp folder: " + folder, e);
            }
        }
    }
    
    public void deleteLater(String folderName) {
        File folder = new File(folderName);
        if (folder.exists()) {
            // The millisecond and random suffixes separate calls, including calls made within the
            // same millisecond.
            Path tempTarget = Paths.get(tempFolder, "to.be.deleted." + System.currentTimeMillis() + "." + UUID.randomUUID());
            // Moving first frees the original path as soon as this method returns, while the
            // deletion itself runs on a pool thread.
            moveFolder(folder.toPath(), tempTarget);
            startDeleteFolderTask(tempTarget);
        }
    }
    
    private void moveFolder(Path source, Path target) {
        LOG.debug("Moving [{}] to a temporary folder: [{}]", source, target);
        try {
            // Creates the temp folder if it is missing, since Files.move does not create the
            // target's parent.
            FileUtils.forceMkdirParent(target.toFile());
            Files.move(source, target);
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to move [" + source + "] to [" + target + "].");
        }
    }
    
    private void startDeleteFolderTask(Path folder) {
        LOG.debug("Starting a separate thread to delete folder [{}].", folder);
        try {
            executor.submit(new DeleteFolderTask(folder));
        } catch (Exception e) {
            throw SearchException.wrap(e, "Failed to delete folder [" + folder + "].");
        }
    }
}
