/*
 * Checks that GenericKeyedObjectMonitoringPool destroys an object kept borrowed longer than
 * maxEvictableActiveTimeMillis. Eviction runs every 100 ms with idle eviction switched off by -1
 * and a 300 ms active limit; one object stays borrowed while another is returned, borrowed again
 * and returned, and the factory records each destroyed object.
 */
package com.sohu.searchhub.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.junit.Test;

public class GenericKeyedObjectMonitoringPoolTest {

	@Test
	public void objectsBorrowedTooLongAreTakenBack() throws Exception {
		final List<Object> destroyed = new CopyOnWriteArrayList<Object>();
		GenericKeyedObjectMonitoringPool.Config config = new GenericKeyedObjectMonitoringPool.Config();
		config.maxActive = 5;
		config.timeBetweenEvictionRunsMillis = 100;
		config.minEvictableIdleTimeMillis = -1;
		config.maxEvictableActiveTimeMillis = 300;
		GenericKeyedObjectMonitoringPool pool = new GenericKeyedObjectMonitoringPool(new BaseKeyedPoolableObjectFactory() {
			public Object makeObject(Object key) {
				return new Object();
			}

			public void destroyObject(Object key, Object obj) {
				destroyed.add(obj);
			}
		}, config);

		Object kept = pool.borrowObject("k");
		Object returned = pool.borrowObject("k");
		pool.returnObject("k", returned);
		Thread.sleep(200);
		Object fresh = pool.borrowObject("k");
		// The returned idle object is handed out again instead of a new one being made.
		assertEquals(returned, fresh);
		pool.returnObject("k", fresh);

		long end = System.currentTimeMillis() + 3000;
		while (destroyed.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The extra wait checks that no further object is destroyed, in particular not the one
		// returned shortly after borrowing.
		Thread.sleep(500);
		assertEquals(1, destroyed.size());
		assertTrue(destroyed.contains(kept));
		// The object taken back no longer counts as active, and the returned one remains as the
		// only idle object.
		assertEquals(0, pool.getNumActive("k"));
		assertEquals(1, pool.getNumIdle("k"));
		pool.close();
	}
}
