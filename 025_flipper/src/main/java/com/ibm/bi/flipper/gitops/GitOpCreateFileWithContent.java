/*
 * Writes a new file into the working tree from a stream, stages it, commits it and returns the
 * blob hash that the new commit records for the path. The hash is read from the tree of the commit
 * just made, not from HEAD. The change listener is notified only after that read. The base is
 * built with a null expected hash, so no clobber check is done.
 */
package com.ibm.bi.flipper.gitops;

import com.ibm.bi.flipper.core.RepoChangeListener;
import com.ibm.bi.flipper.core.WorkingCopy;

import java.io.InputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a new file in the git repository
 */
public class GitOpCreateFileWithContent extends BaseUpdateGitOp<CreateResult> {
  private static final Logger LOG = LoggerFactory.getLogger(GitOpCreateFileWithContent.class);

  private final String pathname;
  private final InputStream contentStream;
  private final RepoChangeListener repoChangeListener;
  private final String committerName;
    
  public GitOpCreateFileWithContent(String committerName, String pathname, InputStream contentStream, RepoChangeListener repoChangeListener) {
    super(null);
    this.committerName = committerName;
    this.pathname = pathname;
    this.contentStream = contentStream;
    this.repoChangeListener = repoChangeListener;
  }
  
  @Override
  public CreateResult invoke(Git git) throws Exception {
    Repository repository = git.getRepository();
 
    CreateResult res = null;
    WorkingCopy workingCopy = new WorkingCopy(repository.getWorkTree());
    workingCopy.createFile(pathname, contentStream);
    git.add().addFilepattern(pathname).call();
    // The message is "added " plus the path, for example "added docs/a.txt".
    RevCommit rev = makeCommit(git, committerName).setMessage("added " + pathname).call();
    try (TreeWalk treeWalk = TreeWalk.forPath(repository, pathname, rev.getTree())) {
      MutableObjectId mutableObjectId = new MutableObjectId();
      treeWalk.getObjectId(mutableObjectId, 0);
      res = new CreateResult(mutableObjectId.name());
      
      // Sits inside the try, so it runs only after the hash has been read.
      repoChangeListener.onRepoUpdated();
    }
    
    LOG.debug("created new file {} with hash {}", pathname, res.getHash());
    
    return res;
  }
}
