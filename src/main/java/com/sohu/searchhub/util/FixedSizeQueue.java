/*
 * Bounded FIFO queue over a circular array that leaves one slot unused, so a full queue and an
 * empty one can be told apart. head points at the slot before the first element and tail at the
 * next free slot. offer, poll and the readers wrap indices by adding or subtracting capacity.
 */
package com.sohu.searchhub.util;

public class FixedSizeQueue<Type> {
	protected Object[] data;
	public int capacity;
	public int head;
	public int tail;

	public FixedSizeQueue(int capacity) {
		// Example: for a requested size of 3 the array has 4 slots. After three offers tail wraps
		// from 4 to 0 and equals head, so isFull is true and size gives 0+4-0-1 = 3.
		this.capacity = capacity + 1;
		this.data = new Object[capacity + 1];
		this.head = 0;
		this.tail = 1;
	}

	public int size() {
		if (tail > head)
			return tail - head - 1;
		else
			return tail + capacity - head - 1;
	}

	public boolean isEmpty() {
		return (size() == 0);
	}

	public boolean isFull() {
		return (tail == head);
	}

	public void clear() {
		head = 0;
		tail = 1;
	}

	public boolean offer(Type elem) {
		if (elem == null || isFull())
			return false;
		else {
			data[tail++] = elem;
			if (tail >= capacity)
				tail -= capacity;

			return true;
		}
	}

	@SuppressWarnings("unchecked")
	public Type poll() {
		if (isEmpty())
			return null;
		else {
			head++;
			if (head >= capacity)
				head -= capacity;

			return (Type) data[head];
		}
	}

	@SuppressWarnings("unchecked")
	public Type first() {
		if (isEmpty())
			return null;
		else {
			int first = head + 1;
			if (first >= capacity)
				first -= capacity;

			return (Type) data[first];
		}
	}

	@SuppressWarnings("unchecked")
	public Type last() {
		if (isEmpty())
			return null;
		else {
			int last = tail - 1;
			if (last < 0)
				last += capacity;

			return (Type) data[last];
		}
	}

	@SuppressWarnings("unchecked")
	public Type get(int pos) {
		if (pos >= size())
			return null;
		else {
			int index = head + pos + 1;
			if (index >= capacity)
				index -= capacity;

			return (Type) data[index];
		}
	}
}
