/*
 * Stores byte records under 8-byte internal keys, either in one file or in memory. The layout is a
 * 512-byte header, a hash table of 16-byte entries, and an append-only data region addressed in
 * 512-byte blocks. lqdb_open creates a missing file when writing is allowed, loads a file, or
 * builds an empty in-memory store. In file mode gdata buffers only the header and hash table and
 * the locked file stays open; in memory mode gdata holds the whole store and the file is closed
 * after loading. get, put and del reduce the user key with __lqdb_get_ikey and consult LQDBHash
 * over the table in gdata; put appends at the header's data tail. Header and table changes reach
 * the file only through lqdb_sync, which lqdb_close runs for writable file stores, while memory
 * stores are saved with writeToFile.
 */
package com.sohu.searchhub.lqdb4j;

import com.sohu.common.util.ByteArrayUtils;
import com.sohu.common.util.LongByteBuffer;
import com.sohu.searchhub.util.StringHelper;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;

/**
 * 基于哈希表的键值存储<br>
 * 
 * 支持存储空间
 * <ol>
 * <li>文件</li>
 * <li>内存文件</li>
 * </ol>
 * <p>
 * 支持操作
 * <ol>
 * <li>put</li>
 * <li>get</li>
 * <li>del</li>
 * </ol>
 * </p>
 * 
 */
public class LQDB {

	/**
	 * Callers of __lqdb_get_ikey allocate an array of this length before the call.
	 */
	public final static int LQDB_HASH_KEY_LENGTH = 8;

	/**
	 * An entry is the 8-byte internal key, a 4-byte raw offset read as unsigned at key+8, and a
	 * 4-byte size at key+12, as __lqdb_get reads them.
	 */
	public final static int LQDB_HASH_ENTRY_SIZE = LQDB_HASH_KEY_LENGTH + 4 + 4;

	/**
	 * __lqdb_get_header rejects a header whose byte-order field differs from this value, and
	 * lqdb_open writes it into files it creates.
	 */
	private final static int LQDB_LOCAL_BYTE_ORDER = 0x1;

	/**
	 * Bounds for the exponent __lqdb_open picks for a memory store: it starts at 20 and grows
	 * while two to that power is below the file length, stopping at 26.
	 */
	private final static int LQDB_MEMSTORE_MIN_ALIGNMENT = 20;

	private final static int LQDB_MEMSTORE_DEFAULT_ALIGNMENT = 26;

	/**
	 * Null for memory stores once loading finishes, so writes past gdata fail there instead of
	 * reaching a file.
	 */
	private volatile RandomAccessFile fd = null;

	private volatile FileLock fileLock = null;

	private String filename = null;

	/**
	 * In file mode holds only bytes 0 to hashEnd, header and hash table; in memory mode it holds
	 * the whole store including records.
	 */
	private LongByteBuffer gdata;

	/**
	 * Setters write through its buffer, which after opening is gdata, so in file mode a changed
	 * data tail persists only when sync writes gdata back.
	 */
	lqdb_header header;

	private int headerOffset;

	/**
	 * Byte bounds set by __lqdb_recalc_hash_table_offset: the header ends where the table begins,
	 * and records begin at hashEnd.
	 */
	private long headerEnd;

	private long hashOffset;

	private long hashEnd;

	private long dataOffset;

	OPEN_OPT openMode;

	STORE_OPT storeMode;

	/**
	 * OPTIMIZED selects lqdb_opt_aligndesc and OPTIMIZED2 lqdb_opt2_aligndesc; with neither the
	 * raw offset is a plain block index. OPTIMIZED is tested first wherever both are checked.
	 */
	public final static long LQDB_HEADER_FLAGS_OPTIMIZED = 0x80L;

	public final static long LQDB_HEADER_FLAGS_OPTIMIZED2 = 0x100L;

	public final static long LQDB_HEADER_FLAGS_MD5_CHECKSUM = 0x1L;

	public final static long LQDB_HEADER_FLAGS_MASK_V_1_1 = 0x80L;

	/**
	 * 0x101 combines OPTIMIZED2 with MD5_CHECKSUM; lqdb_init_buffer uses these masks to choose the
	 * version string.
	 */
	public final static long LQDB_HEADER_FLAGS_MASK_V_1_2 = 0x101L;

	/**
	 * Bits for __lqdb_put: FORCE_OVERWRITE permits replacing an existing key, NEED_EXIST refuses
	 * to add a new one.
	 */
	public final static int LQDB_PUT_FLAGS_FORCE_OVERWRITE = 16;

	public final static int LQDB_PUT_FLAGS_NEED_EXIST = 32;

	public final static int LQDB_CURSOR_NOREAD = 0x1;

	public final static int LQDB_CURSOR_MOVEPREV = 0x10;

	public final static int LQDB_CURSOR_MOVENEXT = 0x0;

	public final static int LQDB_CURSOR_NOMOVE = 0x20;

	/**
	 * Equals 0x30, so masking a cursor flag word with it yields 0 for move next, 0x10 for move
	 * previous or 0x20 for no move.
	 */
	public final static int LQDB_CURSOR_MOVEFLAG = LQDB_CURSOR_MOVEPREV | LQDB_CURSOR_NOMOVE;

	/**
	 * Block counts become byte positions by shifting left by 9, since header, table and records
	 * are laid out in 512-byte blocks.
	 */
	public final static int LQDB_ALIGN_SHIFT = 9;

	public final static int LQDB_ALIGN_SIZE = 1 << LQDB_ALIGN_SHIFT;

	/**
	 * Prefixed to the user key before signing in __lqdb_get_ikey.
	 */
	protected final static byte[] BYTE_LQDB = "lqdb".getBytes(Charset.forName("GBK"));

	public final static boolean isDebugOutputEnabled = false;

	public static enum STORE_OPT {
		O_MEM, O_FILE
	}

	public static enum OPEN_OPT {
		O_RDONLY, O_WRRD
	}

	/**
	 * The alignment must be a power of two and the result is narrowed to int; LQDB_ALIGN_UP(700,
	 * 512) is (700 + 511) & ~511 = 1024.
	 */
	private final static int LQDB_ALIGN_UP(long value, int alignment) {
		return (int) ((value + (alignment - 1)) & ~(alignment - 1));
	}

	/**
	 * Clears the low bits; LQDB_ALIGN_DOWN(1000, 512) is 512.
	 */
	private final static int LQDB_ALIGN_DOWN(long value, int alignment) {
		return (int) ((value) & ~(alignment - 1));
	}

	/**
	 * Each table ends with an all-zero descriptor, where the lookup loops stop on its zero
	 * alignment. Here a raw value with the top bit clear maps to raw * 512.
	 */
	static final lqdb_offset_descriptor[] lqdb_origin_aligndesc = new lqdb_offset_descriptor[] {
			new lqdb_offset_descriptor(0x80000000L, 0, 512, 0, 0, (1L << 36)),
			new lqdb_offset_descriptor(0, 0, 0, 0, 0, 0) };

	/**
	 * Level 1: with the top bit set the low 31 bits are a byte offset (alignment 1), otherwise the
	 * value is a block index; 0x80000010 maps to 16 and 0x00000003 to 1536.
	 */
	static final lqdb_offset_descriptor[] lqdb_opt_aligndesc = new lqdb_offset_descriptor[] {
			new lqdb_offset_descriptor(0x80000000L, 0x80000000L, 1, 0, 0, (1L << 31)),
			new lqdb_offset_descriptor(0x80000000L, 0, 512, 0, 0, (1L << 40)),
			new lqdb_offset_descriptor(0, 0, 0, 0, 0, 0) };

	/**
	 * Level 2: with the top bit set the low 31 bits count 8-byte units, so 0x80000010 maps to 128;
	 * with the top three bits clear the value is a block index.
	 */
	static final lqdb_offset_descriptor[] lqdb_opt2_aligndesc = new lqdb_offset_descriptor[] {
			new lqdb_offset_descriptor(0x80000000L, 0x80000000L, 8, 0, 0, (1L << 34)),
			new lqdb_offset_descriptor(0xe0000000L, 0, 512, 0, 0, (1L << 38)),
			new lqdb_offset_descriptor(0, 0, 0, 0, 0, 0) };

	/**
	 * Tests OPTIMIZED before OPTIMIZED2, as lqdb_calc_actual_offset does; with neither flag it
	 * returns the plain 512-byte table.
	 */
	static final lqdb_offset_descriptor[] lqdb_find_offset_desc(int opt_flags) {
		if ((opt_flags & LQDB_HEADER_FLAGS_OPTIMIZED) != 0) {
			return lqdb_opt_aligndesc;
		}
		if ((opt_flags & LQDB_HEADER_FLAGS_OPTIMIZED2) != 0) {
			return lqdb_opt2_aligndesc;
		}
		return lqdb_origin_aligndesc;
	}

	/**
	 * 偏移对齐方式描述
	 * 
	 */
	private final static class lqdb_offset_descriptor {

		lqdb_offset_descriptor(long flag_mask, long flag_value, long alignment, long base, long lower_limit,
				long upper_limit) {
			this.flag_mask = flag_mask;
			this.flag_value = flag_value;
			this.alignment = alignment;
			this.base = base;
			this.lower_limit = lower_limit;
			this.upper_limit = upper_limit;
		}

		long flag_mask; // mask for detect flags

		long flag_value; // expected value of (userdata & flag_mask)

		long alignment; // offset should align with this value, power of 2

		long base; // base of offset

		long lower_limit; // (userdata | 32bit_mask) >= lower_limit && (userdata
		// | 32bit_mask) < upper_limit
		// indicate that this entry match with the data

		long upper_limit;
	}

	/**
	 * @Name: lqdb_hash_key
	 * @Description: 哈希表的内部主键，哈希表以此主键作为哈希键
	 */
	final static class lqdb_hash_key {
		byte[/* LQDB_HASH_KEY_LENGTH */] key;
	}

	/**
	 * @Name: lqdb_hash_data
	 * @Description: 哈希数据体
	 * @field offset - 数据的原始偏移位置，实际偏移由 lqdb_calc_actual_offset 按数据库标志计算
	 *              size - 数据的大小（ bytes ）
	 */
	final static class lqdb_hash_data {
		int offset;

		int size;
	}

	/**
	 * @Name: lqdb_hash_entry
	 * @Description: 哈希表的节点，每个节点占固定长度的空间
	 */
	final static class lqdb_hash_entry {
		lqdb_hash_key key;

		lqdb_hash_data data;
	}

	/**
	 * @Name: lqdb_db_key
	 * @Description: KEY的输入/出参数
	 * @field size - KEY的长度 - DEL/PUT操作的时候为用户输进的key长度
	 */
	final static class lqdb_db_key {
		byte[] key;

		int size;
	}

	/**
	 * @Name: lqdb_db_data
	 * @Description: DATA的输入/出参数
	 * @field size - DATA的长度 - PUT操作的时候为用户保存的data长度 - GET操作的时候为用户返回的data长度
	 * @field avail - GET操作返回时置为null
	 */
	final static class lqdb_db_data {
		/**
		 * After a get this array can be longer than size, because block-aligned records are read
		 * in whole blocks; only the first size bytes are the record.
		 */
		byte[] data;

		int size;

		byte[] avail;
	}

	/**
	 * @Name: lqdb_header
	 * @Description: 数据库头，占第一个块位置( 最前 512 bytes。 头为跟文件关联的结构 )
	 */
	static class lqdb_header {

		/**
		 * Every field sits at a fixed position: 16 version bytes from 0, 4-byte ints from 0x10 to
		 * 0x24, and 16 checksum bytes from 0x28.
		 */
		private LongByteBuffer innerBuffer;

		private String version;

		private byte[] md5_check_sum;

		public lqdb_header(LongByteBuffer innerBuffer) {
			this.innerBuffer = innerBuffer;
		}

		/**
		 * Decodes the 16 bytes once and caches the string, so a later setVersion on the same
		 * header does not change what this returns.
		 */
		public String getVersion() {
			if (version == null) {
				byte[] buffer = new byte[0x10];
				innerBuffer.dump(0, buffer);
				try {
					this.version = new String(buffer, "GBK");
				} catch (UnsupportedEncodingException e) {
				}
			}
			return this.version;
		}

		private final static int OFFSET_DB_FLAGS = 0x10;

		int getDbFlag() {
			return innerBuffer.getInt(OFFSET_DB_FLAGS);
		}

		private final static int OFFSET_HASH_TABLE_SIZE = 0x14;

		int getHashTableSize() {
			return innerBuffer.getInt(OFFSET_HASH_TABLE_SIZE);
		}

		private final static int OFFSET_HASH_TABLE_OFFSET = 0x18;

		int getHashTableOffset() {
			return innerBuffer.getInt(OFFSET_HASH_TABLE_OFFSET);
		}

		private final static int OFFSET_MAX_INVALID_READ = 0x1c;

		/**
		 * 数据块遇到非法数据的最大length
		 */
		int getMaxInvalidRead() {
			return innerBuffer.getInt(OFFSET_MAX_INVALID_READ);
		}

		private final static int OFFSET_DATA_TAIL_OFFSET = 0x20;

		/**
		 * Counts 512-byte blocks, not bytes; callers shift left by LQDB_ALIGN_SHIFT for the byte
		 * position of the next record.
		 */
		long getDataTailOffset() {
			return innerBuffer.getInt(OFFSET_DATA_TAIL_OFFSET) & ~0L;
		}

		void setDataTailOffset(int offset) {
			innerBuffer.setInt(OFFSET_DATA_TAIL_OFFSET, offset);
		}

		private final static int OFFSET_BYTE_ORDER = 0x24;

		int getByteOrder() {
			return innerBuffer.getInt(OFFSET_BYTE_ORDER);
		}

		private final static int OFFSET_MD5_CHECKSUM = 0x28;

		/**
		 * Read on first call and cached; the cached array itself is returned, so a caller's
		 * changes to it show in later calls.
		 */
		byte[] getMd5Checksum() {
			if (md5_check_sum == null) {
				byte[] buffer = new byte[0x10];
				innerBuffer.dump(OFFSET_MD5_CHECKSUM, buffer);
				md5_check_sum = buffer;
			}
			return this.md5_check_sum;
		}

		/**
		 * Writes all GBK bytes from position 0, so a version longer than 16 bytes would run into
		 * the flags field.
		 */
		void setVersion(String version) {
			byte[] version_data = StringHelper.getBytes(version, StringHelper.CharSet.GBK);
			innerBuffer.fill(0, version_data, 0, version_data.length);
		}

		void setDbFlags(int dbFlags) {
			innerBuffer.setInt(OFFSET_DB_FLAGS, dbFlags);
		}

		void setHashTableSize(int hashTableSize) {
			innerBuffer.setInt(OFFSET_HASH_TABLE_SIZE, hashTableSize);
		}

		void setHashTableOffset(int hashTableOffset) {
			innerBuffer.setInt(OFFSET_HASH_TABLE_OFFSET, hashTableOffset);
		}

		void setMaxInvalidRead(int maxInvalidRead) {
			innerBuffer.setInt(OFFSET_MAX_INVALID_READ, maxInvalidRead);
		}

		void setByteOrder(int byteOrder) {
			innerBuffer.setInt(OFFSET_BYTE_ORDER, byteOrder);
		}
	}

	/**
	 * Turns a stored raw offset into a byte position; in the plain format raw 5 gives 5 * 512 =
	 * 2560.
	 */
	long lqdb_calc_actual_offset(long offset, int opt_flags) {
		if ((opt_flags & LQDB_HEADER_FLAGS_OPTIMIZED) != 0) { // optimized

			return lqdb_calc_actual_offset_with_desc(offset, lqdb_opt_aligndesc);
		} else if ((opt_flags & LQDB_HEADER_FLAGS_OPTIMIZED2) != 0) { // optimized2

			return lqdb_calc_actual_offset_with_desc(offset, lqdb_opt2_aligndesc);
		} else {
			return offset * LQDB_ALIGN_SIZE;
		}
	}

	/**
	 * Uses the first descriptor whose masked bits equal its flag_value and multiplies the
	 * remaining bits by its alignment, or returns -1. Level 2 with raw 3: the top bit is clear, so
	 * the first fails and the second gives 3 * 512 = 1536.
	 */
	long lqdb_calc_actual_offset_with_desc(long offset, lqdb_offset_descriptor[] lqdb_offset_descriptors) {
		for (int i = 0; (lqdb_offset_descriptors[i]).alignment > 0; ++i) {
			// 找到对齐方式
			if ((offset & (lqdb_offset_descriptors[i]).flag_mask) == (lqdb_offset_descriptors[i]).flag_value) {
				return (lqdb_offset_descriptors[i]).alignment * (offset & ~(lqdb_offset_descriptors[i]).flag_mask);
			}
		}

		return -1;
	}

	/**
	 * Inverse of lqdb_calc_actual_offset. In the plain format only multiples of 512 are accepted:
	 * 2560 gives 5, 2561 gives -1.
	 */
	long lqdb_calc_raw_offset(long offset, int opt_flags) {
		if ((opt_flags & LQDB_HEADER_FLAGS_OPTIMIZED) != 0) { // optimized

			return lqdb_calc_raw_offset_with_desc(offset, lqdb_opt_aligndesc);
		} else if ((opt_flags & LQDB_HEADER_FLAGS_OPTIMIZED2) != 0) { // optimized2

			return lqdb_calc_raw_offset_with_desc(offset, lqdb_opt2_aligndesc);
		} else {
			if ((offset & (LQDB_ALIGN_SIZE - 1)) == 0) {
				return offset >> LQDB_ALIGN_SHIFT;
			}
			return -1;
		}
	}

	/**
	 * Walks descriptors from finest to coarsest while each alignment divides the offset; each one
	 * below its upper_limit overwrites the result, so the coarsest fitting one wins. Level 1: 1024
	 * first gives 1024 | 0x80000000, then 2; 1000 stops at the 512 descriptor and keeps
	 * 0x800003E8.
	 */
	long lqdb_calc_raw_offset_with_desc(long offset, lqdb_offset_descriptor[] lqdb_offset_descriptors) {
		long result = -1;
		int i = 0;
		for (; (lqdb_offset_descriptors[i]).alignment > 0; ++i) {
			if ((offset % (lqdb_offset_descriptors[i]).alignment) != 0) {
				break;
			}

			if (offset < (lqdb_offset_descriptors[i]).upper_limit) {
				result = offset / (lqdb_offset_descriptors[i]).alignment | (lqdb_offset_descriptors[i]).flag_value;
			}
		}
		return result & 0x7FFFFFFFFFFFFFFFL;
	}

	/**
	 * Reads from the file when the range runs past gdata, otherwise copies from gdata. In file
	 * mode gdata ends at hashEnd, so every non-empty record read goes to the file. Returns 0 or
	 * throws.
	 */
	int __lqdb_pread(byte[] data, int length, long offset) throws IOException {
		if (offset + length > gdata.size()) {
			fd.seek(offset);
			int readed = 0;
			while (readed < length) {
				// RandomAccessFile.read can return fewer bytes than asked, so reading resumes
				// where the last call stopped.
				readed = readed + fd.read(data, readed, length - readed);
			}
		} else {
			gdata.dump(offset, data, 0, length);
		}
		return 0;
	}

	/**
	 * Same split as the read: in file mode anything past hashEnd is written straight to the file,
	 * while header and hash table changes stay in the buffer until lqdb_sync. A memory store has
	 * no file, so a write past its buffer returns -1.
	 */
	int __lqdb_pwrite(byte[] data, int length, long offset) throws IOException {
		if (offset + length > gdata.size()) {
			if (fd == null) {
				return -1;
			}
			fd.seek(offset);
			fd.write(data, 0, length);
		} else {
			gdata.fill(offset, data, 0, length);
		}
		return 0;
	}

	private int __lqdb_get_header() throws IOException {
		// 获取头信息
		String version = header.getVersion();
		// TODO md5 check.

		// 检查头格式
		int byte_order = header.getByteOrder();
		// A failing check makes __lqdb_open return -1.
		if (!version.startsWith("lqdb/") || byte_order != LQDB_LOCAL_BYTE_ORDER) {
			return -1;
		}
		return 0;
	}

	/**
	 * The table offset field counts blocks and the size field counts entries. Offset 1 and 103
	 * entries: 103 * 16 = 1648 rounds to 2048, so the table spans bytes 512 to 2560 and records
	 * start at 2560. Always returns 0.
	 */
	private int __lqdb_recalc_hash_table_offset() throws IOException {
		// 哈希表的大小
		int hash_table_size = header.getHashTableSize();
		hash_table_size = (LQDB_ALIGN_UP(hash_table_size * LQDB_HASH_ENTRY_SIZE, LQDB_ALIGN_SIZE));

		// 哈希表的偏移位置
		long dataOffset = (long) header.getHashTableOffset() << LQDB_ALIGN_SHIFT;

		headerOffset = 0;
		headerEnd = dataOffset;

		hashOffset = headerEnd;
		hashEnd = dataOffset + hash_table_size;

		this.dataOffset = hashEnd;
		return 0;
	}

	/**
	 * Maps 0-9, a-f and A-F to their values; the final mask folds any other character into 0 to 15
	 * without error, so 'g' gives 0.
	 */
	private static final int hexOrder(byte ch) {
		int result = 0;
		if (ch >= 'a') {
			result = ch - 'a' + 10;
		} else if (ch >= 'A') {
			result = ch - 'A' + 10;
		} else {
			result = ch - '0';
		}
		return result & 0x0F;
	}

	/**
	 * A 20-byte key of "kEy@" plus 16 hex digits is decoded directly, so "kEy@00ff1A2b3c4d5e6f"
	 * gives 00 ff 1a 2b 3c 4d 5e 6f. Other keys are signed with StringHelper.signMD5 over
	 * BYTE_LQDB then the first len bytes, and the first 8 result bytes are kept.
	 */
	static void __lqdb_get_ikey(byte[] key, int len, byte[] ikey) {
		if (len == (4 + LQDB_HASH_KEY_LENGTH * 2) && ByteArrayUtils.startsWith(key, 0, 4, "kEy@") == 1) { // 已经是key格式
			int i = 0;
			int offset = 4;
			while (offset < len) {
				// 将输入的字符转存成二进制数字
				ikey[i++] = (byte) (hexOrder(key[offset]) << 4 | hexOrder(key[offset + 1]));
				offset += 2;
			}

			// With len fixed at 20 the loop runs exactly eight times, so this holds whenever the
			// prefix matched.
			if (i == LQDB_HASH_KEY_LENGTH) {
				return;
			}
		}

		// 不是 "kEy@" 加 16 位十六进制的格式时，无法直接转换
		// use md5

		byte[] md5Sum = StringHelper.signMD5(BYTE_LQDB, 0, BYTE_LQDB.length, key, 0, len);
		System.arraycopy(md5Sum, 0, ikey, 0, LQDB_HASH_KEY_LENGTH);
	}

	/**
	 * Can run again after it has run, as it checks each field for null. Lock release errors are
	 * ignored, but a failing close propagates.
	 */
	private final void releaseFileAndFileLock() throws IOException {
		if (this.fileLock != null) {
			try {
				this.fileLock.release();
			} catch (IOException e) {
			}
			this.fileLock = null;
		}
		if (this.fd != null) {
			this.fd.close();
		}
		this.fd = null;
		this.filename = null;
	}

	/**
	 * Memory mode copies the whole file into gdata and closes it once the header passes. File mode
	 * locks the whole file, shared for O_RDONLY, parses the first block, then loads bytes 0 to
	 * hashEnd into gdata and keeps file and lock. Returns 0, or -1 when the header check fails.
	 */
	int __lqdb_open() throws IOException {
		int ret = 0;
		if (storeMode == STORE_OPT.O_MEM) {
			// 总共多大
			long fileLength = fd.length();
			if (gdata == null) {
				int alignment = LQDB_MEMSTORE_MIN_ALIGNMENT;
				// A 3,145,728-byte file passes 2^20 and 2^21 and stops at 22, since 2^22 =
				// 4,194,304 covers it.
				while (Math.pow(2, alignment) < fileLength && alignment < LQDB_MEMSTORE_DEFAULT_ALIGNMENT) {
					++alignment;
				}
				gdata = new LongByteBuffer(fileLength, false, alignment, true);
			} else {
				// resize内存空间
				gdata.resize(fileLength);
			}
			// 填充数据
			gdata.readFully(fd);
			this.header = new lqdb_header(gdata);

			if (__lqdb_get_header() == 0 && __lqdb_recalc_hash_table_offset() == 0) {
				ret = 0;
				// 需要注意 gdata 是上面赋值
				releaseFileAndFileLock();
				return ret;
			}

		} else {
			boolean needRelease = true;
			try {
				// 获取文件通道
				FileChannel fileChannel = fd.getChannel();

				// lock
				this.fileLock = fileChannel.lock(0, fd.length(), this.openMode == OPEN_OPT.O_RDONLY);

				// 读取文件头
				LongByteBuffer temp = new LongByteBuffer(LQDB_ALIGN_SIZE);
				// hashEnd, and so the size of gdata, is known only after the header is parsed,
				// hence this separate first-block read.
				temp.readFully(fd);
				header = new lqdb_header(temp);

				if (__lqdb_get_header() == 0 && __lqdb_recalc_hash_table_offset() == 0) {
					if (gdata == null) {
						gdata = new LongByteBuffer(hashEnd, false, LQDB_MEMSTORE_DEFAULT_ALIGNMENT, true);
					} else {
						gdata.resize(hashEnd);
					}
					// The first read moved the file position, so it is reset before loading header
					// and table together.
					fd.seek(0);
					gdata.readFully(fd);
					// Repointing header at gdata makes header updates land in the bytes lqdb_sync
					// writes back.
					header = new lqdb_header(gdata);

					ret = 0;

					// File and lock stay open for record reads, appends and sync.
					needRelease = false;

					return ret;
				}
			} finally {
				if (needRelease) {
					releaseFileAndFileLock();
				}
			}
		}
		// In file mode the finally block has already released the file; a memory store's file is
		// still open here, and lqdb_open releases it.
		return -1;
	}

	/**
	 * Ignores flags and reports success.
	 */
	int __ldb_open_tmp(int flags) throws IOException {
		// Ignored
		return 0;
	}

	/**
	 * Replaces gdata with a buffer sized to the data tail, covering header, table and every
	 * appended record, filled from the given input.
	 */
	int __lqdb_read_data_map(DataInput fd) throws IOException {

		gdata = new LongByteBuffer(this.header.getDataTailOffset() << LQDB_ALIGN_SHIFT);

		gdata.readFully(fd);

		return 0;
	}

	/**
	 * Builds the internal key as get does and consults only the hash table; no record bytes are
	 * read.
	 */
	public boolean containsKey(lqdb_db_key myKey, int flags) throws IOException {
		lqdb_hash_key key = new lqdb_hash_key();
		key.key = new byte[LQDB_HASH_KEY_LENGTH];

		__lqdb_get_ikey(myKey.key, myKey.size, key.key);

		if (LQDBHash.lqdb_hash_get(key, gdata, hashOffset, header.getHashTableSize()) < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 and fills data when found, -1 when missing or unreadable. The internal key is
	 * built from the first myKey.size bytes, as put builds it.
	 */
	int __lqdb_get(lqdb_db_key myKey, lqdb_db_data data, int flags) throws IOException {
		lqdb_hash_key key = new lqdb_hash_key();
		key.key = new byte[LQDB_HASH_KEY_LENGTH];

		__lqdb_get_ikey(myKey.key, myKey.size, key.key);

		// A non-negative result is the byte position of the matching entry in gdata.
		long offset = LQDBHash.lqdb_hash_get(key, gdata, hashOffset, header.getHashTableSize());
		if (offset < 0) {
			return -1;
		}
		long raw_offset = gdata.getUint(offset + LQDB_HASH_KEY_LENGTH);
		int size = gdata.getInt(offset + LQDB_HASH_KEY_LENGTH + 4);
		long actual_offset = lqdb_calc_actual_offset(raw_offset, header.getDbFlag());
		// Byte- or 8-byte-aligned offsets need not start a block; such a record is returned only
		// if it lies in one block. Offset 1000 and size 20: block 512 to 1024, 20 bytes copied
		// from position 488. Size 30 ends at 1030, spans two blocks and gives -1.
		if (actual_offset % LQDB_ALIGN_SIZE != 0) {
			// unmatch
			int start_aligned_offset = LQDB_ALIGN_DOWN(actual_offset, LQDB_ALIGN_SIZE);
			int end_aligned_offset = LQDB_ALIGN_UP(actual_offset + size, LQDB_ALIGN_SIZE);
			int start_offset = (int) (actual_offset & (LQDB_ALIGN_SIZE - 1));

			if (start_aligned_offset + LQDB_ALIGN_SIZE != end_aligned_offset) {
				return -1;
			}

			byte[] buffer = new byte[size];
			byte[] buffer_aligned = new byte[LQDB_ALIGN_SIZE];
			if (__lqdb_pread(buffer_aligned, LQDB_ALIGN_SIZE, start_aligned_offset) >= 0) {
				System.arraycopy(buffer_aligned, start_offset, buffer, 0, size);
				data.data = buffer;
				data.size = size;
				data.avail = null;
				return 0;
			}
		} else {
			// Aligned records are read in whole blocks, so size 700 reads 1024 bytes.
			int end_aligned_offset = LQDB_ALIGN_UP(size, LQDB_ALIGN_SIZE);
			byte[] buffer = new byte[end_aligned_offset];
			if (__lqdb_pread(buffer, end_aligned_offset, actual_offset) >= 0) {
				data.data = buffer;
				data.size = size;
				data.avail = null;
				return 0;
			}
			
		}
		return -1;
	}

	/**
	 * Function __lqdb_put.
	 * 
	 * @param myKey
	 *            lqdb_db_key *
	 * @param data
	 *            lqdb_db_data *
	 * @param flags
	 *            int
	 * @return int
	 * @throws IOException
	 */
	int __lqdb_put(lqdb_db_key myKey, lqdb_db_data data, int flags) throws IOException {
		// Storing the tail as a block index reads back correctly in all three formats, since each
		// maps a value with its top bits clear to value * 512.
		lqdb_hash_data put_data = new lqdb_hash_data();
		put_data.offset = (int) header.getDataTailOffset();// 当前文件的最后的位置
		put_data.size = data.size;

		lqdb_hash_key key = new lqdb_hash_key();
		key.key = new byte[LQDB_HASH_KEY_LENGTH];
		// 计算DATA关联的内部KEY
		__lqdb_get_ikey(myKey.key, myKey.size, key.key);

		// 定位出DATA位置
		long offset = LQDBHash.lqdb_hash_get(key, gdata, hashOffset, header.getHashTableSize());
		// 已经存在此数据
		boolean exists = (offset >= 0);

		// 已存在且未指定强制覆盖
		if (exists && ((flags & LQDB_PUT_FLAGS_FORCE_OVERWRITE) == 0)) {
			return -1;
		}

		// NEED_EXIST makes put replace-only: a missing key returns -1 before anything is written.
		if (!exists && ((flags & LQDB_PUT_FLAGS_NEED_EXIST) != 0)) {
			return -1;
		}

		// 计算对齐大小
		int toWrite = LQDB_ALIGN_UP(data.size, LQDB_ALIGN_SIZE);

		// 获取文件的最后位置, tail
		offset = (header.getDataTailOffset() << LQDB_ALIGN_SHIFT);

		int ret = -1;
		if (storeMode == STORE_OPT.O_FILE) {
			// 先将data数据copied到buffer中
			// 并强制对齐
			byte[] buffer = new byte[toWrite];
			System.arraycopy(data.data, 0, buffer, 0, data.size);
			ret = __lqdb_pwrite(buffer, toWrite, offset);
		} else {
			// 内存模式
			// __lqdb_pwrite强制写入 data.size
			ret = __lqdb_pwrite(data.data, data.size, offset);
		}

		if (ret < 0) {
			return -1;
		}
		// 新的数据尾部位置
		long tail = header.getDataTailOffset() + (toWrite >> LQDB_ALIGN_SHIFT);
		header.setDataTailOffset((int) tail);

		// 更新哈希列表，然后结束
		int hash_table_size = header.getHashTableSize();
		if (LQDBHash.lqdb_hash_put(key, put_data, gdata, hashOffset, hash_table_size) >= 0) {
			// 1 means an existing key was replaced, 0 a new key was added.
			return exists ? 1 : 0;
		}
		return -1;

	}

	/**
	 * Function __lqdb_del.
	 * 
	 * @param myKey
	 *            lqdb_db_key *
	 * @param flags
	 *            int
	 * @return int
	 */
	int __lqdb_del(lqdb_db_key myKey, int flags) {
		// Only the hash entry is removed; record bytes stay and the tail does not move. LQDBHash's
		// result is returned as is.
		lqdb_hash_key key = new lqdb_hash_key();
		key.key = new byte[LQDB_HASH_KEY_LENGTH];
		__lqdb_get_ikey(myKey.key, myKey.size, key.key);
		return (int) LQDBHash.lqdb_hash_del(key, gdata, hashOffset, header.getHashTableSize());
	}

	/**
	 * Function __lqdb_sync.
	 * 
	 * @param flags
	 *            int
	 * @return int
	 * @throws IOException
	 */
	int __lqdb_sync(int flags) throws IOException {
		// Writes gdata bytes 0 to hashEnd, header and table, over the start of the file, since put
		// wrote records directly. Any other store, memory stores included, gets an IOException.
		int ret = 0;
		if (this.openMode == OPEN_OPT.O_WRRD && this.fd != null) {
			// 写文件
			fd.seek(0L);
			byte[] mem_threshold_buffer = new byte[1024];
			gdata.writeFully(0L, this.hashEnd, this.fd, mem_threshold_buffer);
		} else {
			throw new IOException("Unsupported Operation: write READ_ONLY mode");
		}
		return ret;
	}

	private static final String printOpenUsage() {
		return "非法参数：lqdb_open(String path, long store_size, OPEN_OPT open_mode, STORE_OPT store_mode):\n   " + "如果path不为空: 那么path必须是存在的合法lqdb格式文件，store_size将被忽略;"
				+ "open_mode为 O_WRRD的情况下，store_mode不能为O_MEM\n   " + "如果path为空: 那么store_size表示为lqdb开辟的内存缓存大小，"
				+ "store_mode只能是O_MEM";
	}

	/**
	 * Function lqdb_open.
	 * 
	 * @param openMode
	 *            OPEN_OPT
	 * @param storeMode
	 *            STORE_OPT
	 * @param filename
	 *            String
	 * @return int
	 * @throws IOException
	 */
	public int lqdb_open(OPEN_OPT openMode, STORE_OPT storeMode, String filename) throws IOException {
		// A missing file opened O_WRRD is created with table size 0 and level 0, which
		// lqdb_init_buffer raises to 3 entries.
		return this.lqdb_open(openMode, storeMode, filename, 0l, 0, 0, 0);
	}

	/**
	 * Table size and level apply only if the file must be created.
	 */
	public int lqdb_open(OPEN_OPT openMode, STORE_OPT storeMode, int hash_table_size, int opt_level, String filename) throws IOException {
		return this.lqdb_open(openMode, storeMode, filename, 0l, hash_table_size, opt_level, 0);
	}

	/**
	 * No file is read; mem_size becomes record space after header and table.
	 */
	public int lqdb_open(OPEN_OPT openMode, STORE_OPT storeMode, long mem_size, int hash_table_size, int opt_level,
			int byte_order) throws IOException {
		return this.lqdb_open(openMode, storeMode, null, mem_size, hash_table_size, opt_level, byte_order);
	}

	/**
	 * Function lqdb_open.
	 * 
	 * @param openMode
	 *            OPEN_OPT
	 * @param storeMode
	 *            STORE_OPT
	 * @param filename
	 *            String
	 * @param mem_size
	 *            long
	 * @param hash_table_size
	 *            int
	 * @param opt_level
	 *            int
	 * @param byte_order
	 *            int
	 * @return int
	 * @throws IOException
	 */
	public int lqdb_open(OPEN_OPT openMode, STORE_OPT storeMode, String filename, long mem_size, int hash_table_size, int opt_level,
			int byte_order) throws IOException {
		try {
			// Any open store is closed first, syncing a writable file store; close errors are
			// ignored.
			this.lqdb_close(0);
		} catch (IOException e) {
		}

		this.openMode = openMode;
		this.storeMode = storeMode;

		if (filename != null) {

			// A memory store's file is closed after loading, so sync could not write back to it;
			// writable file opens must use file mode.
			if (openMode == OPEN_OPT.O_WRRD && storeMode == STORE_OPT.O_MEM) {
				throw new IOException(printOpenUsage());
			}

			File file = new File(filename);
			// A missing or empty file gets a fresh header and table when writing is allowed;
			// read-only opens reject it.
			if (!file.exists() || file.length() == 0) {
				if (openMode == OPEN_OPT.O_RDONLY) {
					throw new IOException(printOpenUsage());
				}
				// The local byte order is the value the header check requires.
				lqdb_create(filename, hash_table_size, opt_level, LQDB_LOCAL_BYTE_ORDER);
			}

			// Opened read-write even for O_RDONLY; that mode only makes the lock shared and makes
			// lqdb_sync refuse.
			fd = new RandomAccessFile(filename, "rw");
			this.filename = filename;
			if (__lqdb_open() >= 0) {
				return 0;
			}
			// The file store has already released both in __lqdb_open; the helper skips what is gone.
			releaseFileAndFileLock();
			return -1;
		}

		if (mem_size > 0) {
			this.lqdb_create_in_memory(hash_table_size, opt_level, byte_order, mem_size);
			return 0;
		} else {
			throw new IOException(printOpenUsage());
		}

	}

	/**
	 * Function lqdb_get.
	 * 
	 * @param key
	 *            lqdb_db_key *
	 * @param data
	 *            lqdb_db_data *
	 * @param flags
	 *            int
	 * @return int
	 * @throws IOException
	 */
	public int lqdb_get(lqdb_db_key key, lqdb_db_data data, int flags) throws IOException {
		return __lqdb_get(key, data, flags);
	}

	/**
	 * Function lqdb_put.
	 * 
	 * @param key
	 *            lqdb_db_key *
	 * @param data
	 *            lqdb_db_data *
	 * @param flags
	 *            int
	 * @return int
	 * @throws IOException
	 */
	public int lqdb_put(lqdb_db_key key, lqdb_db_data data, int flags) throws IOException {
		return __lqdb_put(key, data, flags);
	}

	/**
	 * Function lqdb_del.
	 * 
	 * @param key
	 *            lqdb_db_key *
	 * @param flags
	 *            int
	 * @return int
	 */
	public int lqdb_del(lqdb_db_key key, int flags) {
		return __lqdb_del(key, flags);
	}

	/**
	 * Function lqdb_sync.
	 * 
	 * @param flags
	 *            int
	 * @return int
	 * @throws IOException
	 */
	public int lqdb_sync(int flags) throws IOException {
		return __lqdb_sync(flags);
	}

	/**
	 * Function writeToFile.
	 * 
	 * @param fileName
	 *            String
	 * @return int
	 * @throws IOException
	 */
	public int writeToFile(String fileName) throws IOException {
		// Writes the whole buffer, header, table and records, to fileName; file stores are refused
		// because their records already live in the file.
		if (storeMode == STORE_OPT.O_MEM) {
			// 内存一次性写出
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(fileName);
				DataOutputStream dout = new DataOutputStream(out);
				gdata.writeFully(dout);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} else {
			throw new IOException("Unsupported Operation : save file in FILE store mode. USE lqdb_sync() instead!");
		}
		return 0;
	}

	/**
	 * Function lqdb_close.
	 * 
	 * @param flags
	 *            int
	 * @return int
	 * @throws IOException
	 */
	public int lqdb_close(int flags) throws IOException {
		// Only a writable file store is written out; every store is released.
		if (this.openMode != OPEN_OPT.O_WRRD || this.fd == null || lqdb_sync(flags) >= 0) {
			this.header = null;
			this.gdata = null;
			RandomAccessFile oldFD = this.fd;
			this.fd = null;
			// Lock and close errors are ignored here, so once the buffers are dropped close
			// returns 0; only a failing sync stops the release, by throwing out of this method.
			try {
				if (oldFD != null) {
					if (this.fileLock != null) {
						try {
							this.fileLock.release();
						} catch (IOException e) {
						}
						this.fileLock = null;
					}
					this.filename = null;
					oldFD.close();
				}
			} catch (IOException e) {
			}
			return 0;
		}
		return -1;
	}

	/**
	 * Function isprime.
	 * 
	 * @param number
	 *            long
	 * @return int
	 */
	static final int isprime(long number) {
		// Trial division up to number / 2; any number below 4, including 0 and 1, reports 1.
		for (long i = 2; i <= number / 2; ++i) {
			if (number % i == 0) {
				return 0;
			}
		}
		return 1;
	}

	int lqdb_init_buffer(int hash_table_size, int opt_level, int byte_order, long chunk_size) {
		int db_flags = 0;
		// Levels 0, 1 and 2 set no flag, OPTIMIZED or OPTIMIZED2; any other level returns -1
		// before gdata is touched.
		switch (opt_level) {
		case 0:
			break;
		case 1:
			db_flags |= LQDB_HEADER_FLAGS_OPTIMIZED;
			break;
		case 2:
			db_flags |= LQDB_HEADER_FLAGS_OPTIMIZED2;
			break;
		default:
			return -1;
		}

		// Raises the size to the next prime of the form 4k + 3: 100 becomes 103, and 0 becomes 3.
		while (((hash_table_size - 3) % 4 != 0) || isprime(hash_table_size) == 0) {
			hash_table_size++;
		}

		// For 103 entries: 1648 bytes round to 2048, plus 512 for the header gives 2560, so the
		// data tail starts at block 5.
		int buffer_size = LQDB_ALIGN_UP((hash_table_size * LQDB_HASH_ENTRY_SIZE), LQDB_ALIGN_SIZE);

		buffer_size += LQDB_ALIGN_SIZE; // add leading space for header

		// chunk_size adds record space after the table; lqdb_create passes 0, so only header and
		// table exist.
		gdata = new LongByteBuffer(buffer_size + chunk_size);
		header = new lqdb_header(gdata);
		// The masks pick 1.2.1 for level 2, 1.1.3 for level 1 and 1.0.3 for level 0.
		if ((db_flags & LQDB_HEADER_FLAGS_MASK_V_1_2) != 0) {
			header.setVersion("lqdb/1.2.1");
		} else if ((db_flags & LQDB_HEADER_FLAGS_MASK_V_1_1) != 0) {
			header.setVersion("lqdb/1.1.3");
		} else {
			if (db_flags == 0) {
				header.setVersion("lqdb/1.0.3");
			} else {
				return -1;
			}
		}

		header.setDbFlags(db_flags);
		header.setHashTableSize(hash_table_size);
		// 头部占第一个LQDB_ALIGN_SIZE块，哈希表从第二个块开始
		header.setHashTableOffset(1);
		header.setMaxInvalidRead(64);

		header.setDataTailOffset(buffer_size >> LQDB_ALIGN_SHIFT);
		// Stored as given; only stores loaded through __lqdb_open are checked against
		// LQDB_LOCAL_BYTE_ORDER.
		header.setByteOrder(byte_order);

		return 0;
	}

	/**
	 * No header check runs on this path, so any byte_order is accepted; only the layout fields are
	 * derived.
	 */
	int lqdb_create_in_memory(int hash_table_size, int opt_level, int byte_order, long chunk_size) throws IOException {
		int ret = lqdb_init_buffer(hash_table_size, opt_level, byte_order, chunk_size);
		return ret < 0 ? ret : __lqdb_recalc_hash_table_offset();
	}

	/**
	 * Writes the new header and empty table to filename, replacing its content; an invalid level
	 * becomes an IOException. gdata stays set, and __lqdb_open later resizes it.
	 */
	int lqdb_create(String filename, int hash_table_size, int opt_level, int byte_order) throws IOException {
		int ret = lqdb_init_buffer(hash_table_size, opt_level, byte_order, 0);
		// 内部gdata只有头和哈希表，写出到文件
		if (ret < 0) {
			throw new IOException("Invalid Parameters:(" + ret + "), hash_table_size:" + hash_table_size + ", opt_level:" + opt_level
					+ ", byte_order" + byte_order + ", chunk_size:" + 0);
		} else {
			// 内存一次性写出
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(filename);
				DataOutputStream dout = new DataOutputStream(out);
				gdata.writeFully(dout);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
		return 0;
	}

	/**
	 * 回收lqdb的时候，关闭lqdb
	 */
	@Override
	public void finalize() {
		// Closes when collected, which syncs a writable file store; every exception is swallowed.
		try {
			lqdb_close(0);
		} catch (Exception e) {
		}
	}

}
