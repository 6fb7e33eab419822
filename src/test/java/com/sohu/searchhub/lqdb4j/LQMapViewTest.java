/*
 * Checks LQMap and LQStringMap as map views of a store: a file-backed map before and after
 * finishLoad, copies written by saveLQDBFile and reopened through the path or File constructors,
 * Chinese text read back unchanged, and memory-backed maps. Serializable values such as an
 * ArrayList come back equal to what was put, and a key removed before finishLoad stays absent in
 * the saved copy.
 */
package com.sohu.searchhub.lqdb4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LQMapViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileMapServesSerializedValuesBeforeAndAfterFinishLoad() throws Exception {
		File file = new File(tmp.getRoot(), "map.lqdb");
		File saved = new File(tmp.getRoot(), "saved.lqdb");
		ArrayList<Integer> list = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
		LQMap<String, ArrayList<Integer>> map = new LQMap<String, ArrayList<Integer>>(file, 1000);
		map.put("list", list);
		map.put("gone", new ArrayList<Integer>());
		assertEquals(list, map.get("list"));
		map.remove("gone");
		assertFalse(map.containsKey("gone"));
		assertNull(map.get("missing"));

		// After finishLoad the backing file exists, and reads keep working on the same map.
		map.finishLoad();
		assertTrue(file.exists());
		assertEquals(list, map.get("list"));
		map.saveLQDBFile(saved.getPath());

		LQMap<String, ArrayList<Integer>> reopened = new LQMap<String, ArrayList<Integer>>(saved.getPath());
		assertEquals(list, reopened.get("list"));
		// The key removed before finishLoad does not reappear in the saved copy.
		assertFalse(reopened.containsKey("gone"));
	}

	@Test
	public void stringMapKeepsGbkTextExactly() throws Exception {
		File file = new File(tmp.getRoot(), "strings.lqdb");
		File saved = new File(tmp.getRoot(), "strings.saved.lqdb");
		LQStringMap map = new LQStringMap(file.getPath(), 100);
		map.put("中", "文字");
		map.put("k", "v");
		map.remove("k");
		map.finishLoad();
		assertEquals("文字", map.get("中"));
		assertFalse(map.containsKey("k"));
		map.saveLQDBFile(saved.getPath());
		assertEquals("文字", new LQStringMap(saved.getPath()).get("中"));
	}

	@Test
	public void memoryMapsSaveFilesThatReopen() throws Exception {
		File saved = new File(tmp.getRoot(), "memory.lqdb");
		// A memory-backed map; an Integer key put as 7 is found by the String "7" below, and after
		// reopening by the Integer 19.
		LQMap<Integer, String> map = new LQMap<Integer, String>(100, 1 << 20);
		for (int i = 0; i < 20; i++) {
			map.put(i, "v" + i);
		}
		map.finishLoad();
		assertEquals("v7", map.get("7"));
		map.saveLQDBFile(saved.getPath());
		LQMap<Integer, String> reopened = new LQMap<Integer, String>(saved);
		assertEquals("v19", reopened.get(19));
		assertNull(reopened.get(20));

		// A small memory-backed LQStringMap serves reads straight after a put, without finishLoad.
		LQStringMap strings = new LQStringMap(10, 1 << 16);
		strings.put("名", "值");
		assertEquals("值", strings.get("名"));
	}
}
