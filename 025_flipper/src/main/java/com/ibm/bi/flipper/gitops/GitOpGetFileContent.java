/*
 * Reads a file as committed in HEAD, not in the working tree. Returns an open stream over its blob
 * together with the blob hash. An empty repository, a path missing from the HEAD tree and a path
 * that fails the regular-file check each raise FileNotFoundException.
 */
package com.ibm.bi.flipper.gitops;

import java.io.FileNotFoundException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

public class GitOpGetFileContent implements GitOperation<ContentResult> {
  
  private String pathname;
  
  public GitOpGetFileContent(String pathname) {
    this.pathname = pathname;
  }

  @Override
  public ContentResult invoke(Git git) throws Exception {
    ContentResult contentResponse;
    Repository repository = git.getRepository();
    ObjectId id = repository.resolve("HEAD");
    if (id == null) {
      throw new FileNotFoundException(pathname);
    }
    contentResponse = null;
    try (RevWalk rw = new RevWalk(repository)) {
      RevCommit revCommit = rw.parseCommit(id);
      try (TreeWalk treeWalk = TreeWalk.forPath(repository, pathname, revCommit.getTree())) {
      if (treeWalk == null) {
        throw new FileNotFoundException(pathname);
      }
      // Compares the entry's mode with the regular-file type, so a folder path is rejected here
      // rather than opened as a blob.
      if (!treeWalk.getFileMode(0).equals(FileMode.TYPE_FILE)) {
        throw new FileNotFoundException("path is not a file: " + pathname);
      }

      MutableObjectId mutableObjectId = new MutableObjectId();
      treeWalk.getObjectId(mutableObjectId, 0);

      // The caller receives the loader's open stream together with the blob id in hex.
      ObjectLoader loader = repository.open(mutableObjectId);
      contentResponse = new ContentResult(loader.openStream(), mutableObjectId.getName());
      }
    }
    return contentResponse;
  }
}
