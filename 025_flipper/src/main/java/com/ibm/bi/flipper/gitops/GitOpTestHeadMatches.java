/*
 * Reports whether the local HEAD commit id equals a given hash. StringUtils.equals treats two
 * nulls as equal, so an expected null matches an empty repository.
 */
package com.ibm.bi.flipper.gitops;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test to see if Flipper's local copy of the remote repo is up to date.
 */
public class GitOpTestHeadMatches extends BaseUpdateGitOp<Boolean> {

  private static final Logger LOG = LoggerFactory.getLogger(GitOpTestHeadMatches.class);

  private final String headHash;
  
  public GitOpTestHeadMatches(String headHash) {
    super(null);
    this.headHash = headHash;
  }
  
  @Override
  public Boolean invoke(Git git) throws Exception {
    String localHeadHash = getCurrentHEADHash(git.getRepository());
    boolean match = StringUtils.equals(headHash, localHeadHash);
    LOG.debug("remote head hash {} matches local {}? {}", headHash, localHeadHash, match);
    return match;
  }
}
