/*
 * Contract for items that a WaiterThread delays until due, ordered by compareTo.
 */
package com.sohu.searchhub.pipeline;

public interface PriorityQueueable extends Comparable<PriorityQueueable> {

	boolean isCompleted();
	long getExpireTime();
	long getLeftTimeBeforeExpired();

}
