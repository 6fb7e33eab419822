/*
 * MemoryCache whose stored keys are also registered, by the value's clean date, with one
 * MemoryCacheMonitor that all instances share and that starts when the class loads. The monitor
 * later calls delete for each key whose time slot has expired.
 */
package com.sohu.searchhub.memcached;

/**
 * 受监测的缓冲，每一个存储到Memcached中的Key会根据Key对应的{@link MemoryCacheable}的getCleanDate()
 * 来决定清除在当前缓冲中存储的Key值. 但是此Cache类型并未给Key对应的Value设置合适的Expire时间，
 * 因此需要自行赋值。
 */
public class ManagedMemoryCache extends MemoryCache {
	protected static MemoryCacheMonitor monitor = new MemoryCacheMonitor();
	static {
		monitor.start();
	}

	public ManagedMemoryCache(String cacheName) {
		super(cacheName);
	}

	public boolean store(String key, MemoryCacheable value) {
		boolean result = super.store(key, value);
		// The key is registered whenever the value is non-null, whatever set returned.
		if (value != null)
			monitor.addKey(this, key, value.getCleanDate());
		return result;
	}

	/**
	 * ManagedMemoryCache的特殊之处在于受Monitor管理，因此可以删除单个的Key<br>
	 * 调用此方法前，需要清楚的是此方法只删除Memcached上对应的数据，并不删除Monitor管理的Key记录<br>
	 */
	protected boolean delete(String key) {
		if (key != null) {
			return client.delete(key);
		}
		return false;
	}
}
