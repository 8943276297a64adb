/*
 * Writes streamed content into files under a working-copy directory, resolving each pathname
 * relative to it. Creation fails with FileAlreadyExistsException if the path exists. Updating
 * fails with FileNotFoundException unless the path is an existing regular file.
 */
package com.ibm.bi.flipper.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;

import org.apache.commons.io.FileUtils;

public class WorkingCopy {

    private File wcdir;

    public WorkingCopy(File wcdir) {
        this.wcdir = wcdir;
    }


    public void createFile(String pathname, InputStream contentStream) throws IOException {
        File newFile= new File(wcdir, pathname);
        if (newFile.exists()) {
            throw new FileAlreadyExistsException(pathname);
        }
        FileUtils.copyInputStreamToFile(contentStream, newFile);
    }

    public void updateFile(String pathname, InputStream contentStream) throws Exception {
        File file= new File(wcdir, pathname);
        // A directory at the path counts as not found.
        if (file.exists() && file.isFile()) {
            FileUtils.copyInputStreamToFile(contentStream, file);
        }
        else {
            throw new FileNotFoundException(pathname);
        }
    }

}
