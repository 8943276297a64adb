/*
 * Points the remote named origin at a given URI, then makes the local repository match that
 * remote's master branch. setupRemoteOrigin adds origin if it is absent, or changes its URL only
 * when the first configured URI differs. fetchRemoteAndReset then fetches with the supplied
 * credentials and hard-resets to origin/master. Any failure is logged and rethrown, so true comes
 * back only after both steps succeed.
 */
package com.ibm.bi.flipper.gitops;

import java.util.List;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.api.RemoteSetUrlCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitOpSetupRemoteAndSync implements GitOperation<Boolean> {

  private static final Logger LOG = LoggerFactory.getLogger(GitOpSetupRemoteAndSync.class);

  private String gitleader;
  private CredentialsProvider credentialsProvider;

  public GitOpSetupRemoteAndSync(String gitleader, CredentialsProvider credentialsProvider) {
    this.gitleader = gitleader;
    this.credentialsProvider = credentialsProvider;
  }

  @Override
  public Boolean invoke(Git git) throws Exception {
    try {
      // Order matters: the fetch reads origin, so the remote must be configured first.
      setupRemoteOrigin(git, gitleader);
      fetchRemoteAndReset(git);
    } catch (Exception x) {
      LOG.error("failed to set up remote or sync", x);
      throw x;
    }
    return true;
  }

  private void setupRemoteOrigin(Git git, String gitleader) throws Exception {
    URIish newLeader = new URIish(gitleader);

    RemoteConfig origin = findRemote(git, "origin");
    if (origin != null) {
      // Only the first URI of the existing remote is compared with the new one.
      URIish currentLeader = origin.getURIs().get(0);
      if (currentLeader.equals(newLeader)) {
        LOG.debug("remote origin already points at the right URI: {}", gitleader);
      } else {
        LOG.debug("changing URI of remote origin from {} to {}", currentLeader, gitleader);
        RemoteSetUrlCommand rsuc = git.remoteSetUrl();
        rsuc.setName("origin");
        rsuc.setUri(newLeader);
        rsuc.call();
      }
    } else {
      LOG.debug("add new origin remote at {}", newLeader);
      RemoteAddCommand racmd = git.remoteAdd();
      racmd.setUri(newLeader);
      racmd.setName("origin");
      racmd.call();
    }
  }
  
  private RemoteConfig findRemote(Git git, String name) throws Exception {
    // Linear scan over the configured remotes by exact name; returns null when none matches.
    List<RemoteConfig> rcs = git.remoteList().call();
    for (RemoteConfig rc : rcs) {
      if (rc.getName().equals(name)) {
        return rc;
      }
    }
    return null;
  }
  
  private void fetchRemoteAndReset(Git git) throws Exception {
    LOG.debug("fetching and reset hard from remote");
    // setCheckFetchedObjects makes the fetch check the validity of the objects it receives.
    FetchCommand fc = git.fetch().setRemote("origin")
            .setCheckFetchedObjects(true)
            .setCredentialsProvider(credentialsProvider);
    
    FetchResult fr = fc.call();
    LOG.debug("fetch result: " + fr.getMessages());
    // A hard reset replaces the index and working tree with the fetched origin/master, discarding
    // local commits and edits not on it.
    Ref ref = git.reset().setMode(ResetCommand.ResetType.HARD)
            .setRef("origin/master")
            .call();
    LOG.debug("reset to: " + ref.getName());
  }
}
