/*
 * Keyed Commons Pool object pool that also tracks how long each borrowed object has been out and
 * forcibly invalidates objects held longer than maxEvictableActiveTimeMillis. borrowObject stamps
 * the borrow time in activeObjectRegister, returnObject marks the record idle with -1, and
 * invalidateObject drops it. The overdue scan runs inside evict, which the base pool's eviction
 * timer calls. Tracking is off whenever the limit is zero or negative, and the default is -1.
 */
package com.sohu.searchhub.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

public class GenericKeyedObjectMonitoringPool extends GenericKeyedObjectPool {
	public static final long DEFAULT_MAX_EVICTABLE_ACTIVE_TIME_MILLIS = -1L;
	private long _maxEvictableActiveTimeMillis;

	public long getMaxEvictableActiveTimeMillis() {
		return _maxEvictableActiveTimeMillis;
	}

	public void setMaxEvictableActiveTimeMillis(
			long _maxEvictableActiveTimeMillis) {
		this._maxEvictableActiveTimeMillis = _maxEvictableActiveTimeMillis;
	}

	private Logger logger = Logger.getLogger(this.getClass());
	/**
	 * Keyed by the pooled object itself through its equals and hashCode; a returned object keeps
	 * its entry with activeTime -1, and that entry is reused on the next borrow.
	 */
	private ConcurrentHashMap<Object, ObjectRecord> activeObjectRegister;
	/**
	 * Milliseconds of eviction intervals added up since the last overdue scan.
	 */
	private long timeCounter = 0;

	public GenericKeyedObjectMonitoringPool() {
		this._maxEvictableActiveTimeMillis = DEFAULT_MAX_EVICTABLE_ACTIVE_TIME_MILLIS;
		this.activeObjectRegister = new ConcurrentHashMap<Object, ObjectRecord>();
	}

	public GenericKeyedObjectMonitoringPool(KeyedPoolableObjectFactory factory) {
		super(factory);
		this._maxEvictableActiveTimeMillis = DEFAULT_MAX_EVICTABLE_ACTIVE_TIME_MILLIS;
		this.activeObjectRegister = new ConcurrentHashMap<Object, ObjectRecord>();
	}

	public GenericKeyedObjectMonitoringPool(KeyedPoolableObjectFactory factory,
			Config config) {
		super(factory, config);
		// Only this constructor takes the limit from the subclass Config; the shorter constructors
		// use the -1 default, which leaves monitoring off.
		this._maxEvictableActiveTimeMillis = config.maxEvictableActiveTimeMillis;
		this.activeObjectRegister = new ConcurrentHashMap<Object, ObjectRecord>();
	}

	public GenericKeyedObjectMonitoringPool(KeyedPoolableObjectFactory factory,
			int maxActive, byte whenExhaustedAction, long maxWait, int maxIdle,
			int maxTotal, int minIdle, boolean testOnBorrow,
			boolean testOnReturn, long timeBetweenEvictionRunsMillis,
			int numTestsPerEvictionRun, long minEvictableIdleTimeMillis,
			boolean testWhileIdle, long maxEvictableActiveTimeMillis,
			boolean lifo) {
		super(factory, maxActive, whenExhaustedAction, maxWait, maxIdle,
				maxTotal, minIdle, testOnBorrow, testOnReturn,
				timeBetweenEvictionRunsMillis, numTestsPerEvictionRun,
				minEvictableIdleTimeMillis, testWhileIdle, lifo);
		this._maxEvictableActiveTimeMillis = maxEvictableActiveTimeMillis;
		this.activeObjectRegister = new ConcurrentHashMap<Object, ObjectRecord>();
	}

	@Override
	public Object borrowObject(Object key) throws Exception {
		Object returnedObject = super.borrowObject(key);
		if (_maxEvictableActiveTimeMillis > 0) {
			ObjectRecord objectRecord = activeObjectRegister
					.get(returnedObject);
			// The first borrow of an object creates its record; later borrows only refresh the
			// timestamp.
			if (objectRecord == null) {
				objectRecord = new ObjectRecord();
				objectRecord.key = key;
				objectRecord.obj = returnedObject;
				activeObjectRegister.put(objectRecord.obj, objectRecord);
			}
			objectRecord.activeTime = System.currentTimeMillis();
		}
		return returnedObject;
	}

	@Override
	public void returnObject(Object key, Object obj) throws Exception {
		super.returnObject(key, obj);
		if (_maxEvictableActiveTimeMillis > 0) {
			// -1 marks the object as not borrowed, so the evict scan, which only considers
			// activeTime > 0, skips it.
			ObjectRecord objectRecord = activeObjectRegister.get(obj);
			if (objectRecord != null)
				objectRecord.activeTime = -1L;
		}
	}

	@Override
	public void invalidateObject(Object key, Object obj) throws Exception {
		super.invalidateObject(key, obj);
		if (_maxEvictableActiveTimeMillis > 0) {
			// Removing the record stops overdue checks for an object the pool has destroyed.
			ObjectRecord objectRecord = activeObjectRegister.remove(obj);
			if (objectRecord != null)
				objectRecord.activeTime = -1L;
		}
	}

	@Override
	public void evict() throws Exception {
		super.evict();

		// Take back objects that have been borrowed for too long
		if (_maxEvictableActiveTimeMillis > 0) {
			// Counts elapsed time in steps of the eviction interval so the full scan runs about
			// once per limit. With a 2000 ms interval and a 3000 ms limit, the counter goes 2000,
			// then 4000 (scan, keeps 1000), then 3000 (scan, keeps 0).
			timeCounter += getTimeBetweenEvictionRunsMillis();
			if (timeCounter >= _maxEvictableActiveTimeMillis) {
				timeCounter -= _maxEvictableActiveTimeMillis;

				// Anything borrowed before this instant has been out longer than the limit; with a
				// limit of 60000 and a current time of 100000, objects borrowed before 40000 are
				// overdue.
				long overDueTime = System.currentTimeMillis()
						- _maxEvictableActiveTimeMillis;
				for (Map.Entry<Object, ObjectRecord> objectRecordEntry : activeObjectRegister.entrySet()) {
					ObjectRecord objectRecord = objectRecordEntry.getValue();
					if (objectRecord.activeTime > 0
							&& objectRecord.activeTime < overDueTime) {
						// ConcurrentHashMap iteration tolerates removal during the loop; the
						// record is removed before invalidateObject, whose own remove then finds
						// nothing.
						activeObjectRegister.remove(objectRecordEntry.getKey());
						this.invalidateObject(objectRecord.key,
								objectRecord.obj);
						logger.warn("MonitoringPool: Take back an active-timeout object forcely for Key "
								+ objectRecord.key.toString());
					}
				}
			}
		}
	}

	/**
	 * Per-object borrow record: the pool key needed to invalidate the object, the object itself,
	 * and the last borrow time in ms, or -1 once returned.
	 */
	private class ObjectRecord {
		Object key;
		Object obj;
		long activeTime;
	}

	/**
	 * Adds the active-time limit to the base pool settings; its default of -1 disables monitoring.
	 */
	public static class Config extends GenericKeyedObjectPool.Config {
		public long maxEvictableActiveTimeMillis = DEFAULT_MAX_EVICTABLE_ACTIVE_TIME_MILLIS;
	}
}
