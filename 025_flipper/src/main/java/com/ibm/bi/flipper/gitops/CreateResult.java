package com.ibm.bi.flipper.gitops;

/**
 * Result returned from a git operation to create a new file
 */
public class CreateResult {
  /**
   * Blob hash of the file as committed, which can be passed as a later ifMatchHash.
   */
  private final String hash;

  public CreateResult(String hash) {
    this.hash = hash;
  }
  
  public String getHash() {
    return hash;
  }
}
