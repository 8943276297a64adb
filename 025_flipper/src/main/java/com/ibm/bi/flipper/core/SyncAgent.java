/*
 * Drives repository syncing from cluster events. A membership change is forwarded to the repo as a
 * new leader URL. It also switches on a periodic head-hash broadcast while this member leads and
 * off when it does not; becoming leader also cancels any batched sync still waiting. Followers
 * react to leader announcements in one of two ways: they schedule a batched full sync, staggered
 * by their group position, or they submit a conditional sync against a reported head. Repo work
 * goes to the shared executor rather than running on the calling thread, and close() stops both
 * the broadcast and any waiting sync.
 */
package com.ibm.bi.flipper.core;

import com.ibm.bi.flipper.exec.ExecutorServiceHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *    Notifies repo of membership status change (leader or not) by calling FlipperRepo.
 *    It periodically checks the repo's head hash if it is leader, and publishes it to
 *    the cluster members.
*/
public class SyncAgent implements ClusterEventListener, RepoChangeListener{
    private static Logger LOG = LoggerFactory.getLogger(SyncAgent.class);

    /**
     * Used both as the first delay and as the pause between runs, so a new leader first reports 60
     * seconds after it gains leadership.
     */
    private static int HEAD_HASH_REPORT_INTERVAL = 60; // seconds

    private ClusterMember clusterMember;
    private FlipperRepo flipperRepo;
    private ScheduledFuture<?> scheduledHeadHashReports= null;

    private SyncBatcher syncBatcher;
    /**
     * Base wait added to every follower's stagger delay before a batched sync runs.
     */
    private static final int SYNC_BATCHING_INTERVAL_MS = 1000;

    private ExecutorServiceHelper esActions;

    public SyncAgent(ExecutorServiceHelper executorService, ClusterMember clusterParticipant, FlipperRepo flipperRepo) {
        this.esActions= executorService;
        this.clusterMember = clusterParticipant;
        this.flipperRepo = flipperRepo;
        this.syncBatcher = new SyncBatcher(esActions, flipperRepo, SYNC_BATCHING_INTERVAL_MS);
    }

    @Override
    public void onMembershipChange(LeaderInfo leaderInfo) {
        // updateLeader returns a task, and submitting it keeps the repo update off the notifying
        // thread.
        esActions.submit(flipperRepo.updateLeader(leaderInfo.getLeaderBaseUrl()), "handle memberShip change notification");
        enableHeadHashReporting(leaderInfo.isSelfIsLeader());

    }

    private void enableHeadHashReporting(boolean isleader) {
        if (isleader) {
            // The null check stops a second schedule when leadership is reported again. The handle
            // is cleared on losing leadership so it can be scheduled again later.
            if (scheduledHeadHashReports == null) {
                scheduledHeadHashReports = esActions.schedule("hashHeadReport", headHashReporter, HEAD_HASH_REPORT_INTERVAL, HEAD_HASH_REPORT_INTERVAL,
                        TimeUnit.SECONDS);
                syncBatcher.cancel();
            }
        } else {
            if (scheduledHeadHashReports != null) {
                scheduledHeadHashReports.cancel(false);
                scheduledHeadHashReports = null;
            }
        }
    }


    private Runnable headHashReporter= new Runnable() {
        @Override
        public void run() {
            // Catching everything keeps the fixed-delay task alive, since an exception escaping a
            // scheduleWithFixedDelay run stops all later runs.
            try {
                LeaderInfo leaderInfo = clusterMember.getLeaderInfo();
                if (leaderInfo== null) {
                    LOG.debug("no leader info, probably haven't joined a group yet.");
                    return;
                }
                if (leaderInfo.isSelfIsLeader()) {
                    // The head-hash task runs inline on the reporting thread, and its result is
                    // appended to the "updated:" prefix.
                    String headHash= flipperRepo.getHeadHash().call();
                    clusterMember.sendMessageToGroup("updated:" + headHash);
                }
            } catch (Exception e) {
                LOG.warn("exception trying to get head hash", e);
            }
        }
    };

    private static final int DELAY_PER_FOLLOWER_MS= 20;

    @Override
    public void onRepoUpdated() {
        LOG.debug("leader's repo updated, will publish to cluster");
        esActions.submit(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Sends the prefix with no hash appended, unlike the periodic report.
                clusterMember.sendMessageToGroup("updated:");
                return null;
            }
        }, "onRepoUpdated");

    }

    @Override
    public void onLeaderRepoChange() {
        // this method is called when followers receive change announcement messages from the leader.
        int delay= calculateSyncDelay_ms(clusterMember.getLeaderInfo());
        LOG.debug("scheduling sync with leader after additional delay of {} ms", delay);
        syncBatcher.scheduleSync(delay);
   }

    /**
     * Staggers followers' syncs by their position in the group.
     * @return zero for the first positions in the group, otherwise
     * DELAY_PER_FOLLOWER_MS for each position after the first.
     */
    int calculateSyncDelay_ms(LeaderInfo leaderInfo) {
        // Position 1 gives 0 delays and 0 ms. Position 4 gives 3 delays, so 3 * 20 = 60 ms, which
        // SyncBatcher adds to its 1000 ms base.
        int delays=  leaderInfo.getPositionInGroup() -1;
        return delays <= 0? 0:  (delays * DELAY_PER_FOLLOWER_MS);
    }

    @Override
    public void onLeaderHeadReport(String head) {
        LOG.debug("submit job to conditionally sync with leader");
        esActions.submit(flipperRepo.syncFromLeaderConditionally(head), "onLeaderheadReported");
    }

    public void close() {
        syncBatcher.cancel();
        if (scheduledHeadHashReports != null) {
            scheduledHeadHashReports.cancel(false);
            scheduledHeadHashReports = null;
        }
    }

}
