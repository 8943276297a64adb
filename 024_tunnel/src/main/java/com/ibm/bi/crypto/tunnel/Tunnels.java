/*
 * Caches one TCP tunnel session per parameters key and gives callers reference-counted wrappers
 * around it. tcpTunnelSession creates or reuses the entry inside ConcurrentHashMap.compute, marks
 * it active and adds one reference. Closing a wrapper removes one reference, and the session
 * itself is closed when the count reaches zero. A daemon thread, started when the class is
 * initialised, scans the cache every 500 ms. It drops entries whose session is closed, and closes
 * and drops those that have been inactive for at least their own period. Each entry also listens
 * to its session's activate and deactivate events to learn when inactivity began.
 */
package com.ibm.bi.crypto.tunnel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ibm.bi.crypto.tunnel.tcp.TcpTunnelSession;
import com.ibm.bi.crypto.tunnel.tcp.TcpTunnelSessionParams;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked"})
public class Tunnels {

  // Milliseconds the cleaner sleeps between passes, so a closed or expired session can stay cached
  // for up to about this long plus the time of one pass.
  public static final int TUNNELS_CLEANING_PERIOD = 500;

  // A single daemon thread, so the cleaner runs passes one at a time and does not keep the JVM
  // alive.
  private static final ExecutorService CLEANER_EXECUTOR_SERVICE =
      Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("TUNNELS CLEANER-%d").setDaemon(true).build());
  private static final Logger LOG = LoggerFactory.getLogger(Tunnels.class);
  // Each entry holds the session, its reference count and its inactivity timestamp; lookups and
  // the cleaner both change entries only through compute.
  private static final Map<TcpTunnelSessionParams, TunnelSessionCacheEntry<TcpTunnelSession>> TCP_TUNNEL_SESSIONS =
      new ConcurrentHashMap<>();

  static {
    // Submitted once per class load, so there is only one cleaner loop.
    CLEANER_EXECUTOR_SERVICE.submit(() -> {

      try {

        while (true) {
          Thread.sleep(Tunnels.TUNNELS_CLEANING_PERIOD);

          for (TcpTunnelSessionParams sessionParams : TCP_TUNNEL_SESSIONS.keySet()) {
            // compute is atomic per key, so this check cannot interleave with tcpTunnelSession
            // creating or borrowing the same entry; returning null removes the mapping.
            TCP_TUNNEL_SESSIONS.compute(sessionParams, (sessionParams1, tunnelSessionCacheEntry) -> {

              if (tunnelSessionCacheEntry.tunnelSession().isClosed()) {
                LOG.info("THREAD {} at {}: EVACUATING CLOSED SESSION {} FROM TCP TUNNEL SESSIONS CACHE",
                    Thread.currentThread().getName(), LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME),
                    tunnelSessionCacheEntry.tunnelSession());
                return null;
              }

              // Only entries marked inactive can expire: with a period of 1,800,000 ms, an entry
              // marked inactive at time t is closed on the first pass at or after t + 1,800,000.
              if (tunnelSessionCacheEntry.hasBeenInactiveForMaxInactivityPeriod()) {
                LOG.info("THREAD {} at {}: CLOSING AND EVACUATING INACTIVE SESSION {} FROM TCP TUNNEL SESSIONS CACHE",
                    Thread.currentThread().getName(), LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME),
                    tunnelSessionCacheEntry.tunnelSession());
                try {
                  tunnelSessionCacheEntry.tunnelSession().close();
                } catch (TunnelException e) {
                  LOG.error("THREAD {} at {}: COULD NOT CLOSE TCP TUNNEL SESSION {}",
                      Thread.currentThread().getName(), LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME),
                      tunnelSessionCacheEntry.tunnelSession());
                  return null;
                } finally {
                  // Because this finally returns null, the entry is removed whatever close does,
                  // and any exception thrown by close is discarded.
                  return null;
                }
              }

              return tunnelSessionCacheEntry;
            });

          }

        }

      } catch (Exception e) {
        // Any exception that escapes the loop is logged here, and the task then ends, so no
        // further cleaning passes run.
        LOG.error("THREAD {}: TCP TUNNEL SESSIONS CLEANER ERROR ", Thread.currentThread().getName(), e);
      }

    });

  }


  // Returns a new wrapper on every call, each counting as one reference; each close of a wrapper
  // releases one reference.
  public static TunnelSession tcpTunnelSession(TcpTunnelSessionParams sessionParams) {

    LOG.info("THREAD {}: RETRIEVING TCP TUNNEL SESSION FOR PARAMS {}", Thread.currentThread().getName(), sessionParams);

    TunnelSessionCacheEntry<TcpTunnelSession> sessionCacheEntry =
        TCP_TUNNEL_SESSIONS.compute(sessionParams, (params, tunnelSessionCacheEntry) -> {

          // A new entry comes back already borrowed once and not marked inactive, so the cleaner
          // leaves it alone until its session reports a deactivation.
          if (tunnelSessionCacheEntry == null) {
            return newTcpTunnelSession(sessionParams);
          }

          // Locks the same monitor as CachedTunnelSession.close, so a borrow cannot slip between a
          // wrapper's final decrement and its close of the session.
          synchronized (tunnelSessionCacheEntry.refCount) {
          // the tunnel is stored but closed, re-create it and return
          if (tunnelSessionCacheEntry.tunnelSession().isClosed()) {
            // The replacement entry starts with a fresh reference count of one; wrappers of the
            // closed session keep the old count.
            return newTcpTunnelSession(sessionParams);
          }

          // else, simply extract and mark as active
          tunnelSessionCacheEntry.markActive();
          tunnelSessionCacheEntry.borrowTunnelSession();

          return tunnelSessionCacheEntry;
          }

        });

    // The borrow happens inside compute, so a new entry already counts this caller.
    return new CachedTunnelSession(sessionCacheEntry.tunnelSession(), sessionCacheEntry.refCount);
  }

  // Builds an entry whose reference count is one, for the caller that triggered its creation.
  private static TunnelSessionCacheEntry<TcpTunnelSession> newTcpTunnelSession(TcpTunnelSessionParams sessionParams) {
    LOG.info("THREAD {}: CREATING A NEW TCP TUNNEL SESSION FOR PARAMS {}", Thread.currentThread().getName(),
        sessionParams);
    TunnelSessionCacheEntry<TcpTunnelSession> sessionCacheEntry = new TunnelSessionCacheEntry<>();
    sessionCacheEntry.maxInactivityPeriod = sessionParams.maxInactivityPeriod();
    // The entry is passed to the session as its events listener, so the session's activate and
    // deactivate callbacks move this entry's inactivity timestamp.
    sessionCacheEntry.tunnelSession = new TcpTunnelSession(sessionParams, sessionCacheEntry);
    sessionCacheEntry.borrowTunnelSession();
    return sessionCacheEntry;
  }


  // Delegates every query to the shared session; only close differs, by releasing a reference
  // instead of closing at once.
  static class CachedTunnelSession implements TunnelSession {

    private final static Logger LOGGER = LoggerFactory.getLogger(CachedTunnelSession.class);

    final TunnelSession tunnelSession;
    private final AtomicInteger refCounter;

    public CachedTunnelSession(TunnelSession tunnelSession, AtomicInteger refCount) throws TunnelException {
      this.tunnelSession = tunnelSession;
      this.refCounter = refCount;
    }

    @Override
    public void close() throws Exception {
      synchronized (refCounter) {
      // Example: two callers share a session, so the count is 2; the first close drops it to 1 and
      // only logs, the second drops it to 0 and closes the session.
      if (refCounter.decrementAndGet() == 0) {
        LOGGER.info("Thread {} is closing cached session {}", Thread.currentThread().getName(), tunnelSession);
        tunnelSession.close();
      } else {
        LOGGER.info("Thread {} could not close cached session {} because it is still referenced by {} referees",
            Thread.currentThread().getName(),
            tunnelSession, this.refCounter.get());
      }
      }
    }

    @Override
    public String localHostname() {
      return tunnelSession.localHostname();
    }

    @Override
    public int localPort() {
      return tunnelSession.localPort();
    }

    @Override
    public boolean isActive() {
      return tunnelSession.isActive();
    }

    @Override
    public boolean isClosed() {
      return tunnelSession.isClosed();
    }

    @Override
    public TunnelSessionStatus status() {
      return tunnelSession.status();
    }
  }

  // Cache value pairing a session with its shared reference count and the time at which it last
  // became inactive.
  private static class TunnelSessionCacheEntry<T extends TunnelSession> implements TunnelSessionEventsListener {

    /**
     * Guards lastInactivityTime so each check reads it together with the related comparison.
     */
    private final Object activityLock = new Object();
    private final AtomicInteger refCount = new AtomicInteger();
    private T tunnelSession;
    private long maxInactivityPeriod;
    /**
     * -1 means active; any other value is the System.currentTimeMillis() reading taken when the
     * session went inactive.
     */
    private volatile long lastInactivityTime = -1;

    private void markActive() {
      synchronized (activityLock) {
        LOG.info("THREAD {} at {}: MARK ACTIVE TCP TUNNEL SESSION {}", Thread.currentThread().getName(),
            LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME), this.tunnelSession);
        this.lastInactivityTime = -1;
      }
    }

    private void markInactive() {
      synchronized (activityLock) {
        LOG.info("THREAD {} at {}: MARK INACTIVE TCP TUNNEL SESSION {}", Thread.currentThread().getName(),
            LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME), this.tunnelSession);
        this.lastInactivityTime = System.currentTimeMillis();
      }
    }

    public boolean isActive() {
      synchronized (activityLock) {
        return lastInactivityTime == -1;
      }
    }

    /**
     * Example: with maxInactivityPeriod 1000 and inactivity that began at 5000, this returns false
     * at 5999 and true from 6000 on; an active entry always returns false.
     */
    public boolean hasBeenInactiveForMaxInactivityPeriod() {
      synchronized (activityLock) {
        return isActive() ? false : (System.currentTimeMillis() - lastInactivityTime) >= maxInactivityPeriod;
      }
    }

    public T tunnelSession() {
      return tunnelSession;
    }

    /**
     * Adds a reference without taking the refCount monitor itself; the shown callers either hold
     * that monitor or have just created the entry.
     */
    public T borrowTunnelSession() {
      refCount.incrementAndGet();
      return tunnelSession;
    }

    @Override
    public void onSessionClose(TunnelSession closedTunnelSession) {
      // NOTHING FOR NOW
    }

    @Override
    public void onSessionActivate(TunnelSession activatedTunnelSession) {
      markActive();
    }

    @Override
    public void onSessionDeactivate(TunnelSession deactivatedTunnelSession) {
      markInactive();
    }
  }

}
