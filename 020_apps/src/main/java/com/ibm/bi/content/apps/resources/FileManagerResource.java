/*
 * Removes dataset directories from disk for internal callers and reports how many entries were
 * deleted. The delete handler collects the requested IDs into dirNames, then walks the dataset
 * root. When a directory's name starts with one of those IDs followed by an underscore, that
 * directory and everything under it are deleted bottom-up. Each deleted file or directory
 * increments count, and the reply returns that count as "deleted".
 */
package com.ibm.bi.content.apps.resources;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.netflix.config.DynamicStringProperty;
import com.wordnik.swagger.annotations.Api;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.ListIterator;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Resource that removes dataset files from disk
 *
 */
@Path("/files")
@Api(hidden = true)
public final class FileManagerResource extends BIResource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileManagerResource.class);
    /**
     * The default path is the install.dir system property followed by "/data/datasets".
     */
    private static final DynamicStringProperty configuredDirectory = ConfigurationPropertyFactory.getInstance().getStringProperty("DatasetService.directory",  System.getProperty("install.dir") + "/data/datasets");
    /**
     * Holds the IDs to match. deleteFiles rebuilds it on each call, and matches reads it.
     */
    private HashSet<String> dirNames;
    /**
     * Incremented once for each file or directory that is deleted, whether it sits inside a
     * matched tree or is the matched directory itself.
     */
    private int count = 0;


	/**
	 * DELETE /files
	 * Remove the dataset directories of the specified objects from disk, and return the number of deleted entries.
	 *
	 *  @param ids The document holding the objectIds array
	 *  @return The reply.
	 */
	@DELETE
	@Consumes("application/json")
    @Produces("application/json")
	public Response delete(JsonObject ids) throws IOException
	{

        // A body without objectIds gets 400. A value that is not a JsonArray makes this cast
        // throw.
        JsonArray idList = (JsonArray) ids.get("objectIds");
        if (idList != null)
        {
            // A request that fails this check deletes nothing and gets 403, and the IDs it sent
            // are logged.
            if (isInternalRequest())
            {
                deleteFiles(idList);

                // assign the count value of deleted files to an output.
                JsonObject resp = new JsonObject();
                // Directories count too. For example, a matched directory holding two files yields
                // three.
                resp.put("deleted",count);
                return Response.ok(resp).build();

            }

            LOGGER.info("External attempt to remove files. {}",idList.toString());
            return Response.status(Response.Status.FORBIDDEN).build();

        }
        return Response.status(Response.Status.BAD_REQUEST).build();

    }

    private void deleteFiles(JsonArray idList) throws IOException
    {
        // If the root is missing or is not a directory, nothing is walked and count stays
        // unchanged.
        File datasetRoot = new File(getDatasetDirectoryPath());
        if (datasetRoot.isDirectory())
        {
            dirNames = new HashSet<>();

            ListIterator iterator = idList.listIterator();
            while(iterator.hasNext())
            {
                Object next = iterator.next();
                // Entries that are not strings are skipped silently.
                if (next instanceof String)
                {
                    dirNames.add((String) next);
                }
            }

            // walkFileTree calls preVisitDirectory before a directory's children and
            // postVisitDirectory after them. That order is what lets children be deleted before
            // their parent.
            Files.walkFileTree( datasetRoot.toPath(), new SimpleFileVisitor<java.nio.file.Path>()
            {

                // deleteMe is true while the walk is inside a matched subtree. matchedDir
                // remembers the root of that subtree, so the flag is cleared only when leaving
                // that root and not when leaving a nested directory.
                private boolean deleteMe = false;
                private java.nio.file.Path matchedDir = null;

                @Override
                public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) throws IOException
                {
                    String name = dir.getFileName().toString();
                    // Checking !deleteMe keeps a nested directory whose name also matches from
                    // replacing matchedDir.
                    if ( !deleteMe && name != null && matches(name))
                    {
                        // visit the children then delete.
                        deleteMe = true;
                        matchedDir = dir;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException
                {
                    if (deleteMe)
                    {
                        try
                        {
                            // A failed delete is logged and the walk carries on.
                            FileUtils.forceDelete(file.toFile());
                            count ++;
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("Couldn't delete file: {}",file.toString() );
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(java.nio.file.Path dir, IOException exc) throws IOException
                {
                    if (deleteMe)
                    {
                        try
                        {
                            // This runs after the children have been visited. If a child failed to
                            // delete, this delete also fails and is logged.
                            FileUtils.forceDelete(dir.toFile());
                            count ++;
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("Couldn't delete directory: {}",dir.toString() );
                        }
                        // The flag is cleared on leaving the matching directory, whether or not its delete succeeds.
                        if (dir.equals(matchedDir))
                        {
                            deleteMe = false;
                            matchedDir = null;
                        }

                    }
                    return FileVisitResult.CONTINUE;
                }

                // For example, "abc_3_99" yields the prefix "abc". A name without an underscore
                // never matches.
                private boolean matches(String name)
                {
                        // the name is formatted like: id_version_timestamp. We need to check if id is in the idSet.
                     return ((name.contains("_")) &&
                              dirNames.contains(name.substring(0,name.indexOf("_"))));
                }

            } );
        }
    }

    private String getDatasetDirectoryPath()
    {
        // An empty configured value falls back to the property's default path.
        return StringUtils.isEmpty(configuredDirectory.getValue()) ? configuredDirectory.getDefaultValue() : configuredDirectory.getValue() ;
    }

}
