/*
 * Wraps a git working directory as a file store shared by a cluster. Each public operation returns
 * a Callable that does nothing until call(): it then opens the repository at repoDir, runs one
 * GitOp and closes it, so the caller chooses the thread and the order. updateLeader sets the
 * node's role: when the new leader URL equals myBaseUrl, the node removes its origin remote and
 * leads; otherwise it clones from the leader or syncs an existing repository from it.
 * leaderBaseUrl is the shared state that isLeader, syncFromLeader and syncFromLeaderConditionally
 * read, so syncing happens only on a node that is not the recorded leader.
 */
package com.ibm.bi.flipper.core;

import com.ibm.bi.flipper.FlipperFolder;
import com.ibm.bi.flipper.gitops.ContentResult;
import com.ibm.bi.flipper.gitops.CreateResult;
import com.ibm.bi.flipper.gitops.DeleteResult;
import com.ibm.bi.flipper.gitops.GitOpCreateFileWithContent;
import com.ibm.bi.flipper.gitops.GitOpDeleteFile;
import com.ibm.bi.flipper.gitops.GitOpGetFileContent;
import com.ibm.bi.flipper.gitops.GitOpGetHeadHash;
import com.ibm.bi.flipper.gitops.GitOpListFolder;
import com.ibm.bi.flipper.gitops.GitOpSetupRemoteAndSync;
import com.ibm.bi.flipper.gitops.GitOpTestHeadMatches;
import com.ibm.bi.flipper.gitops.GitOpUpdateFileWithContent;
import com.ibm.bi.flipper.gitops.UpdateResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RemoteRemoveCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system operations backed by a git repository. Each operation is returned as a Callable
 * that opens the repository when run. The repository either leads or follows (syncs from) the
 * cluster leader's repository.
 */
public class FlipperRepo {

	private final static Logger LOG = LoggerFactory.getLogger(FlipperRepo.class);

	private final File repoDir;
	/**
	 * The write Callables read this field when they run, not when they are created, so a listener
	 * set later still reaches ops that are already queued.
	 */
	private RepoChangeListener repoChangeListener;
	private final String  myBaseUrl;
	/**
	 * Null until updateLeader records a leader. It is set back to null when the first clone from a
	 * leader fails.
	 */
	private String leaderBaseUrl = null;
	private final String repoName;

	private final static String remoteRepoURLFormat = "%s/flipper-service/git/%s";
	/**
	 * Used for file system bases, e.g. "/data/repos" with repoName "content" gives
	 * "/data/repos/content".
	 */
	private final static String localRepoURLFormat = "%s/%s";

	public FlipperRepo(File repoDir, String myBaseUrl, String repoName) {
		this.repoDir = repoDir;
		this.myBaseUrl = myBaseUrl;
		this.repoName = repoName;
	}
	
	public void setRepoChangeListener(RepoChangeListener repoChangeListener){
		this.repoChangeListener = repoChangeListener;
	}

	/**
	 * The repository is opened only when call() runs, and try-with-resources closes the Git handle
	 * once the op returns or throws.
	 */
	public Callable<FlipperFolder> listFolderContent(final String folderName) throws FileNotFoundException {

		return new Callable<FlipperFolder>() {

			@Override
			public FlipperFolder call() throws Exception {

				try (Git git = Git.open(repoDir)) {
					return new GitOpListFolder(folderName).invoke(git);
				}
			}
		};
	}

	public Callable<ContentResult> getFileContent(final String pathName) throws FileNotFoundException {

		return new Callable<ContentResult>() {

			@Override
			public ContentResult call() throws Exception {

				try (Git git = Git.open(repoDir)) {
					return new GitOpGetFileContent(pathName).invoke(git);
				}
			}
		};
	}

	/**
	 * The committer, path and stream are captured as they are passed; the stream is read only when
	 * the Callable runs.
	 */
	public Callable<CreateResult> createFileWithContent(final String committer, final String pathname,
			final InputStream contentStream) {
		return new Callable<CreateResult>() {

			@Override
			public CreateResult call() throws Exception {

				try (Git git = Git.open(repoDir)) {
					return new GitOpCreateFileWithContent(committer, pathname, contentStream, repoChangeListener).invoke(git);
				}
			}
		};

	}

	public Callable<UpdateResult> updateFileWithContent(final String committer, final String ifMatchHash,
			final String pathname, final InputStream contentStream) {
		return new Callable<UpdateResult>() {

			@Override
			public UpdateResult call() throws Exception {

				try (Git git = Git.open(repoDir)) {
					return new GitOpUpdateFileWithContent(committer, ifMatchHash, pathname, contentStream, repoChangeListener)
							.invoke(git);
				}
			}
		};
	}

	public Callable<DeleteResult> deleteFile(final String committer, final String ifHashMatches,
			final String pathname) {
		return new Callable<DeleteResult>() {

			@Override
			public DeleteResult call() throws Exception {

				try (Git git = Git.open(repoDir)) {
					return new GitOpDeleteFile(committer, ifHashMatches, pathname, repoChangeListener).invoke(git);
				}
			}
		};
	}

	public Callable<Boolean> updateLeader(final String newLeaderBaseUrl) {
		return new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				// A repeated report of the recorded leader returns true at once and leaves the
				// repository untouched.
				if (newLeaderBaseUrl.equals(leaderBaseUrl)) {
					LOG.debug("updateleader(): leader is unchanged: {}", newLeaderBaseUrl);
					return true;
				}

				// The node leads only when the reported URL is exactly its own base URL; any other
				// URL makes it a follower of that URL.
				if (myBaseUrl.equals(newLeaderBaseUrl)) {
					FlipperRepo.this.assumeLeaderShip();
				} else {
					FlipperRepo.this.followLeader(newLeaderBaseUrl);
				}
				return true;
			}
		};
	}

	private String getRepoURLformat(String baseUrl) {
		// if the baseURL starts with http then we assume that it's a URL for the form http://host:port/..
		// otherwise we use it as is to access a repo on the local file system.
		return baseUrl.startsWith("http") ? remoteRepoURLFormat : localRepoURLFormat;
	}

	private String makeGitRepoUrl(String baseUrl) {
		return String.format(getRepoURLformat(baseUrl), baseUrl, repoName);
	}

	private void assumeLeaderShip() throws Exception {

		// ensureRepo initializes or opens and resets the repository, and the returned handle is
		// closed at the end of this block.
		try (Git git = ensureRepo()) {

			LOG.debug("assume leadership");

			// The leader is recorded before the remote is removed, so if removal throws, a later
			// updateLeader with this URL returns early.
			this.leaderBaseUrl = myBaseUrl;

			LOG.debug("remove remote origin");
			// remove the origin remote, we're leader now.

			RemoteRemoveCommand rrcmd = git.remoteRemove();
			rrcmd.setName("origin");
			rrcmd.call();
		}
	}

	/**
	 * False until a leader is recorded, so a node that has no leader yet counts as a follower.
	 */
	private boolean isLeader() {
		return this.myBaseUrl.equals(this.leaderBaseUrl);
	}

	/**
	 * Inits the repo if there is none, otherwise opens it and hard-resets any uncommitted changes.
	 * This method does not do any syncing.
	 * 
	 * @throws Exception
	 */
	Git ensureRepo() throws Exception {
		Git git = null;

		// The presence of a .git directory decides between init and open; its contents are not
		// checked.
		File gitDir = new File(repoDir, ".git");

		// this is how we know that there's no repository.
		if (!gitDir.exists()) {
			LOG.info(".git folder {} does not exist, init-ing new repo", gitDir);
			// we assume that the directory, and its containing directories exist.
			return initRepo();
		} else {
			LOG.debug(".git folder {} exists, attempt to open repo", gitDir);

			try {
				git = Git.open(repoDir);
				Status status = git.status().call();

				// A hard reset throws away uncommitted changes to the index and tracked files, so
				// the node starts from its last commit.
				if (!status.isClean()) {
					git.reset().setMode(ResetCommand.ResetType.HARD).call();
				}
			} catch (Exception x) {
				// The handle is closed before the rethrow. On success, the caller owns the
				// returned Git and must close it.
				LOG.warn("exception occurred while opening repo, now what?", x);
				if (git != null) {
					git.close();
				}
				throw x;
			}
		}

		return git;
	}

	Git initRepo() throws Exception {
		try {
			// Init runs on a worker thread with a 30 second limit; a timeout arrives here as
			// TimeoutException, is logged and rethrown.
			Git result = new GitRepoInitter(repoDir, TimeUnit.SECONDS, 30).initRepo();
			LOG.debug("initted repository: " + result.getRepository().getDirectory());
			return result;
		} catch (Exception x) {
			LOG.error("failed to init repository at {}", repoDir);
			LOG.error("Exception occurred", x);
			throw x;
		}
	}

	private void followLeader(String leaderUrl) throws Exception {
		LOG.info("now following leader {}", leaderUrl);

		// The leader is recorded before cloning, so the later sync Callables use this URL.
		this.leaderBaseUrl = leaderUrl;

		File gitDir = new File(repoDir, ".git");

		String remoteGitURL = makeGitRepoUrl(leaderBaseUrl);

		// it is possible that we're a follower and that the repo needs to be cloned.
		if (!gitDir.exists()) {
			try {
				// Only the cloned files on disk are needed, so the returned handle is closed at
				// once.
				clone(remoteGitURL).close();
			} catch (Exception x) {
				// no repository for later syncs to pull into: the same leader, reported again, clones again
				this.leaderBaseUrl = null;
				throw x;
			}
		} else {
			// The repository already exists, so instead of cloning, the leader URL and credentials
			// go to GitOpSetupRemoteAndSync.
			setupRemoteAndSync(remoteGitURL);
		}

	}

	private void setupRemoteAndSync(String leaderUrl) throws Exception {

		try (Git git = Git.open(repoDir)) {
			new GitOpSetupRemoteAndSync(leaderUrl, getCredentialsProvider()).invoke(git);
		}
	}

	public Callable<Void> syncFromLeader() {
		return new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				// On the leader this Callable does nothing; followers sync from the recorded
				// leader's repository URL.
				if (!isLeader()) {
					setupRemoteAndSync(makeGitRepoUrl(leaderBaseUrl));
				}
				return null;
			}
		};
	}

	private Git clone(String remoteUrl) throws Exception {
		Git git = null;
		LOG.debug("Cloning from " + remoteUrl + " to " + repoDir);
		try {
			// Clones into repoDir with the same credentials provider that later syncs use.
			git = Git.cloneRepository().setURI(remoteUrl).setDirectory(repoDir)
					.setCredentialsProvider(getCredentialsProvider()).call();
			LOG.debug("Cloned to repository: " + git.getRepository().getDirectory());
		} catch (Exception x) {
			LOG.error("failed to clone repository at {} from {}", repoDir, remoteUrl);
			LOG.error("Exception occurred", x);
			throw x;
		}

		return git;
	}

	private CredentialsProvider getCredentialsProvider() {
		// Builds a new provider with fixed credentials on each call; cloning and syncing both use
		// it.
		return new UsernamePasswordCredentialsProvider("git", "git");
	}

	/**
	 * Lets a follower compare its head with the hash the leader reported and sync only when they
	 * differ, which avoids a full sync on every report.
	 */
	public Callable<Void> syncFromLeaderConditionally(final String head) {
		return new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				if (!isLeader()) {
					syncConditionally(makeGitRepoUrl(leaderBaseUrl), head);
				}
				return null;
			}
		};
	}

	private void syncConditionally(String leaderUrl, String leaderHead) throws Exception {

		try (Git git = Git.open(repoDir)) {
			// The sync runs only when GitOpTestHeadMatches reports that the local head differs
			// from leaderHead.
			if (!new GitOpTestHeadMatches(leaderHead).invoke(git)) {
				LOG.debug("local head does not match leader's, so force a sync");
				new GitOpSetupRemoteAndSync(leaderUrl, getCredentialsProvider()).invoke(git);
			}
		}

	}

	/**
	 * Returns the local head hash through GitOpGetHeadHash. The repository is opened and closed
	 * inside call().
	 */
	Callable<String> getHeadHash() throws Exception {
		return new Callable<String>() {

			@Override
			public String call() throws Exception {
				try (Git git = Git.open(repoDir)) {
					return new GitOpGetHeadHash().invoke(git);
				}
			}
		};
	}
}
