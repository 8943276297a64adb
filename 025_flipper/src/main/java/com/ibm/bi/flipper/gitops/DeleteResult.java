package com.ibm.bi.flipper.gitops;

/**
 * Result returned from a git operation to delete a file
 */
public class DeleteResult {
}
