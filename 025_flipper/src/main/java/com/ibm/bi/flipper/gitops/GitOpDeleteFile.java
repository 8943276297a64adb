/*
 * Removes a file and commits the removal. When an expected hash was given, it first checks that
 * the file's hash in HEAD still matches it.
 */
package com.ibm.bi.flipper.gitops;

import com.ibm.bi.flipper.core.RepoChangeListener;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;

public class GitOpDeleteFile extends BaseUpdateGitOp<DeleteResult> {
  
  private final String pathname;
  private final String committer;
  private final RepoChangeListener repoChangeListener;

  public GitOpDeleteFile(String committer, String ifMatchHash, String filepath, RepoChangeListener repoChangeListener) {
    super(ifMatchHash);
    this.committer = committer;
    this.pathname = filepath;
    this.repoChangeListener = repoChangeListener;
  }

  @Override
  public DeleteResult invoke(Git git) throws Exception {
    Repository repository = git.getRepository();
    // Runs before rm, so a conflict leaves the index and working tree untouched. With a non-empty
    // expected hash, a path missing from HEAD throws FileNotFoundException here.
    checkNotClobber(repository, pathname);
    git.rm().addFilepattern(pathname).call();
    makeCommit(git, committer).setMessage("deleted " + pathname).call();
    repoChangeListener.onRepoUpdated();
    return new DeleteResult();
  }
}
