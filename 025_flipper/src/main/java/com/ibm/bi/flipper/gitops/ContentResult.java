package com.ibm.bi.flipper.gitops;

import java.io.InputStream;

/**
 * Result returned from a git operation to get a file's contents
 */
public class ContentResult {
  /**
   * Stream over the blob; it is left open, so the reader must close it.
   */
  private final InputStream inputStream;
  /**
   * Blob hash, which a later update or delete can pass as ifMatchHash.
   */
  private final String hash;

  public ContentResult(InputStream inputStream, String hash) {
    this.inputStream = inputStream;
    this.hash = hash;
  }
  
  public InputStream getInputStream() {
    return inputStream;
  }

  public String getHash() {
    return hash;
  }
}
