package com.ibm.bi.flipper.gitops;

/**
 * Result returned by a git operation to update a file
 */
public class UpdateResult extends CreateResult {

  /**
   * The hash is the file's blob at HEAD after the update, even when nothing was committed.
   */
  public UpdateResult(String hash) {
    super(hash);
  }
}
