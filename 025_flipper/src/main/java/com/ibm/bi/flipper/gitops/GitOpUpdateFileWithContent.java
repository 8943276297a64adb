/*
 * Overwrites an existing file with new content and commits it, guarded by the base class's
 * expected-hash check. The check runs before anything is written, so a conflict leaves the
 * repository untouched. After staging, the status decides the outcome. With nothing changed, it
 * returns the hash already in HEAD and skips both the commit and the listener. Otherwise it
 * commits and returns the blob hash from the new commit's tree.
 */
package com.ibm.bi.flipper.gitops;

import com.ibm.bi.flipper.core.RepoChangeListener;
import com.ibm.bi.flipper.core.WorkingCopy;
import com.ibm.bi.flipper.exceptions.UpdateConflictException;

import java.io.InputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update contents of an existing file
 */
public class GitOpUpdateFileWithContent extends BaseUpdateGitOp<UpdateResult> {
  private static final Logger LOG = LoggerFactory.getLogger(GitOpUpdateFileWithContent.class);

  private final String pathname;
  private final InputStream contentStream;
  private final RepoChangeListener repoChangeListener;
  private final String committerName;

  public GitOpUpdateFileWithContent(String committerName, String ifMatchHash, String pathname, InputStream contentStream, RepoChangeListener repoChangeListener) {
    super(ifMatchHash);
    this.committerName = committerName;
    this.pathname = pathname;
    this.contentStream = contentStream;
    this.repoChangeListener = repoChangeListener;
  }

  @Override
  public UpdateResult invoke(Git git) throws UpdateConflictException, Exception {
    Repository repository = git.getRepository();
  
    UpdateResult res = null;
    checkNotClobber(repository, pathname);
    WorkingCopy workingCopy = new WorkingCopy(repository.getWorkTree());
    workingCopy.updateFile(pathname, contentStream);
    
    git.add().addFilepattern(pathname).call();
    // isClean is true only when no path in the index or working tree differs from HEAD.
    Status status = git.status().call();
    if (status.isClean()) {
      // nothing changed after adding the file, so skip the empty commit
      LOG.debug("don't bother updating repo because status is clean. presumably file was not changed.");
      // Unchanged content means the committed blob still matches, so writing identical bytes
      // returns the same hash the caller sent.
      String currentHash = getCurrentHash(repository, pathname);
      return new UpdateResult(currentHash);
      
    } else {
      RevCommit rev = makeCommit(git, committerName).setMessage("updated " + pathname).call();
      try (TreeWalk treeWalk = TreeWalk.forPath(repository, pathname, rev.getTree())) {
        MutableObjectId mutableObjectId = new MutableObjectId();
        treeWalk.getObjectId(mutableObjectId, 0);
        res = new UpdateResult(mutableObjectId.name());
      }
      
      repoChangeListener.onRepoUpdated();
    }
    
    LOG.debug("updated file {} with hash {}", pathname, res.getHash());
    
    return res;
  }
}
