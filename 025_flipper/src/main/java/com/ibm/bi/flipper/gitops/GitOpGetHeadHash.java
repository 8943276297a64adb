/*
 * Returns the commit id of HEAD in hex, or null when the repository has no HEAD commit.
 */
package com.ibm.bi.flipper.gitops;

import org.eclipse.jgit.api.Git;

/**
 * Get the hash of HEAD.
 */
public class GitOpGetHeadHash extends BaseUpdateGitOp<String> {
  
  public GitOpGetHeadHash() {
    super(null);
  }

  @Override
  public String invoke(Git git) throws Exception {
    return getCurrentHEADHash(git.getRepository());
  }
}
