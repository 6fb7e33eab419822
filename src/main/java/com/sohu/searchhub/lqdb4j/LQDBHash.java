/*
 * Stores fixed-length keys in an open-addressed hash table inside a LongByteBuffer, where slot pos
 * sits at byte ha plus pos times the entry size and holds the key bytes followed by two ints, data
 * offset and size. __lqdb_hash_get_entry finds a slot by probing; get, put and del each call it
 * and then read, overwrite or mark that slot. Marker keys flag empty and deleted slots, so put can
 * reuse a deleted slot while probe chains through it stay intact.
 */
package com.sohu.searchhub.lqdb4j;

import com.sohu.common.util.LongByteBuffer;
import com.sohu.searchhub.lqdb4j.LQDB.lqdb_hash_data;
import com.sohu.searchhub.lqdb4j.LQDB.lqdb_hash_key;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LQDBHash {
	static final lqdb_hash_key LQDB_EMPTY_ENTRY_KEY = new lqdb_hash_key();
	static {
		LQDB_EMPTY_ENTRY_KEY.key = new byte[LQDB.LQDB_HASH_KEY_LENGTH];
		Arrays.fill(LQDB_EMPTY_ENTRY_KEY.key, (byte)0);
	}
	static final lqdb_hash_key LQDB_DELETED_ENTRY_KEY = new lqdb_hash_key();
	static {
		LQDB_DELETED_ENTRY_KEY.key = new byte[LQDB.LQDB_HASH_KEY_LENGTH];
		Arrays.fill(LQDB_DELETED_ENTRY_KEY.key, (byte)0xff);
	}

	
	public static final boolean LQDB_IS_ENTRY_DELETED(LongByteBuffer lbb, long ha, long pos) {
		return isSameKey(lbb, ha, pos, LQDB_DELETED_ENTRY_KEY.key);
	}
	
	public static final boolean LQDB_IS_ENTRY_EMPTY(LongByteBuffer lbb, long ha, long pos) {
		return isSameKey(lbb, ha, pos, LQDB_EMPTY_ENTRY_KEY.key);
	}
	public static final long pos2offset(long pos, long ha) {
		return ha + pos * LQDB.LQDB_HASH_ENTRY_SIZE;
	}
	public static final boolean isSameKey(LongByteBuffer lbb, long ha, long pos, byte[] key) {
		long offset = pos2offset(pos,ha);
		return lbb.compareWithUnsafe(offset, offset + LQDB.LQDB_HASH_KEY_LENGTH, key) == 0;
	}
	
	private static class MyLong{
		long inner;
		MyLong(long v) {
			inner = v;
		}
		MyLong(MyLong org){
			this(org.inner);
		}
		long value() {
			return inner;
		}
		void inc(long v) {
			inner += v;
		}
	}
	
	static final long __lqdb_hash_get_entry(lqdb_hash_key key,
			LongByteBuffer lbb, long ha, int hs) {
		long last_deleted = -1;
		ByteBuffer b = ByteBuffer.wrap(key.key);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// The first four key bytes, read little-endian as an unsigned int, form the hash; a key
		// shorter than four bytes makes getInt throw.
		long v = b.getInt(0)&0xFFFFFFFFl;
		long start = v % hs;
		MyLong forward = new MyLong(start);
		MyLong backward = new MyLong(forward);
		MyLong probe = backward;
		//Note : backward == probe
		int i = 0;
		// quadratic probing, alternating forward and backward from start
		while(!LQDB_IS_ENTRY_EMPTY(lbb, ha, probe.value()) /* NOT EMPTY */
				&& !isSameKey(lbb, ha, probe.value(), key.key) /* NOT SAME KEY */
				&& i < hs / 2 ) {

			// Only the first deleted slot on the path is remembered.
			if (last_deleted < 0 && LQDB_IS_ENTRY_DELETED(lbb, ha, probe.value()))
				last_deleted = probe.value();


			// Example with hs 11 and hash 25: start 3, then slots 4, 2, 7, 10, that is start +1,
			// -1, +4, -4, wrapping below zero or at hs.
			if (probe == forward) {
				if (backward.value() < (2 * i - 1))
					backward.inc(hs);
				backward.inc(-(2 * i - 1));
				probe = backward;
			} else {
				++i;
				forward.inc(2 * i - 1);
				if (forward.value() >= hs)
					forward.inc(-hs);
				probe = forward;
			}
		}

		// Probing stops after hs/2 rounds. When the last slot probed is neither empty nor the key,
		// a crowded table yields the first deleted slot seen, or -1 when there was none.
		if (i >= hs / 2 && !LQDB_IS_ENTRY_EMPTY(lbb, ha, probe.value())
				&& !isSameKey(lbb, ha, probe.value(), key.key)) {
			/* full hashTab */
			return last_deleted;
		}
		// When the search ends on an empty slot, the first deleted slot seen is returned instead,
		// so put reuses it; get and del then see a deleted slot and return -1.
		if(LQDB_IS_ENTRY_EMPTY(lbb, ha, probe.value()) && last_deleted >= 0) probe.inner = last_deleted;
		return probe.value();
	}
	
	public static final long lqdb_hash_get(lqdb_hash_key key, LongByteBuffer lbb, long ha, int hs) {
		long offset = __lqdb_hash_get_entry(key, lbb, ha, hs);
		// Negative only when probing ran out of rounds with no deleted slot seen; otherwise the
		// result is a slot index, turned into a byte offset below.
		if(offset < 0)	return offset;
		if (LQDB_IS_ENTRY_EMPTY(lbb,ha,offset) || LQDB_IS_ENTRY_DELETED(lbb, ha, offset))
			return -1;
		else {
			return pos2offset(offset, ha);
		}
	}
	
	static long lqdb_hash_put(lqdb_hash_key key, lqdb_hash_data data, 
			/*out*/LongByteBuffer lbb, long ha, int hs) {
		long offset = __lqdb_hash_get_entry(key, lbb, ha, hs);
		if(offset < 0) return offset;
		// The key is written first, then data offset and size as ints right after it, overwriting
		// any entry already in that slot.
		offset = pos2offset(offset,ha);
		lbb.fill(offset, key.key, 0, key.key.length);
		lbb.setInt(offset+key.key.length, data.offset);
		lbb.setInt(offset+key.key.length+4, data.size);
		return offset;
	}
	
	static long lqdb_hash_del(lqdb_hash_key key, 
			/*out*/LongByteBuffer lbb, long ha, int hs) {
		long offset = __lqdb_hash_get_entry(key, lbb, ha, hs);
		if(offset < 0) return offset;
		if(LQDB_IS_ENTRY_EMPTY(lbb, ha, offset) || 
			LQDB_IS_ENTRY_DELETED(lbb, ha, offset))
				return -1;
		offset = pos2offset(offset,ha);
		// Only the key bytes are replaced by the deleted marker; the data ints stay in place.
		lbb.fill(offset, LQDB_DELETED_ENTRY_KEY.key, 0, LQDB_DELETED_ENTRY_KEY.key.length);
		return offset;
	}
}
