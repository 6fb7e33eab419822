/*
 * Runs MemoryCache and ManagedMemoryCache against a live memcached named by the memcached.address
 * property; settings fails the whole class when it is unset. Value carries a text and clean and
 * expire dates counted from its creation. The tests check expiry by expire date and null keys,
 * that MemoryCacheMonitor.addKey records keys added at the same moment by two threads and keys at
 * a fragment's end, and that deleteExpiredKeys removes only keys whose clean date has passed,
 * including a key stored again with a later clean date. settings shrinks the monitor's static
 * timing fields before any test runs.
 */
package com.sohu.searchhub.memcached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against the memcached server named by the system property memcached.address (host:port).
 */
public class MemoryCacheTest {

	static String address;

	static class Value implements MemoryCacheable {
		private static final long serialVersionUID = 1L;
		final String text;
		final Date cleanDate;
		final Date expireDate;
		boolean fromCache;

		Value(String text, long cleanInMs, long expireInMs) {
			this.text = text;
			this.cleanDate = new Date(System.currentTimeMillis() + cleanInMs);
			this.expireDate = new Date(System.currentTimeMillis() + expireInMs);
		}

		public boolean isFromCache() {
			return fromCache;
		}

		public void setFromCache(boolean fromCache) {
			this.fromCache = fromCache;
		}

		public Date getCleanDate() {
			return cleanDate;
		}

		public Date getExpireDate() {
			return expireDate;
		}
	}

	@BeforeClass
	public static void settings() {
		address = System.getProperty("memcached.address");
		// A value beginning with "$" is refused as well as a missing one or one without a colon.
		assertTrue("set -Dmemcached.address=host:port of a running memcached", address != null && address.contains(":")
				&& !address.startsWith("$"));
		// These fields are static, so the shortened values apply to every monitor in the JVM, and
		// they are set before any cache is created.
		MemoryCacheMonitor.MONITOR_BUFFER_TIMEWIDTH_MS = 1000;
		MemoryCacheMonitor.MONITOR_CLEAN_PLUSTIME_MS = 0;
	}

	static String text(MemoryCacheable value) {
		// Only Value objects are stored, so the cast holds; a null load stays null.
		return value == null ? null : ((Value) value).text;
	}

	@Test
	public void storesAndLoadsUntilTheExpireDate() throws Exception {
		MemoryCache cache = new MemoryCache("plain");
		cache.initialize(address);
		String key = "plain-" + System.nanoTime();
		// "kept" expires after 60 seconds and "short" after 3, so after the 4.5-second sleep only
		// "kept" can still be loaded.
		assertTrue(cache.store(key, new Value("kept", 0, 60000)));
		assertTrue(cache.store(key + "-short", new Value("short", 0, 3000)));
		assertEquals("kept", text(cache.load(key)));
		assertEquals("short", text(cache.load(key + "-short")));
		// A null key is refused on store and gives null on load.
		assertFalse(cache.store(null, new Value("x", 0, 1000)));
		assertNull(cache.load(null));
		Thread.sleep(4500);
		assertNull(cache.load(key + "-short"));
		assertEquals("kept", text(cache.load(key)));
	}

	@Test
	public void keysStoredTogetherOrAtAFragmentsEndAreTracked() throws Exception {
		final ManagedMemoryCache cache = new ManagedMemoryCache("fragments");
		final Date cleanDate = new Date(System.currentTimeMillis() + 5000);
		// In each of 100 rounds, a barrier releases two threads to call addKey on a fresh monitor
		// with the same clean date at once; both calls must return true every round.
		for (int round = 0; round < 100; round++) {
			final MemoryCacheMonitor monitor = new MemoryCacheMonitor();
			final CyclicBarrier start = new CyclicBarrier(2);
			final List<Boolean> added = new CopyOnWriteArrayList<Boolean>();
			Thread other = new Thread() {
				public void run() {
					try {
						start.await();
						// Exceptions are swallowed here, so a failure shows up as a missing entry
						// in added.
						added.add(monitor.addKey(cache, "other", cleanDate));
					} catch (Exception e) {
					}
				}
			};
			other.start();
			start.await();
			added.add(monitor.addKey(cache, "this", cleanDate));
			other.join();
			assertEquals("round " + round, Arrays.asList(true, true), added);
		}

		MemoryCacheMonitor monitor = new MemoryCacheMonitor();
		assertTrue(monitor.addKey(cache, "near", cleanDate));
		// cacheMap is keyed by the cache instance, and keySets is ordered so that last() is the
		// latest fragment.
		MemoryCacheMonitor.CacheKeySet keys = monitor.cacheMap.get(cache);
		// the last millisecond of the fragment after the last one
		assertTrue(monitor.addKey(cache, "end", new Date(keys.keySets.last().timelineEnd + 1000)));
		// The fragment that takes "end" has become the last one, and it holds the key.
		assertTrue(keys.keySets.last().keySet.contains("end"));
	}

	@Test
	public void theMonitorDeletesKeysWhoseCleanTimeHasPassed() throws Exception {
		ManagedMemoryCache cache = new ManagedMemoryCache("managed");
		cache.initialize(address);
		String prefix = "managed-" + System.nanoTime();
		// "early" and the first "moved" have a clean date 100 ms ahead; "late" has one 5 seconds
		// ahead, and all three expire after 60 seconds.
		assertTrue(cache.store(prefix + "-early", new Value("early", 100, 60000)));
		assertTrue(cache.store(prefix + "-moved", new Value("moved", 100, 60000)));
		assertTrue(cache.store(prefix + "-late", new Value("late", 5000, 60000)));
		// stored again with a later clean date, it leaves the early fragment
		assertTrue(cache.store(prefix + "-moved", new Value("moved", 5000, 60000)));
		// 1500 ms is well past the 100 ms clean dates but short of the 5000 ms ones.
		Thread.sleep(1500);

		MemoryCacheMonitor.CacheKeySet keys = ManagedMemoryCache.monitor.cacheMap.get(cache);
		assertNotNull(keys);
		// deleteExpiredKeys is called directly rather than waiting for the monitor's own cycle.
		keys.deleteExpiredKeys(cache);
		assertNull(cache.load(prefix + "-early"));
		assertEquals("moved", text(cache.load(prefix + "-moved")));
		assertEquals("late", text(cache.load(prefix + "-late")));
	}
}
