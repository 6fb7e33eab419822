package com.sohu.common.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A byte store addressed by long offsets. It is made of chunks of 2^chunkShift bytes, the last
 * one only as long as needed, so it can hold more than 2 GiB.
 */
public class LongByteBuffer {

	private static final int DEFAULT_CHUNK_SHIFT = 26;

	private final boolean direct;
	private final int chunkShift;
	private final ByteOrder order;
	private ByteBuffer[] chunks;
	private long size;

	/**
	 * Heap chunks of 64 MiB, little-endian.
	 */
	public LongByteBuffer(long size) {
		this(size, false, DEFAULT_CHUNK_SHIFT, true);
	}

	/**
	 * @param direct
	 *            direct buffers instead of heap buffers
	 * @param chunkShift
	 *            each chunk holds 2^chunkShift bytes
	 * @param littleEndian
	 *            byte order of getInt, getUint and setInt
	 */
	public LongByteBuffer(long size, boolean direct, int chunkShift, boolean littleEndian) {
		this.direct = direct;
		this.chunkShift = chunkShift;
		this.order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		this.chunks = new ByteBuffer[0];
		resize(size);
	}

	public long size() {
		return size;
	}

	/**
	 * Changes the size; the bytes below both the old and the new size are kept, new bytes are 0.
	 */
	public void resize(long newSize) {
		long chunkSize = 1L << chunkShift;
		int count = (int) ((newSize + chunkSize - 1) >> chunkShift);
		ByteBuffer[] newChunks = new ByteBuffer[count];
		for (int i = 0; i < count; i++) {
			int length = (int) Math.min(chunkSize, newSize - ((long) i << chunkShift));
			ByteBuffer old = i < chunks.length ? chunks[i] : null;
			if (old != null && old.capacity() == length) {
				newChunks[i] = old;
			} else {
				ByteBuffer chunk = direct ? ByteBuffer.allocateDirect(length) : ByteBuffer.allocate(length);
				chunk.order(order);
				if (old != null) {
					ByteBuffer src = old.duplicate();
					src.limit(Math.min(old.capacity(), length));
					chunk.put(src);
				}
				newChunks[i] = chunk;
			}
		}
		chunks = newChunks;
		size = newSize;
	}

	public int getInt(long offset) {
		int pos = (int) (offset & ((1L << chunkShift) - 1));
		ByteBuffer chunk = chunks[(int) (offset >> chunkShift)];
		if (pos + 4 <= chunk.capacity()) {
			return chunk.getInt(pos);
		}
		byte[] bytes = new byte[4];
		dump(offset, bytes);
		return ByteBuffer.wrap(bytes).order(order).getInt();
	}

	public long getUint(long offset) {
		return getInt(offset) & 0xFFFFFFFFL;
	}

	public void setInt(long offset, int value) {
		int pos = (int) (offset & ((1L << chunkShift) - 1));
		ByteBuffer chunk = chunks[(int) (offset >> chunkShift)];
		if (pos + 4 <= chunk.capacity()) {
			chunk.putInt(pos, value);
		} else {
			fill(offset, ByteBuffer.allocate(4).order(order).putInt(value).array(), 0, 4);
		}
	}

	public void dump(long offset, byte[] dst) {
		dump(offset, dst, 0, dst.length);
	}

	public void dump(long offset, byte[] dst, int dstOff, int len) {
		copy(offset, dst, dstOff, len, false);
	}

	public void fill(long offset, byte[] src, int srcOff, int len) {
		copy(offset, src, srcOff, len, true);
	}

	/**
	 * Compares the bytes in [start, end) with bytes, as unsigned values; 0 when they are the same.
	 * No bounds check beyond the buffer's own.
	 */
	public int compareWithUnsafe(long start, long end, byte[] bytes) {
		int length = (int) (end - start);
		long mask = (1L << chunkShift) - 1;
		for (int i = 0; i < length && i < bytes.length; i++) {
			long offset = start + i;
			byte held = chunks[(int) (offset >> chunkShift)].get((int) (offset & mask));
			if (held != bytes[i]) {
				return (held & 0xFF) - (bytes[i] & 0xFF);
			}
		}
		return length - bytes.length;
	}

	/**
	 * Reads size() bytes from in.
	 */
	public void readFully(DataInput in) throws IOException {
		byte[] staging = new byte[(int) Math.min(size, 1 << 16)];
		for (long offset = 0; offset < size; offset += staging.length) {
			int len = (int) Math.min(staging.length, size - offset);
			in.readFully(staging, 0, len);
			fill(offset, staging, 0, len);
		}
	}

	/**
	 * Writes all size() bytes to out.
	 */
	public void writeFully(DataOutput out) throws IOException {
		writeFully(0, size, out, new byte[(int) Math.min(size, 1 << 16)]);
	}

	/**
	 * Writes the bytes in [start, end) to out, through staging.
	 */
	public void writeFully(long start, long end, DataOutput out, byte[] staging) throws IOException {
		for (long offset = start; offset < end; offset += staging.length) {
			int len = (int) Math.min(staging.length, end - offset);
			dump(offset, staging, 0, len);
			out.write(staging, 0, len);
		}
	}

	private void copy(long offset, byte[] bytes, int off, int len, boolean write) {
		if (offset + len > size) {
			throw new IndexOutOfBoundsException("[" + offset + ", " + (offset + len) + ") past size " + size);
		}
		while (len > 0) {
			ByteBuffer chunk = chunks[(int) (offset >> chunkShift)].duplicate();
			int pos = (int) (offset & ((1L << chunkShift) - 1));
			int n = Math.min(len, chunk.capacity() - pos);
			chunk.position(pos);
			if (write) {
				chunk.put(bytes, off, n);
			} else {
				chunk.get(bytes, off, n);
			}
			offset += n;
			off += n;
			len -= n;
		}
	}
}
