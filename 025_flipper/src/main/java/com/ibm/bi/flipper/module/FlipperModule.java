/*
 * Holds one node's replication setup: a single git repository named config, a shared executor and
 * the member cache, plus the cluster member and sync agent built from them. start creates a fresh
 * cluster member from the channel factory and builds a sync agent over it and the repo. It
 * registers the agent as the repo's change listener, registers the agent and the cache as cluster
 * event listeners, and then opens the member. stop closes and clears both. restart runs stop, then
 * an SSL context refresh, then start, as one task on the executor.
 */
package com.ibm.bi.flipper.module;

import com.ibm.bi.flipper.core.ClusterMember;
import com.ibm.bi.flipper.core.FlipperRepo;
import com.ibm.bi.flipper.core.LeaderInfo;
import com.ibm.bi.flipper.core.SyncAgent;
import com.ibm.bi.flipper.exec.ExecutorServiceHelper;
import com.ibm.bi.flipper.jgroups.ChannelFactory;
import com.ibm.bi.flipper.jgroups.JGroupsClusterMember;
import com.ibm.bi.flipper.jgroups.MemberCache;
import com.ibm.bi.jgitserver.FlipperJGitService;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlipperModule {

    private static final Logger LOG = LoggerFactory.getLogger(FlipperModule.class);
    private List<String> repoNames;
    private Map<String, FlipperRepo> repoMap;
    private Date lastModified;
    private final ExecutorServiceHelper executorService;
    private SyncAgent syncAgent;
    private ClusterMember clusterMember;
    private final FlipperRepo repo;
    private final String baseUrl;
    private final ChannelFactory channelFactory;
    private final String clusterName;
    private final MemberCache memberCache;
    private JSONObject description;

    public static final String CONTEXTKEY = "com.ibm.bi.flipper.module";
    private static final String REPONAME = "config";

    /**
     * Package-private, so only code in this package, such as FlipperModuleBuilder.build, can
     * construct it; nothing here connects to the cluster, so start must be called afterwards.
     */
    FlipperModule(String gitreposDir, String baseUrl, ChannelFactory channelFactory, String clusterName,
            ExecutorServiceHelper executorService, MemberCache memberCache) {
        this.baseUrl = baseUrl;
        this.channelFactory = channelFactory;
        this.clusterName = clusterName;

        // repoNames and repoMap each hold only the config repository; getRepoNames reads the first
        // and getFlipperRepo the second, so another repo has to be added to both.
        repoNames = Arrays.asList(REPONAME);
        File repoPath = new File(gitreposDir, REPONAME);
        this.repo = new FlipperRepo(repoPath, baseUrl, REPONAME);
        repoMap = new HashMap<String,FlipperRepo>();
        repoMap.put(REPONAME, repo);
        // Set once here; no method of this class changes it afterwards.
        lastModified = new Date();
        this.executorService = executorService;
        this.memberCache = memberCache;
    }


    public ExecutorServiceHelper executorService() {
        return executorService;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public JsonObject getRepoNames() {
        JsonObject jo = new JsonObject();
        JsonArray jl = new JsonArray();
        // With the single repo registered, the result is {"repos":["config"]}.
        for (String repo : repoNames)
            jl.add(repo);

        jo.put("repos", jl);

        return jo;
    }

    /**
     * @return the FlipperRepo registered under the given name
     */
    public FlipperRepo getFlipperRepo(String reponame) throws FileNotFoundException {
        // Any unregistered name, including null, finds no entry and ends in a
        // FileNotFoundException with no message.
        FlipperRepo repo = repoMap.get(reponame);
        if (repo == null) {
            throw new FileNotFoundException();
        }
        return repo;
    }

    SyncAgent getSyncAgent() {
        return syncAgent;
    }

    /**
     * Dereferences clusterMember, so it throws NullPointerException before start has assigned it,
     * after stop, or when start failed before that assignment.
     */
    public LeaderInfo getleaderInfo() {
        return clusterMember.getLeaderInfo();
    }

    public ClusterMember getClusterMember() {
        return clusterMember;
    }

    public MemberCache getMemberCache() {
        return memberCache;
    }

    public void start() {
        try {
            LOG.info("[re]starting flipper");
            // Each start builds a new channel and cluster member, so a start after stop never
            // reuses the closed member.
            clusterMember = new JGroupsClusterMember(baseUrl, channelFactory.build(), clusterName);
            syncAgent = new SyncAgent(executorService, clusterMember, repo);
            // The listeners are attached before open, so any event raised once the member is open
            // reaches the sync agent and the member cache.
            repo.setRepoChangeListener(syncAgent);
            clusterMember.addClusterEventListener(syncAgent);
            clusterMember.addClusterEventListener(memberCache.getClusterEventListener());
            clusterMember.open();
            LOG.info("done [re]starting flipper");
        } catch (Exception e) {
            LOG.error("exception starting flipper", e);
        }
    }

    public void stop() {
        try {
            // The cluster member is closed before the sync agent, and each field is nulled after
            // closing, so a repeated stop does nothing. Both closes share one try, so if closing
            // the member throws, the sync agent stays open and set.
            if (clusterMember != null) {
                clusterMember.close();
                clusterMember = null;
            }

            if (syncAgent != null) {
                syncAgent.close();
                syncAgent = null;
            }
        } catch (Exception e) {
            LOG.warn("exception stopping flipper", e);
        }
    }

    public void restart() {
        // Runs on the executor rather than the caller's thread. In build that executor wraps a
        // single-thread scheduled executor, so the stop, SSL update and start are not interleaved
        // with other submitted tasks such as member cache updates.
        executorService().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                LOG.info("start restarting Flipper");
                FlipperModule.this.stop();
                // The current JCAMCrypto context is handed to the git service between stop and
                // start, before start rebuilds the channel.
                FlipperJGitService.updateSSLContext(JCAMCrypto.getSSLContext());
                FlipperModule.this.start();
                LOG.info("done restarting Flipper");
                return null;
            }
        }, "restart flipper because SSL certs have changed");
    }

    public JSONObject describeConfiguration() {
        // Null until setConfigDescription runs; build sets it before returning the module.
        return description;
    }

    void setConfigDescription(JSONObject description) {
        this.description = description;
    }

}
