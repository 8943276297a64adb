package com.ibm.bi.flipper.core;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.attributes.AttributesRule;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class responsible for init-ing a git repo at a certain location
 * with specific parameters.
 **/
public class GitRepoInitter {

    /**
     * The Constant LOG.
     */
    private final static Logger LOG = LoggerFactory.getLogger(GitRepoInitter.class);

    /**
     * The Constant FILE_ATTRIBUTES_DEFAULT_PATTERN.
     */
    public static final String FILE_ATTRIBUTES_DEFAULT_PATTERN = "*";
    /**
     * The Constant FILE_ATTRIBUTES_LINEFEED.
     */
    public static final String FILE_ATTRIBUTES_LINEFEED = "eol=lf";

    /**
     * The repo dir.
     */
    private final File repoDir;
    
    /**
     * The time unit.
     */
    private final TimeUnit timeUnit;
    
    /**
     * The timeout.
     */
    private final long timeout;
    
    /**
     * The sleep ms property.
     */
    long sleep_ms = -1;

    /**
     * Instantiates a new git repo initter.
     *
     * @param repoDir the repo dir
     * @param timeUnit the time unit timeout
     * @param timeout the timeout
     */
    public GitRepoInitter(File repoDir, TimeUnit timeUnit, long timeout) {
	this.repoDir = repoDir;
	this.timeUnit = timeUnit;
	this.timeout = timeout;
    }

    /**
     * Writes the default attributes rule (eol=lf for all files) to the repository's info/attributes.
     *
     * @param repository the repository
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void applyCustomGitSettings(Repository repository) throws IOException {

	// The rule goes to info/attributes, which is local to this repository and not committed. Every
	// file gets LF line endings without touching tracked content, and any existing file there is
	// replaced.
	try {
	    AttributesRule attributeRule = new AttributesRule(FILE_ATTRIBUTES_DEFAULT_PATTERN, FILE_ATTRIBUTES_LINEFEED);

	    FileUtils.writeStringToFile(new File(repository.getDirectory(), "info/attributes"),
		    attributeRule.toString());
	} catch (IOException x) {
	    LOG.error("failed to add attributes rule for repository at {}", repoDir);
	    LOG.error("Exception occurred", x);
	    throw x;
	}
    }

    /**
     * Inits the repo.
     *
     * @param repoDir the repo dir
     * @return the git
     * @throws Exception the exception
     */
    private Git initRepo(File repoDir) throws Exception {
	// optional delay before init-ing the repo
	if (sleep_ms > 0) {
	    // sleep_ms defaults to -1, and any value of zero or below skips the delay.
	    Thread.sleep(sleep_ms);
	}
	try {
	    // Attributes are written only after init, because info/ lives inside the newly created
	    // .git directory.
	    Git result = Git.init().setDirectory(repoDir).call();
	    applyCustomGitSettings(result.getRepository());
	    LOG.debug("initted repository: " + result.getRepository().getDirectory());
	    return result;
	} catch (Exception x) {
	    LOG.error("failed to init repository at {}", repoDir);
	    LOG.error("Exception occurred", x);
	    throw x;
	}

    }

    /**
     * Inits the repo on a separate thread, waiting at most the configured timeout.
     * Exceptions other than a timeout are logged and null is returned.
     * 
     * @return the git
     * @throws TimeoutException the timeout exception
     */
    public Git initRepo() throws TimeoutException {
	Git git = null;

	// Init runs on a separate thread so that a hanging init can be bounded by the timeout.
	ExecutorService service = Executors.newSingleThreadScheduledExecutor();
	Future<Git> future = service.submit(new Callable<Git>() {

	    @Override
	    public Git call() throws Exception {
		return initRepo(repoDir);
	    }

	});

	try {
	    // On timeout the task is not cancelled, so init may still finish on the worker thread
	    // after the exception is thrown; the Git it then returns is closed there.
	    git = future.get(timeout, timeUnit);
	} catch (InterruptedException e) {
	    // Interruption and init failures end here and yield null; only a timeout reaches the
	    // caller.
	    LOG.debug("git init was interrupted", e);
	} catch (ExecutionException e) {
	    LOG.debug("git init threw an exception", e);
	} catch (TimeoutException e) {
	    LOG.error(
		    "A timeout occured while trying to init the repo {}. It took more than {} {}.\nThis may occur on some systems when JGit tries to exec bash to interrogate the local Git configuration.\nTo disable this behavior set environment variable GIT_CONFIG_NOSYSTEM to any value eg:\nGIT_CONFIG_NOSYSTEM=no",
		    repoDir, timeout, timeUnit);
	    service.submit(() -> { future.get().close(); return null; });
	    throw e;
	} finally {
	    // Lets the worker thread end once its queued tasks are done.
	    service.shutdown();
	}

	return git;
    }
}
