/*
 * A task that removes one folder and all its contents through commons-io, logging when it starts
 * and ends. It reports itself as long-duration and returns no HTTP response.
 */
package com.ibm.bi.search.indexing.solr.policies;

import com.ibm.bi.search.async.Task;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFolderTask implements Task {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final Response NO_RESPONSE = null;
    private final Path folderToDelete;

    public DeleteFolderTask(Path folderToDelete) {
        this.folderToDelete = folderToDelete;
    }

    @Override
    public Response call() throws Exception {
        LOG.info("Started deleting folder: {}", folderToDelete);
        // A folder that does not exist is skipped without error, and removal failures propagate as
        // IOException.
        FileUtils.deleteDirectory(folderToDelete.toFile());
        LOG.info("Finished deleting folder: {}", folderToDelete);
        return NO_RESPONSE;
    }

    @Override
    public Type getType() {
        return Type.LONG_DURATION;
    }
}
