/*
 * Checks FlipperRepo against a real git repository in a temporary folder. makeLeader builds a
 * fresh leader repo for each test and counts its change notifications; the tests run the
 * operations FlipperRepo returns, read content back as text, and open the same folder with JGit to
 * check committer and message of the newest commit. The follower tests build a second repo in its
 * own folder and point it at the leader's path, which stands in for the leader's URL.
 */
package com.ibm.bi.flipper.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.flipper.FlipperFolder;
import com.ibm.bi.flipper.exceptions.UpdateConflictException;
import com.ibm.bi.flipper.gitops.ContentResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file store rules the flipper REST jobs rest on: every create, update and delete is a git
 * commit, hashes (ETags) guard updates and deletes, and followers replicate the leader's repo.
 */
class FlipperRepoTest {

    @TempDir
    Path tmp;

    private File leaderBase;
    private FlipperRepo leader;
    /**
     * Counts repo change notifications; a commit adds one, so comparing the count before and after
     * an update shows whether it was announced.
     */
    private final AtomicInteger updates = new AtomicInteger();

    @BeforeEach
    void makeLeader() throws Exception {
        leaderBase = tmp.resolve("leader").toFile();
        // The repository lives in leaderBase/config, the folder lastCommit opens directly.
        leader = new FlipperRepo(new File(leaderBase, "config"), leaderBase.getPath(), "config");
        leader.setRepoChangeListener(updates::incrementAndGet);
        // Naming its own path as leader makes this repo the leader; the follower test shows that
        // doing so also leaves no remote configured.
        leader.updateLeader(leaderBase.getPath()).call();
    }

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole content as UTF-8 and closes the stream afterwards.
     */
    private String read(FlipperRepo repo, String path) throws Exception {
        ContentResult content = repo.getFileContent(path).call();
        try (InputStream in = content.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private RevCommit lastCommit() throws Exception {
        try (Git git = Git.open(new File(leaderBase, "config"))) {
            // Only the newest commit reachable from HEAD is returned, which is the one the
            // preceding call made.
            return git.log().setMaxCount(1).call().iterator().next();
        }
    }

    @Test
    void createReadAndListAreCommittedWithHashes() throws Exception {
        // Before any file exists, reading a path throws FileNotFoundException rather than
        // returning empty content.
        assertThrows(FileNotFoundException.class, () -> leader.getFileContent("a.json").call(), "empty repo");

        String hash = leader.createFileWithContent("alice", "logging/a.json", text("one")).call().getHash();
        assertEquals("one", read(leader, "logging/a.json"));
        assertEquals(hash, leader.getFileContent("logging/a.json").call().getHash());
        assertEquals("alice", lastCommit().getCommitterIdent().getName());
        assertEquals("added logging/a.json", lastCommit().getFullMessage());
        // One create, one notification.
        assertEquals(1, updates.get());

        assertThrows(FileAlreadyExistsException.class,
                () -> leader.createFileWithContent("bob", "logging/a.json", text("two")).call());
        // A path naming a folder is not readable as a file.
        assertThrows(FileNotFoundException.class, () -> leader.getFileContent("logging").call(), "a folder");

        FlipperFolder root = leader.listFolderContent("").call();
        // The root lists "logging" as a folder, and that folder lists the file with the same hash
        // getFileContent returned.
        assertEquals("logging", root.getFolders().get(0).getName());
        FlipperFolder logging = leader.listFolderContent("logging").call();
        assertEquals("a.json", logging.getFiles().get(0).getName());
        assertEquals(hash, logging.getFiles().get(0).getHash());
        assertThrows(FileNotFoundException.class, () -> leader.listFolderContent("nothing").call());
    }

    @Test
    void updateAndDeleteHonourIfMatch() throws Exception {
        String first = leader.createFileWithContent("alice", "a.txt", text("one")).call().getHash();

        // The If-Match hash is the current one, so the update commits; the new content gives a new
        // hash.
        String second = leader.updateFileWithContent("bob", first, "a.txt", text("two")).call().getHash();
        assertNotEquals(first, second);
        assertEquals("two", read(leader, "a.txt"));
        assertEquals("bob", lastCommit().getCommitterIdent().getName());

        // a stale hash is a conflict and changes nothing
        assertThrows(UpdateConflictException.class,
                () -> leader.updateFileWithContent("carol", first, "a.txt", text("three")).call());
        assertThrows(UpdateConflictException.class, () -> leader.deleteFile("carol", first, "a.txt").call());
        assertEquals("two", read(leader, "a.txt"));

        // the same content again makes no commit and no announcement
        String head = leader.getHeadHash().call();
        int announced = updates.get();
        // With no If-Match and identical content the existing hash comes back, while the head and
        // the notification count stay the same.
        assertEquals(second, leader.updateFileWithContent("bob", null, "a.txt", text("two")).call().getHash());
        assertEquals(head, leader.getHeadHash().call());
        assertEquals(announced, updates.get());

        // without If-Match the update is unconditional; a missing file cannot be updated
        leader.updateFileWithContent(null, null, "a.txt", text("four")).call();
        // A null user is committed under the name "unknown user".
        assertEquals("unknown user", lastCommit().getCommitterIdent().getName());
        assertThrows(FileNotFoundException.class,
                () -> leader.updateFileWithContent("bob", null, "b.txt", text("x")).call());
        // A file that does not exist is reported as not found, even when a hash is given.
        assertThrows(FileNotFoundException.class,
                () -> leader.updateFileWithContent("bob", second, "b.txt", text("x")).call());

        // The hash is read again because the unconditional update made "second" stale.
        String current = leader.getFileContent("a.txt").call().getHash();
        leader.deleteFile("dave", current, "a.txt").call();
        assertEquals("deleted a.txt", lastCommit().getFullMessage());
        assertThrows(FileNotFoundException.class, () -> leader.getFileContent("a.txt").call());
    }

    @Test
    void followerClonesAndSyncsFromLeader() throws Exception {
        leader.createFileWithContent("alice", "a.txt", text("one")).call();

        File followerBase = tmp.resolve("follower").toFile();
        FlipperRepo follower = new FlipperRepo(new File(followerBase, "config"), followerBase.getPath(), "config");
        // Pointing the new follower at the leader's path clones the leader's repository, so the
        // file can be read at once.
        follower.updateLeader(leaderBase.getPath()).call();
        assertEquals("one", read(follower, "a.txt"));

        String hash = leader.getFileContent("a.txt").call().getHash();
        leader.updateFileWithContent("bob", hash, "a.txt", text("two")).call();
        String leaderHead = leader.getHeadHash().call();

        // Given the leader's head, the conditional sync leaves the follower at exactly that
        // commit.
        follower.syncFromLeaderConditionally(leaderHead).call();
        assertEquals("two", read(follower, "a.txt"));
        assertEquals(leaderHead, follower.getHeadHash().call());

        leader.createFileWithContent("carol", "b.txt", text("new")).call();
        // The unconditional sync picks up the new file; the file names are compared in listing
        // order.
        follower.syncFromLeader().call();
        assertEquals(leader.listFolderContent("").call().getFiles().stream().map(f -> f.getName()).collect(Collectors.toList()),
                follower.listFolderContent("").call().getFiles().stream().map(f -> f.getName()).collect(Collectors.toList()));

        // the leader itself never pulls, and leading again drops the remote
        leader.syncFromLeader().call();
        // The follower becoming leader drops its remote, as the empty remote list below checks.
        follower.updateLeader(followerBase.getPath()).call();
        try (Git git = Git.open(new File(followerBase, "config"))) {
            assertEquals(0, git.remoteList().call().size());
        }
    }

    @Test
    void followerClonesWhenTheSameLeaderIsReportedAgainAfterAFailedClone() throws Exception {
        File laterBase = tmp.resolve("later").toFile();
        File followerBase = tmp.resolve("follower").toFile();
        FlipperRepo follower = new FlipperRepo(new File(followerBase, "config"), followerBase.getPath(), "config");
        // The leader's path has no repository yet, so cloning fails; the test then reports the
        // same path again once it exists and expects the clone to happen.
        assertThrows(Exception.class, () -> follower.updateLeader(laterBase.getPath()).call(), "no leader repository yet");

        FlipperRepo later = new FlipperRepo(new File(laterBase, "config"), laterBase.getPath(), "config");
        later.setRepoChangeListener(updates::incrementAndGet);
        later.updateLeader(laterBase.getPath()).call();
        later.createFileWithContent("alice", "a.txt", text("one")).call();
        follower.updateLeader(laterBase.getPath()).call();
        assertEquals("one", read(follower, "a.txt"));
    }

    @Test
    void initLeavesNoThreadBehind() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // 30 seconds is the time unit and amount handed to the initter.
        new GitRepoInitter(tmp.resolve("init").toFile(), TimeUnit.SECONDS, 30).initRepo().close();

        List<Thread> left = null;
        // Polls up to 50 times at 100 ms, about five seconds, until no new non-daemon thread is
        // left; daemon threads are ignored.
        for (int i = 0; i < 50 && (left == null || !left.isEmpty()); i++) {
            Thread.sleep(100);
            left = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && !t.isDaemon())
                    .collect(Collectors.toList());
        }
        // left is never null here, because the loop always runs at least once.
        assertTrue(left.isEmpty(), left.toString());
    }
}
