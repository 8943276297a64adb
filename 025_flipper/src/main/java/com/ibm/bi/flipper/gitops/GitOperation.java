package com.ibm.bi.flipper.gitops;

import org.eclipse.jgit.api.Git;

/**
 * Operation invoked against a JGit repository. Used instead of
 * java.util.function.Function because it allows checked exceptions.
 */
public interface GitOperation<T> {
  /**
   * Runs one read or write against the given repository handle; any exception propagates to the
   * caller.
   */
  T invoke(Git git) throws Exception;
}
