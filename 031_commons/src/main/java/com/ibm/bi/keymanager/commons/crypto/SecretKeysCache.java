/*
 * Holds secret keys in a process-wide map for a limited time and hands back a Hashes.sha256 digest
 * of the key bytes as the lookup id. A daemon task started when the class loads runs every 500 ms.
 * It flags each entry past its deadline as expired, wipes the key through Keys.maskSecretKey, and
 * removes the entry. get returns null for unknown or expired ids, so a key can disappear between
 * two calls.
 */
package com.ibm.bi.keymanager.commons.crypto;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import static com.ibm.bi.keymanager.commons.crypto.Hashes.sha256;
import static com.ibm.bi.keymanager.commons.crypto.Keys.maskSecretKey;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class SecretKeysCache {
	private SecretKeysCache() {
	}

	/**
	 * Array keys compare by identity here, so an equal but distinct id array misses a direct
	 * lookup; get compensates with a content scan.
	 */
	private static final Map<byte[], Entry> cache = new ConcurrentHashMap<>();

	static {
		//cache cleaner: marks expired entries and masks their keys
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
			Thread t = new Thread(r);
			// As a daemon thread, the cleaner does not keep the JVM alive.
			t.setDaemon(true);
			return t;
		});
		Runnable passwordsCacheCleaner = () -> cache.forEach((key, skEntry) -> {
			if (!skEntry.expired) {
				if (System.currentTimeMillis() >= skEntry.expiresAtMillis) {
					// The volatile flag lets get on another thread refuse the entry as soon as
					// wiping starts, before the removal happens.
					skEntry.expired = true;
					maskSecretKey(skEntry.secretKey);
					cache.remove(key);
				}
			}
		});
		scheduler.scheduleAtFixedRate(passwordsCacheCleaner, 0L, 500L, MILLISECONDS);
	}

	public static byte[] cache(SecretKey secretKey, int cachetimeout, TimeUnit unit) {
		byte[] keyId = sha256(secretKey.getEncoded());
		// For example, a timeout of 5 SECONDS sets the deadline to now + 5000 ms; because the
		// cleaner runs every 500 ms, the entry can live up to about 500 ms longer.
		cache.put(keyId, new Entry(secretKey, System.currentTimeMillis() + unit.toMillis(cachetimeout)));
		return keyId;
	}

	public static SecretKey get(byte[] secretKeyId) {
		// A direct hit happens only with the very array that cache returned; any other array is
		// found by the Arrays.equals scan below, which costs time proportional to the cache size.
		Entry entry = cache.get(secretKeyId);
		if (entry == null) {
			for (Map.Entry<byte[], Entry> e : cache.entrySet()) {
				if (Arrays.equals(e.getKey(), secretKeyId)) {
					entry = e.getValue();
					break;
				}
			}
		}
		if (entry == null || entry.expired) return null;
		return entry.secretKey;
	}

	private static class Entry {
		public final SecretKey secretKey;
		public volatile long expiresAtMillis;
		public volatile boolean expired;

		private Entry(SecretKey secretKey, long expiresAtMillis) {
			this.secretKey = secretKey;
			this.expiresAtMillis = expiresAtMillis;
		}
	}
}
