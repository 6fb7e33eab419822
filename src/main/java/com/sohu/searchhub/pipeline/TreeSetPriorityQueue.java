/*
 * Queue view over a TreeSet, so items come out in compareTo order, smallest first, and items that
 * compare equal are stored once.
 */
package com.sohu.searchhub.pipeline;

import java.util.Queue;
import java.util.TreeSet;

public class TreeSetPriorityQueue<E> extends TreeSet<E> implements Queue<E> {
	private static final long serialVersionUID = 6827440202064961861L;

	public TreeSetPriorityQueue(){
		super();
	}	
		
	public boolean add(E o){
		// Removing first makes the new object replace an equal element, since TreeSet.add alone
		// would keep the old one; as a result the call returns true even for a replacement.
		remove(o);
		return super.add(o);
	}

	@Override
	public E element() {
		return this.first();
	}

	@Override
	public E peek() {
		if(this.size() > 0){
			return this.first();
		}else{
			return null;
		}
	}

	@Override
	public E poll() {
		if(this.size() > 0){
			return this.pollFirst();
		}else{
			return null;
		}
	}

	@Override
	public E remove() {
		return this.pollFirst();
	}

	@Override
	public boolean offer(E o) {
		return this.add(o);
	}
}
