package com.ibm.bi.search.util;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A utility class for working with file URIs.
 */
public class FileURIUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String FILE_SCHEME = "file";
    private static final String UNC_PREFIX = "\\\\";

    private FileURIUtils() {
    }

    /**
     * Resolves the directory path from a file URI.
     *
     * @param directoryPath
     * @return File path for a valid file URI or null for an invalid file URI
     */
    public static String resolveURIDirectory(String directoryPath) {

        if (!StringUtils.isEmpty(directoryPath)) {
            // Trimmed first, because surrounding spaces would make URI.create throw
            // IllegalArgumentException, which is not caught here.
            directoryPath = directoryPath.trim();

            URI uri = URI.create(directoryPath);
            return extractPathFromURI(uri);
        }

        return null;
    }

    /**
     * Extracts the file path and validates that it exists.
     * If the path does not exist, then the method will attempt to create the folder at that location.
     */
    private static String extractPathFromURI(URI uri) {
        // A URI without a scheme has a null scheme and is rejected. The comparison ignores case.
        if (!FILE_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            LOG.debug("Invalid URI scheme : '{}'. URI scheme 'file' is expected.", uri.getScheme());
            return null;
        }

        StringBuilder path = new StringBuilder();
        String uriPath = uri.getPath();

        if (SearchConfig.isRunningWindows()){
            String authority = uri.getAuthority();
            if (authority != null) {
                path.append(UNC_PREFIX + authority);
            } else if (uriPath.startsWith("/")) {
                uriPath = uriPath.substring(1);
            }
        }

        path.append(uriPath);

        if (!validateURILocation(path.toString())) {
            LOG.debug("Invalid URI location : '{}'. This location does not exist.", path);
            return null;
        }

        return path.toString();
    }

    // Returns whether the location exists, creating the folder if it is missing
    static boolean validateURILocation(String path) {
       if (StringUtils.isEmpty(path)) {
           return false;
       }

       File file = new File(path);
       if (!file.exists()) {
            LOG.debug("Attempting to create folder at : '{}'.", path);
            // Creating the folder is a side effect of validation. mkdir creates only the last
            // directory, so missing parents make this return false.
            return file.mkdir();
       }

       return true;
    }
}
