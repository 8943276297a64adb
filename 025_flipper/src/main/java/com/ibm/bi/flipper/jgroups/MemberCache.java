package com.ibm.bi.flipper.jgroups;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.ibm.bi.flipper.core.ClusterEventListener;
import com.ibm.bi.flipper.core.GroupMember;
import com.ibm.bi.flipper.core.LeaderInfo;
import com.ibm.bi.flipper.exec.ExecutorServiceHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * make a cache of group members on disk so next time we join the group we get more peers than just the ones in config
 */
public class MemberCache {

    /**
     * The cache file lives inside cacheFolder, and its temporary sibling is written to the same
     * folder.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MemberCache.class);

    private final File cacheFolder;
    private final File cacheFile;
    private final ExecutorServiceHelper executorService;

    public MemberCache(File cacheFolder, String cacheFileName, ExecutorServiceHelper executorService) {
        this.cacheFolder = cacheFolder;
        this.cacheFile = new File(cacheFolder, cacheFileName);
        this.executorService = executorService;
    }

    public List<InetSocketAddress> getGroupMemberAddressList() {
        // probably don't need to leave the ExecutorService to read the cache since it is only written in that thread.
        // might need single mutex though, if another flipper could write the file at the same time.
        List<InetSocketAddress> list = loadMembershipList()
                .stream()
                .map(gm -> new InetSocketAddress(gm.getHostName(), gm.getPort()))
                .collect(Collectors.toList());
        // The list is unmodifiable, so callers cannot change what was read from disk.
        return Collections.unmodifiableList(list);
    }

    public List<GroupMember> getGroupMembers() {
        return Collections.unmodifiableList(loadMembershipList());
    }

    private ClusterEventListener clusterEventHandler = new ClusterEventListener() {
        @Override
        public void onMembershipChange(final LeaderInfo leaderInfo) {
            // membership cache is not critical so don't bother with a future
            executorService.submit(() -> {
                maybeUpdateCache(leaderInfo.getGroupMembers());
                return null;
            }, "maybe update membership cache");
        }

        @Override
        public void onLeaderRepoChange() {
            // we don't care
        }

        @Override
        public void onLeaderHeadReport(String head) {
            // n/a
        }
    };

    public ClusterEventListener getClusterEventListener() {
        return clusterEventHandler;
    }

    /**
     * add any members in given view that are missing from disk cache.
     *
     * @return a set with any new members added to cache
     */
    Set<GroupMember> maybeUpdateCache(final List<GroupMember> groupMembers) {
        final Set<GroupMember> cachedMembers = new HashSet<>(loadMembershipList());
        final Set<GroupMember> currentMembers = new HashSet<>(groupMembers);

        // immutableCopy is needed because Sets.difference is a live view: after
        // cachedMembers.addAll below, the view would be empty and the returned set would lose the
        // new members.
        final Set<GroupMember> untracked = Sets.difference(currentMembers, cachedMembers).immutableCopy();
        // The cache only grows. Members that leave the view are never removed from disk.
        if (!untracked.isEmpty()) {
            LOG.info("membership changed.  New members to be added to cache: " + StringUtils.join(untracked, ", "));
            cachedMembers.addAll(untracked);
            storeMembershipList(new ArrayList<>(cachedMembers));
        } else {
            LOG.debug("no new members in view, cache not updated");
        }
        return untracked;
    }

    List<GroupMember> loadMembershipList() {
        // A missing file or any read or parse error leaves the zero-length array, so discovery
        // falls back to the configured peers only.
        Gson gson = new Gson();
        GroupMember[] members = new GroupMember[0];
        try {
            if (cacheFile.exists()) {
                members = gson.fromJson(FileUtils.readFileToString(cacheFile), members.getClass());
            }
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error(String.format("problem reading membership cache %s", cacheFile), e);
            }
        }
        return Arrays.asList(members);
    }

    void storeMembershipList(List<GroupMember> list) {
        // The list is written to a temporary file and then atomically moved over the cache, so a
        // reader never sees a half-written file. The temporary file is in the same folder because
        // an atomic move across file systems fails.
        File tmp = new File(cacheFolder, cacheFile.getName() + ".tmp");
        Gson gson = new Gson();
        try {
            FileUtils.write(tmp, gson.toJson(list));
            Files.move(tmp.toPath(), cacheFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // A failed write is only logged, and the previous cache file stays in place.
            LOG.error("failed to update member cache", e);
        }
    }

}
