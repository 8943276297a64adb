package com.ibm.bi.keymanager.commons.crypto.passwords;

import static com.ibm.bi.keymanager.commons.crypto.passwords.Util.maskStringContent;
import static java.util.Objects.requireNonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PasswordsSealing {

  private static final Map<String, PasswordCache> cache = new ConcurrentHashMap<>();

  private PasswordsSealing() {
    // No instantiation case
  }

  static {
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
      Thread thread = Executors.defaultThreadFactory().newThread(r);
      thread.setDaemon(true);
      return thread;
    });
    Runnable passwordsCacheCleaner = () -> cache.forEach((key, passwordCache) -> passwordCache.tryToCheckExpiration());
    scheduler.scheduleAtFixedRate(passwordsCacheCleaner, 0, 500, TimeUnit.MILLISECONDS);
  }

  public static String seal(String unsealedPassword, SealingEngine sealingEngine) {
    requireNonNull(unsealedPassword);
    requireNonNull(sealingEngine);
    return sealingEngine.seal(unsealedPassword);
  }

  /**
   * Returns an unsealed password in memory for a certain time, only accesible as a String
   */
  public static String unseal(String sealedPassword, int cacheLifetime, TimeUnit unit, SealingEngine sealingEngine) {
    try {
      return passwordCache(sealedPassword, cacheLifetime, unit, sealingEngine).password();
    } catch (IllegalStateException e) {
      return passwordCache(sealedPassword, cacheLifetime, unit, sealingEngine).password();
    }
  }
  
  /**
   * Returns an unsealed password in memory for a certain time as a PasswordResource instance. It enables automatic password resource managing
   * using try with resources.
   */
  public static PasswordResource unsealToPasswordResource(String sealedPassword, int cacheLifetime, TimeUnit unit, SealingEngine sealingEngine) {
    try {
      return new PasswordResource(passwordCache(sealedPassword, cacheLifetime, unit, sealingEngine).password());
    } catch (IllegalStateException e) {
      return new PasswordResource(passwordCache(sealedPassword, cacheLifetime, unit, sealingEngine).password());
    }
  }

  private static PasswordCache passwordCache(String sealedPassword, int cacheLifetime, TimeUnit unit, SealingEngine sealingEngine) {
    requireNonNull(sealedPassword);
    requireNonNull(unit);
    requireNonNull(sealingEngine);

    PasswordCache passwordCache = cache.get(sealedPassword);
    if (passwordCache == null || passwordCache.expired()) {
      String unsealed = sealingEngine.unseal(sealedPassword);
      passwordCache = new PasswordCache(unsealed, System.currentTimeMillis() + unit.toMillis(cacheLifetime));
      cache.put(sealedPassword, passwordCache);
    }
    return passwordCache;
  }

  /**
   * Returns an unsealed password in memory for a certain time, only accesible as a char array
   */
  public static char[] unsealToCharArray(String sealedPassword, int cacheLifetime, TimeUnit unit, SealingEngine sealingEngine) {
    try {
      return passwordCache(sealedPassword, cacheLifetime, unit, sealingEngine).passwordAsCharArray();
    } catch (IllegalStateException e) {
      return passwordCache(sealedPassword, cacheLifetime, unit, sealingEngine).passwordAsCharArray();
    }
  }

  static class PasswordCache {
    final String password;
    private final long expiresAtMillis;
    private final Lock passwordReadLock = new ReentrantLock();
    private volatile boolean expired;

    private PasswordCache(String password, long expiresAtMillis) {
      this.password = password;
      this.expiresAtMillis = expiresAtMillis;
    }

    public boolean expired() {
      passwordReadLock.lock();
      try {
        if (!expired && System.currentTimeMillis() >= expiresAtMillis) {
          maskStringContent(password); // Mask remaining password
          expired = true;

        }
        return expired;
      } finally {
        passwordReadLock.unlock();
      }
    }

    public void tryToCheckExpiration() {
      if (passwordReadLock.tryLock()) {
        try {
          if (!expired && System.currentTimeMillis() >= expiresAtMillis) {
            maskStringContent(password); // Mask remaining password
            expired = true;
          }
        } finally {
          passwordReadLock.unlock();
        }
      } // else do nothing we will wait for the next scheduled verification time
    }

    public String password() {
      passwordReadLock.lock();
      try {
        if (expired) {
          throw new IllegalStateException("password expired right before copying");
        }
        // we make a copy of the password to avoid a situation where the password gets masked right as we read it
        return new String(password.toCharArray());
      } finally {
        passwordReadLock.unlock();
      }
    }

    public char[] passwordAsCharArray() {
      passwordReadLock.lock();
      try {
        if (expired) {
          throw new IllegalStateException("password expired right before copying");
        }
        // we make a copy of the password to avoid a situation where the password gets masked right as we read it
        return password.toCharArray();
      } finally {
        passwordReadLock.unlock();
      }
    }
  }
}
