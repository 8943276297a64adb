/*
 * Guards file-changing git operations against overwriting a concurrent edit: the caller gives the
 * blob hash it last saw, and checkNotClobber compares it with the blob hash that path has in the
 * HEAD commit, throwing UpdateConflictException when they differ. getCurrentHash resolves HEAD,
 * parses that commit and walks its tree down to the path to read the blob id. getCurrentHEADHash
 * returns the commit id of HEAD itself. makeCommit prepares a commit command with a fallback
 * committer identity. Subclasses call checkNotClobber before writing, so the comparison sees the
 * last committed state.
 */
package com.ibm.bi.flipper.gitops;

import com.ibm.bi.flipper.exceptions.UpdateConflictException;

import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Provides methods for decorating an edit or write operation with a check to
 * prevent clobbering a file that was modified by a concurrent editor.
 */
abstract class BaseUpdateGitOp<T> implements GitOperation<T> {
  /**
   * Expected blob hash of the target file; null or empty turns the conflict check off.
   */
  private final String ifMatchHash;
  
  private static final String NOUSER = "unknown user";
  private static final String NOEMAIL = "unknown@noemail.com";
  
  /**
   * A null or empty name becomes the placeholder user, and the email is always the placeholder
   * address. Callers still set a message and call call().
   */
  protected CommitCommand makeCommit(Git git, String committerName) {
    return git.commit()
            .setCommitter(StringUtils.isEmpty(committerName) ? 
                  NOUSER 
                  : committerName, NOEMAIL);
  }
  
  /**
   * @param ifMatchHash current hash must match this
   */
  public BaseUpdateGitOp(String ifMatchHash) {
    this.ifMatchHash = ifMatchHash;
  }

  void checkNotClobber(Repository repository, String pathname) throws UpdateConflictException, Exception {
    if (!StringUtils.isEmpty(ifMatchHash)) {
      String currentHash = getCurrentHash(repository, pathname);
      if (!StringUtils.equals(ifMatchHash, currentHash)) {
        throw new UpdateConflictException(pathname);
      }
    }
  }

  String getCurrentHash(Repository repository, String pathname) throws Exception {
    String hash;
    MutableObjectId mutableObjectId = new MutableObjectId();
    // With no commits HEAD does not resolve, so both the empty-repository case and a path missing
    // from the tree end in FileNotFoundException.
    ObjectId id = repository.resolve("HEAD");
    if (id == null) {
      throw new FileNotFoundException("empty repository");
    }
    try (RevWalk rw = new RevWalk(repository)) {
      RevCommit revCommit = rw.parseCommit(id);
      try (TreeWalk treeWalk = TreeWalk.forPath(repository, pathname, revCommit.getTree())) {
        if (treeWalk == null) {
          throw new FileNotFoundException(pathname);
        }
        treeWalk.getObjectId(mutableObjectId, 0);
        hash = mutableObjectId.name();
      }
    }
    return hash;
  }
  
  protected String getCurrentHEADHash(Repository repository) throws Exception {
    ObjectId id = repository.resolve("HEAD");
    return (id == null) ?
            null
            : id.getName();
  }
}
