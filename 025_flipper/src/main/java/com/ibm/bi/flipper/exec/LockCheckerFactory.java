/*
 * Produces AutoCloseable checkers meant for try-with-resources around a task; in the shown code
 * they are created by ExecutorServiceHelper's wrappers. The lock list is built once per factory
 * and shared by every checker, which reaches it as an inner class. Deletion failures are only
 * logged, so a task still runs even when a lock file is left behind.
 */
package com.ibm.bi.flipper.exec;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockCheckerFactory {
    /*
    * Before an operation, known git lock files under config/.git are logged and deleted if present;
    * after the operation, any that remain are logged.
    */
    private static final Logger LOG = LoggerFactory.getLogger(LockCheckerFactory.class);
    private List<File> knownLocks;


    public LockCheckerFactory(File gitRepoDir) {
        String [] locks= new String[] { "config/.git/refs/heads/master.lock", "config/.git/index.lock" };
        // Paths are resolved relative to gitRepoDir, e.g. gitRepoDir/config/.git/index.lock.
        this.knownLocks = Arrays.asList(locks).stream().map(lock -> new File(gitRepoDir, lock)).collect(Collectors.toList());
    }

    public AutoCloseable makeLockChecker(String operation) {
        return new LockChecker(operation);
    }

    public class LockChecker implements AutoCloseable{
        final String operation;

        LockChecker(String operation) {
            this.operation = operation;
            // The cleanup runs in the constructor, so just creating a checker deletes lock files
            // even if it is never closed.
            checkLocksAndDelete("pre", operation);
        }

        @Override
        public void close() {
            checkLocks("post", operation);
        }
    }

    private void checkLocks(String stage, String operation) {
        knownLocks.forEach(lockFile -> checkLock(lockFile, stage, operation));
    }
    private void checkLocksAndDelete(String stage, String operation) {
        knownLocks.forEach(lockFile -> deleteLock(lockFile, stage, operation));
    }
    /**
     * The returned flag tells deleteLock whether there is a file to delete; checkLocks ignores it.
     */
    private boolean checkLock(File lockFile, String stage, String operation) {
        if (lockFile.exists()) {
            LOG.debug("Error! git Lockfile {} exists {} {}", lockFile, stage, operation);
            return true;
        }
        LOG.debug("No git Lockfile {} exists {} {}", lockFile, stage, operation);
        return false;
    }
    private void deleteLock(File lockFile, String stage, String operation) {
        if (checkLock(lockFile, stage, operation)) {
            if (lockFile.delete()) {
                LOG.error("Deleted git Lockfile: {} {} {}", lockFile, stage, operation);
            } else {
                LOG.error("Failed to delete Lockfile: {} {} {}", lockFile, stage, operation);
            }
        }
    }
}
