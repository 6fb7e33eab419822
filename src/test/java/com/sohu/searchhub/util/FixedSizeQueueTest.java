/*
 * Checks a FixedSizeQueue of capacity 3: polling when empty gives null, offers are refused when
 * the queue is full or the item is null, and order stays first-in first-out after a poll frees a
 * slot and the next offer wraps around. get counts from the oldest element and gives null past the
 * size.
 */
package com.sohu.searchhub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedSizeQueueTest {

	@Test
	public void holdsUpToItsCapacityInOrderAcrossTheWrap() {
		FixedSizeQueue<String> queue = new FixedSizeQueue<String>(3);
		assertNull(queue.poll());
		assertTrue(queue.offer("a"));
		assertTrue(queue.offer("b"));
		assertTrue(queue.offer("c"));
		assertTrue(queue.isFull());
		assertFalse(queue.offer("d"));
		assertFalse(queue.offer(null));
		assertEquals("a", queue.poll());
		// "d" takes the slot freed by "a", so the queue is full again with b, c, d in that order.
		assertTrue(queue.offer("d"));
		assertEquals(3, queue.size());
		assertEquals("b", queue.first());
		assertEquals("d", queue.last());
		// Positions count from the oldest element: 0 is "b", 1 is "c", 2 is "d", and 3 is past the
		// size.
		assertEquals("c", queue.get(1));
		assertNull(queue.get(3));
		assertEquals("b", queue.poll());
		assertEquals("c", queue.poll());
		assertEquals("d", queue.poll());
		assertTrue(queue.isEmpty());
	}
}
