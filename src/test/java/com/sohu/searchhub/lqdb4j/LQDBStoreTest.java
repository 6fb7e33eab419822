/*
 * Exercises the LQDB store through its raw calls: opening in file or memory mode, putting with and
 * without the overwrite and must-exist flags, getting, deleting, writing a memory store out to a
 * file, and reopening read-only. The helpers key and data wrap UTF-8 bytes together with their
 * byte length, and value turns a negative get result into null. Two tests check lower-level rules:
 * how a key becomes an 8-byte internal key, and how a stored raw offset converts to a file
 * position under each header layout flag. Each test works only inside its own temporary folder.
 */
package com.sohu.searchhub.lqdb4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.lqdb4j.LQDB.OPEN_OPT;
import com.sohu.searchhub.lqdb4j.LQDB.STORE_OPT;
import com.sohu.searchhub.lqdb4j.LQDB.lqdb_db_data;
import com.sohu.searchhub.lqdb4j.LQDB.lqdb_db_key;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LQDBStoreTest {

	/**
	 * Keys and values are encoded as UTF-8, so every size passed to the store counts bytes, not
	 * chars.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The size field must equal the array length, because the store is told to use size bytes of
	 * key.
	 */
	static lqdb_db_key key(String text) {
		lqdb_db_key key = new lqdb_db_key();
		key.key = text.getBytes(UTF8);
		key.size = key.key.length;
		return key;
	}

	static lqdb_db_data data(String text) {
		lqdb_db_data data = new lqdb_db_data();
		data.data = text.getBytes(UTF8);
		data.size = data.data.length;
		return data;
	}

	static String value(LQDB db, String key) throws IOException {
		lqdb_db_data data = new lqdb_db_data();
		// A negative return means the key is absent; otherwise only the first data.size bytes of
		// data.data are the value, so a larger buffer is never read past size.
		return db.lqdb_get(key(key), data, 0) < 0 ? null : new String(data.data, 0, data.size, UTF8);
	}

	static String repeat(char c, int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	@Test
	public void fileStorePutsGetsDeletesAndReopensReadOnly() throws IOException {
		String path = new File(tmp.getRoot(), "store.lqdb").getPath();
		// A 700-character value, checked after delete and reinsert and again after every read-only
		// reopen.
		String longValue = repeat('x', 700);
		LQDB db = new LQDB();
		assertEquals(0, db.lqdb_open(OPEN_OPT.O_WRRD, STORE_OPT.O_FILE, 1000, 0, path));
		assertEquals(0, db.lqdb_put(key("alpha"), data("one"), 0));
		assertEquals(0, db.lqdb_put(key("beta"), data("two"), 0));
		assertEquals(0, db.lqdb_put(key("long"), data(longValue), 0));
		assertEquals(0, db.lqdb_put(key("kEy@0123456789abcdef"), data("hex"), 0));
		// A put without flags on an existing key returns -1 and keeps the old value, as the next
		// line confirms.
		assertEquals(-1, db.lqdb_put(key("alpha"), data("uno"), 0));
		assertEquals("one", value(db, "alpha"));
		// With FORCE_OVERWRITE, replacing an existing key returns 1 instead of 0, so a caller can
		// tell a replace from a fresh insert.
		assertEquals(1, db.lqdb_put(key("alpha"), data("uno"), LQDB.LQDB_PUT_FLAGS_FORCE_OVERWRITE));
		// NEED_EXIST refuses a key that is absent and does not insert it, which the next line
		// checks.
		assertEquals(-1, db.lqdb_put(key("gamma"), data("three"), LQDB.LQDB_PUT_FLAGS_NEED_EXIST));
		assertFalse(db.containsKey(key("gamma"), 0));
		// Both flags together replace an existing key and also return 1.
		assertEquals(1, db.lqdb_put(key("beta"), data("dos"),
				LQDB.LQDB_PUT_FLAGS_NEED_EXIST | LQDB.LQDB_PUT_FLAGS_FORCE_OVERWRITE));
		// A delete succeeds with a result of zero or more; deleting the same key again gives a
		// negative result.
		assertTrue(db.lqdb_del(key("long"), 0) >= 0);
		assertFalse(db.containsKey(key("long"), 0));
		assertTrue(db.lqdb_del(key("long"), 0) < 0);
		// After the delete, putting the key back counts as a fresh insert and returns 0.
		assertEquals(0, db.lqdb_put(key("long"), data(longValue), 0));
		assertEquals(0, db.lqdb_close(0));

		// Closing releases the read-only file store's lock, so the same file opens again.
		for (STORE_OPT store : new STORE_OPT[] { STORE_OPT.O_FILE, STORE_OPT.O_MEM, STORE_OPT.O_FILE }) {
			LQDB readOnly = new LQDB();
			assertEquals(0, readOnly.lqdb_open(OPEN_OPT.O_RDONLY, store, path));
			assertEquals("uno", value(readOnly, "alpha"));
			assertEquals("dos", value(readOnly, "beta"));
			assertEquals(longValue, value(readOnly, "long"));
			assertEquals("hex", value(readOnly, "kEy@0123456789abcdef"));
			assertTrue(readOnly.containsKey(key("alpha"), 0));
			assertNull(value(readOnly, "missing"));
			assertEquals(0, readOnly.lqdb_close(0));
		}
	}

	@Test
	public void memoryStoreWritesAFileThatOpensReadOnly() throws IOException {
		String path = new File(tmp.getRoot(), "memory.lqdb").getPath();
		LQDB db = new LQDB();
		// This memory store is opened without a path; its contents reach disk only through
		// writeToFile, which is called while the store is still open.
		assertEquals(0, db.lqdb_open(OPEN_OPT.O_WRRD, STORE_OPT.O_MEM, 1 << 20, 100, 0, 1));
		for (int i = 0; i < 50; i++) {
			assertEquals(0, db.lqdb_put(key("key" + i), data("value" + i), 0));
		}
		assertEquals("value7", value(db, "key7"));
		assertEquals(0, db.writeToFile(path));
		assertEquals(0, db.lqdb_close(0));

		LQDB readOnly = new LQDB();
		// The file written from memory opens read-only in memory mode and holds all 50 pairs but
		// no key50.
		assertEquals(0, readOnly.lqdb_open(OPEN_OPT.O_RDONLY, STORE_OPT.O_MEM, path));
		for (int i = 0; i < 50; i++) {
			assertEquals("value" + i, value(readOnly, "key" + i));
		}
		assertNull(value(readOnly, "key50"));

		LQDB small = new LQDB();
		// With 1024 as the first argument, a 2000-byte value is refused, a 1000-byte value fits,
		// and after it even a 1-byte value is refused; a refused put leaves no entry, as the get
		// of "big" shows.
		assertEquals(0, small.lqdb_open(OPEN_OPT.O_WRRD, STORE_OPT.O_MEM, 1024, 10, 0, 1));
		assertEquals(-1, small.lqdb_put(key("big"), data(repeat('b', 2000)), 0));
		assertEquals(0, small.lqdb_put(key("fits"), data(repeat('f', 1000)), 0));
		assertEquals(-1, small.lqdb_put(key("more"), data("m"), 0));
		assertEquals(repeat('f', 1000), value(small, "fits"));
		assertNull(value(small, "big"));
	}

	/**
	 * The timeout turns a hang on any of these bad inputs into a failure.
	 */
	@Test(timeout = 10000)
	public void openRefusesBadArgumentsAndFiles() throws IOException {
		LQDB db = new LQDB();
		String missing = new File(tmp.getRoot(), "missing.lqdb").getPath();
		try {
			// A missing file opened read-only raises IOException rather than returning an error
			// code.
			db.lqdb_open(OPEN_OPT.O_RDONLY, STORE_OPT.O_FILE, missing);
			throw new AssertionError("a missing file opened read-only");
		} catch (IOException expected) {
		}
		try {
			// Asking for a writable memory store at a path also raises IOException, and the
			// following check shows neither attempt created the file.
			db.lqdb_open(OPEN_OPT.O_WRRD, STORE_OPT.O_MEM, missing);
			throw new AssertionError("a path opened for writing in memory");
		} catch (IOException expected) {
		}
		assertFalse(new File(missing).exists());
		File notLqdb = tmp.newFile("text.lqdb");
		java.nio.file.Files.write(notLqdb.toPath(), repeat('z', 600).getBytes(UTF8));
		// A 600-byte file that is not a store is refused with -1, while the 7-byte file below is
		// expected to raise IndexOutOfBoundsException when opened in memory mode.
		assertEquals(-1, db.lqdb_open(OPEN_OPT.O_RDONLY, STORE_OPT.O_FILE, notLqdb.getPath()));
		File shortFile = tmp.newFile("short.lqdb");
		java.nio.file.Files.write(shortFile.toPath(), "abcdefg".getBytes(UTF8));
		try {
			db.lqdb_open(OPEN_OPT.O_RDONLY, STORE_OPT.O_MEM, shortFile.getPath());
			throw new AssertionError("a 7-byte file opened in memory");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void hexKeysAreUsedAsTheyAreAndOtherKeysAreHashed() {
		byte[] ikey = new byte[8];
		byte[] upper = "kEy@0A1B2C3D4E5F6789".getBytes(UTF8);
		// A key of the form "kEy@" plus 16 hex digits is used directly: each pair of digits
		// becomes one byte, so "0A" gives 0x0A and "89" gives (byte) 0x89.
		LQDB.__lqdb_get_ikey(upper, upper.length, ikey);
		assertArrayEquals(new byte[] { 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 0x67, (byte) 0x89 }, ikey);
		byte[] lower = "kEy@0a1b2c3d4e5f6789".getBytes(UTF8);
		byte[] lowerKey = new byte[8];
		LQDB.__lqdb_get_ikey(lower, lower.length, lowerKey);
		// The hex digits are read without regard to case, so the lowercase key yields the same 8
		// bytes.
		assertArrayEquals(ikey, lowerKey);

		// With a lowercase "key@" prefix the hex form does not apply; the ikey is the first 8
		// bytes of an MD5 taken over the first 4 bytes of BYTE_LQDB followed by the whole key.
		byte[] other = "key@0a1b2c3d4e5f6789".getBytes(UTF8);
		byte[] hashed = new byte[8];
		LQDB.__lqdb_get_ikey(other, other.length, hashed);
		byte[] md5 = com.sohu.searchhub.util.StringHelper.signMD5(LQDB.BYTE_LQDB, 0, 4, other, 0, other.length);
		assertArrayEquals(Arrays.copyOf(md5, 8), hashed);
	}

	@Test
	public void rawOffsetsFollowTheLayoutTables() {
		LQDB db = new LQDB();
		// With no flags, raw offset 3 gives 1536, which is 3 × 512, and raw 1000 cannot be
		// converted back, giving -1; under OPTIMIZED, position 1024 converts back to raw 2.
		assertEquals(1536, db.lqdb_calc_actual_offset(3, 0));
		// The low part 0x10 is 16: with the top bit set, it gives 16 under OPTIMIZED and 128 (16 ×
		// 8) under OPTIMIZED2; without that bit under OPTIMIZED2, it gives 8192 (16 × 512), and
		// 0x40000000 gives -1.
		assertEquals(16, db.lqdb_calc_actual_offset(0x80000010L, (int) LQDB.LQDB_HEADER_FLAGS_OPTIMIZED));
		assertEquals(128, db.lqdb_calc_actual_offset(0x80000010L, (int) LQDB.LQDB_HEADER_FLAGS_OPTIMIZED2));
		assertEquals(8192, db.lqdb_calc_actual_offset(0x10, (int) LQDB.LQDB_HEADER_FLAGS_OPTIMIZED2));
		assertEquals(-1, db.lqdb_calc_actual_offset(0x40000000L, (int) LQDB.LQDB_HEADER_FLAGS_OPTIMIZED2));
		assertEquals(2, db.lqdb_calc_raw_offset(1024, (int) LQDB.LQDB_HEADER_FLAGS_OPTIMIZED));
		assertEquals(-1, db.lqdb_calc_raw_offset(1000, 0));
	}
}
