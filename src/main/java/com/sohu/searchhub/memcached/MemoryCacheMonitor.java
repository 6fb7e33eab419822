/*
 * Tracks keys of ManagedMemoryCache instances in consecutive ten-minute time slots, chosen by each
 * key's clean date. Once a slot's clean time has passed, all its keys are deleted from memcached.
 * addKey finds or creates the CacheKeySet for the cache, and that set moves the key into the slot
 * holding its date, creating slots as needed. The run loop wakes every minute and, for each cache,
 * polls expired slots off the front of its queue.
 */
package com.sohu.searchhub.memcached;

import com.sohu.searchhub.log.LoggerHelper;
import com.sohu.searchhub.util.FixedSizeQueue;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 监测ManagedMemoryCache，按Key的清除时间把Key归入时间段，定时删除已到清除时间的时间段中的所有Key，
 * 不尝试访问MemCached查看内容
 */
public class MemoryCacheMonitor extends Thread {

	/**
	 * This is the delay past a slot's end before its keys are deleted. With both constants at ten
	 * minutes, a key whose clean date falls at a slot's start is deleted about 20 minutes later,
	 * plus up to one minute for the scan.
	 */
	public static int MONITOR_CLEAN_PLUSTIME_MS = 10 * 60 * 1000;
	/** 时间段宽度 - 毫秒数 */
	public static int MONITOR_BUFFER_TIMEWIDTH_MS = 10 * 60 * 1000;
	/** 每个缓冲最多维持的时间段数量 */
	public static int MAX_BUFFER_SIZE = 100;
	/** 记录创建的时间，用于记录日志时计算相关时间的启示点 */
	protected static long startTime = System.currentTimeMillis();

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(60 * 1000);
				long s = (System.currentTimeMillis() - startTime) / 1000;
				LoggerHelper.kernelPrint(LoggerHelper.INFO, this,
						"run() Start maintain, second count " + s);
				for (Map.Entry<ManagedMemoryCache, CacheKeySet> entry : cacheMap
						.entrySet()) {
					ManagedMemoryCache cache = entry.getKey();
					CacheKeySet cacheSet = entry.getValue();
					cacheSet.deleteExpiredKeys(cache);
				}
			} catch (Exception e) {
				LoggerHelper.kernelPrint(LoggerHelper.ERROR, this,
						"run() Catch exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 缓冲名称对应的缓冲到缓冲的时间戳对应的Key
	 */
	protected Map<ManagedMemoryCache, CacheKeySet> cacheMap = new ConcurrentHashMap<ManagedMemoryCache, CacheKeySet>();

	/** 增加缓冲Key */
	public boolean addKey(ManagedMemoryCache cache, String key, Date cleanDate) {
		// Values with no clean date are not tracked, so the monitor never deletes their keys.
		if (cleanDate == null) {
			return false;
		}
		CacheKeySet keyset = cacheMap.get(cache);
		// double-check locking
		if (keyset == null) {
			// The map lookup takes no lock; it is repeated under the lock so that two threads
			// adding to a new cache do not each install a CacheKeySet.
			synchronized (cacheMap) {
				keyset = cacheMap.get(cache);
				if (keyset == null) {
					keyset = new CacheKeySet(cache);
					cacheMap.put(cache, keyset);
				}
			}
		}
		return keyset.addKey(key, cleanDate.getTime());
	}

	/** 用于存储给定缓冲的所有相关Key */
	protected class CacheKeySet {
		protected FixedSizeQueue<KeySetFragment> keySets = new FixedSizeQueue<KeySetFragment>(
				MAX_BUFFER_SIZE);
		protected ManagedMemoryCache cache;
		protected long timelineStart;
		/* readLock可以让内存中的数组不停的提供读服务，而writeLock在创建新的KeySetFragment时使用 */
		protected ReadWriteLock rwLock = new ReentrantReadWriteLock();

		public CacheKeySet(ManagedMemoryCache cache) {
			this.cache = cache;
		}

		public boolean addKey(String key, long time) {
			// 如果时间戳超出最后一个时间段，就从最后一个时间段之后开始向前检查
			long useTime = time;
			// A time past the last slot cannot have a slot yet, so the backward walk starts just
			// after the last slot's end.
			if (keySets != null && keySets.last() != null
					&& keySets.last().timelineEnd < time) {
				useTime = keySets.last().timelineEnd + 1;
			}
			while (true) {
				// Steps back one slot width at a time and drops the key from each earlier slot it
				// finds, so a re-stored key stays only in its newest slot. The walk stops at the
				// first lookup that finds no slot.
				useTime = useTime - MONITOR_BUFFER_TIMEWIDTH_MS;
				KeySetFragment ksf = getExistedFragment(useTime);
				if (ksf == null) {
					// Null means no slot could hold the time, so the key is not tracked.
					ksf = getFragment(time);
					if (ksf != null) {
						ksf.add(key);
						return true;
					} else {
						return false;
					}
				} else {
					// 避免在以前的时间段上，存在对应的Key
					ksf.remove(key);
				}
			}
		}

		/**
		 * 获得时间对应的KeySetFragment包含指定的时间戳。
		 * 
		 * @param time
		 * @return
		 */
		protected KeySetFragment getExistedFragment(long time) {
			KeySetFragment factFragment = null;
			rwLock.readLock().lock();
			int size = keySets.size();
			if (size != 0) {
				// Slots are contiguous and equal in width, so the index is the distance from the
				// first slot's start divided by the width. For example, 1,300,000 ms past that
				// start gives index 2.
				long offset = (time - keySets.first().timelineStart)
						/ MONITOR_BUFFER_TIMEWIDTH_MS;
				if (offset >= 0 && size > offset) {
					factFragment = keySets.get((int) offset);
				}
			}
			rwLock.readLock().unlock();
			return factFragment;
		}

		/**
		 * 获得另Fragment包含新的时间戳
		 * 
		 * @param newTime
		 * @return
		 */
		protected KeySetFragment getFragment(long newTime) {
			// The write lock is taken only when a slot is missing. The nested read lock inside
			// getExistedFragment is allowed because a ReentrantReadWriteLock writer may also take
			// the read lock.
			KeySetFragment factFragment = getExistedFragment(newTime);
			// 检测是否存在包含此时间戳Fragment
			if (factFragment == null) {
				// 先创建一个时间线到新的时间线为的新Fragment
				rwLock.writeLock().lock();
				// Another thread may have made the fragment while this one waited for the lock.
				factFragment = getExistedFragment(newTime);
				// 异常
				if (!keySets.isEmpty()
						&& newTime < keySets.first().timelineStart) {
					LoggerHelper.kernelPrint(
							LoggerHelper.ERROR, this,
							"getFragment() in cache " + cache.getCacheName()
									+ " new time < firstFragment timelineStart");
				}
				// Appends slots after the last one until one contains newTime or the 100-slot
				// queue is full, which yields null; at any time the slots cover at most 1000
				// minutes.
				while (factFragment == null && !keySets.isFull()) {
					KeySetFragment last = keySets.last();
					long start;
					if (last == null) {
						// 当创建第一个监控时间缓冲时，开始时间往以前移动一分钟
						start = System.currentTimeMillis()
								- 60000L;
					} else {
						start = last.timelineEnd;
					}
					KeySetFragment newFragment = new KeySetFragment(start + 1L);
					keySets.offer(newFragment);
					int s = (int) Math
							.floor((newFragment.timelineStart - startTime) * 1.0 / 1000);
					int e = (int) Math
							.floor((newFragment.timelineEnd - startTime) * 1.0 / 1000);
					LoggerHelper.kernelPrint(LoggerHelper.INFO, this,
							"getFragment() create new fragment " + s + "~" + e
									+ " in cache " + cache.getCacheName());
					if (newTime >= newFragment.timelineStart
							&& newTime <= newFragment.timelineEnd) {// 重新判断
						factFragment = newFragment;
						break;
					}
				}
				rwLock.writeLock().unlock();
			}
			return factFragment;
		}

		/** 针对当前缓冲，删除没有效的Key */
		public void deleteExpiredKeys(ManagedMemoryCache cache) {
			boolean more = true;
			KeySetFragment toDelFragment = null;
			int s, e;
			long currentTime = System.currentTimeMillis();
			while (more) {
				rwLock.writeLock().lock();
				more = !keySets.isEmpty(); // 如果队列为空终止循环
				if (more) {
					KeySetFragment first = keySets.first();
					if (currentTime > first.cleanTime) {
						// Only the head is tested; slots are in time order, so the first unexpired
						// one ends the pass.
						toDelFragment = keySets.poll();
					} else {
						s = (int) (first.timelineStart - startTime) / 1000;
						e = (int) (first.timelineEnd - startTime) / 1000;
						LoggerHelper.kernelPrint(LoggerHelper.INFO, this,
								"deleteExpiredKeys() current first fragment "
										+ s + "~" + e + " in cache "
										+ cache.getCacheName());
						toDelFragment = null;
						more = false;
					}
				}
				// The lock is released before the deletes so that adders are not blocked during
				// the memcached calls.
				rwLock.writeLock().unlock();
				if (toDelFragment != null) {
					// 删除Fragment中的所有Key
					toDelFragment.deleteAll(cache);
					toDelFragment = null;
				}
			}
		}
	}

	/** 用于记录一个时间段上存在的所有与缓冲Key */
	protected class KeySetFragment {
		long timelineStart;
		long timelineEnd;
		long cleanTime;
		protected HashSet<String> keySet = new HashSet<String>();

		public KeySetFragment(long timelineStart) {
			this.timelineStart = timelineStart;
			// Bounds are inclusive: a slot starting at S covers S to S+599999 and is cleaned after
			// S+1199999.
			timelineEnd = timelineStart + MONITOR_BUFFER_TIMEWIDTH_MS - 1L;
			cleanTime = timelineEnd + MONITOR_CLEAN_PLUSTIME_MS;
		}

		/**
		 * add, remove and deleteAll lock the slot itself because addKey changes slots while
		 * holding no lock on the queue.
		 */
		public synchronized boolean add(String key) {
			boolean ret = keySet.add(key);
			if (ret) {
				LoggerHelper.kernelPrint(
						LoggerHelper.TRACE, this,
						"add() add key " + key);
			}
			return ret;
		}

		public synchronized boolean remove(String key) {
			boolean ret = keySet.remove(key);
			if (ret) {
				LoggerHelper.kernelPrint(
						LoggerHelper.TRACE, this,
						"remove() remove key " + key);
			}
			return ret;
		}

		public synchronized void deleteAll(ManagedMemoryCache cache) {
			int n = keySet.size();
			int s = (int) (timelineStart - startTime) / 1000;
			int e = (int) (timelineEnd - startTime) / 1000;
			LoggerHelper.kernelPrint(LoggerHelper.INFO, this, "deleteAll() delete " + n
					+ " keys in cache " + cache.getCacheName() + " fragment "
					+ s + "~" + e);
			for (String key : keySet) {
				// Each delete result is only logged; a failed delete is not retried.
				boolean ret = cache.delete(key);
				LoggerHelper.kernelPrint(
						LoggerHelper.TRACE, this,
						"deleteAll() delete key " + key + ", return " + ret);
			}
		}
	}
}
