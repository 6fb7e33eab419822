/*
 * Builds a Pipeline with a worker module "work" and a waiter module "wait", whose processWorkItem
 * overrides record what they handled in done. The test checks routing by module name, refusal for
 * an unknown name, the worker's queue limit while it is busy, that the waiter releases items when
 * they are due or when they are completed and the waiter is woken, and that nothing is processed
 * after stopAll. Items order by expire time, then by name.
 */
package com.sohu.searchhub.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PipelineTest {

	static class Item implements PriorityQueueable {
		final String name;
		final long expireTime;
		/**
		 * Volatile because the test thread sets it and the waiter thread reads it.
		 */
		volatile boolean completed;
		CountDownLatch hold;

		Item(String name, long dueInMs) {
			this.name = name;
			this.expireTime = System.currentTimeMillis() + dueInMs;
		}

		public int compareTo(PriorityQueueable o) {
			int byTime = Long.valueOf(expireTime).compareTo(o.getExpireTime());
			// The name breaks ties so that two items with the same expire time do not compare as
			// equal; the other item must be an Item.
			return byTime != 0 ? byTime : name.compareTo(((Item) o).name);
		}

		public boolean isCompleted() {
			return completed;
		}

		public long getExpireTime() {
			return expireTime;
		}

		public long getLeftTimeBeforeExpired() {
			return expireTime - System.currentTimeMillis();
		}

		public String toString() {
			return name;
		}
	}

	final BlockingQueue<String> done = new LinkedBlockingQueue<String>();

	@Test
	public void modulesProcessTheItemsSentToThemByName() throws Exception {
		Pipeline<Item> pipeline = new Pipeline<Item>();
		// Blocking items on the latch lets the test hold the single worker busy: with it held, one
		// more item is accepted and the next is refused.
		assertTrue(pipeline.addPipelineModule(new LinkedListWorkerTask<Item>(pipeline, "work", 1, 1) {
			public void processWorkItem(Item item) {
				if (item.hold != null) {
					try {
						item.hold.await();
					} catch (InterruptedException e) {
						return;
					}
				}
				done.add("work " + item.name);
			}
		}));
		assertTrue(pipeline.addPipelineModule(new PriorityQueueWaiterTask<Item>(pipeline, "wait") {
			public void processWorkItem(Item item) {
				// "due" means that at most MINIMUM_WAIT_TIME was left when the item was processed;
				// otherwise it is "early".
				done.add("wait " + item.name + (item.getLeftTimeBeforeExpired() <= WaiterThread.MINIMUM_WAIT_TIME ? " due" : " early"));
			}
		}));
		pipeline.startAll();

		assertTrue(pipeline.sendWorkitemToTask(this, new Item("one", 0), "work"));
		assertEquals("work one", done.poll(2, TimeUnit.SECONDS));
		assertFalse(pipeline.sendWorkitemToTask(this, new Item("lost", 0), "nowhere"));

		Item blocking = new Item("blocking", 0);
		blocking.hold = new CountDownLatch(1);
		assertTrue(pipeline.sendWorkitemToTask(this, blocking, "work", true));
		// The pause lets the worker take "blocking" and wait on its latch before the queue is
		// filled.
		Thread.sleep(100);
		assertTrue(pipeline.sendWorkitemToTask(this, new Item("queued", 0), "work"));
		assertFalse(pipeline.sendWorkitemToTask(this, new Item("full", 0), "work"));
		blocking.hold.countDown();
		assertEquals("work blocking", done.poll(2, TimeUnit.SECONDS));
		assertEquals("work queued", done.poll(2, TimeUnit.SECONDS));

		assertTrue(pipeline.sendWorkitemToTask(this, new Item("later", 300), "wait", true));
		// An item due in 300 ms is processed once it is due.
		assertEquals("wait later due", done.poll(2, TimeUnit.SECONDS));
		Item held = new Item("held", 5000);
		assertTrue(pipeline.sendWorkitemToTask(this, held, "wait", true));
		// An item due in 5 seconds must not be processed within 200 ms.
		assertNull(done.poll(200, TimeUnit.MILLISECONDS));
		held.completed = true;
		// Marking "held" completed is not enough by itself; sending another item wakes the waiter,
		// which then processes "held" before it is due.
		assertTrue(pipeline.sendWorkitemToTask(this, new Item("nudge", 6000), "wait", true));
		assertEquals("wait held early", done.poll(2, TimeUnit.SECONDS));

		pipeline.stopAll();
		Thread.sleep(100);
		// After stopAll, whatever the send returns is ignored, and nothing may be processed within
		// 300 ms.
		pipeline.sendWorkitemToTask(this, new Item("stopped", 0), "work", true);
		assertNull(done.poll(300, TimeUnit.MILLISECONDS));
	}
}
