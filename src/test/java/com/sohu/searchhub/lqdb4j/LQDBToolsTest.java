/*
 * Checks the command-line tools LoadStringStringLQMap, LQMapTest and LQDBTest, either called
 * in-process with System.out captured or started as child JVMs with a chosen working folder and
 * GBK output. run gathers the child's merged output until the stream ends, then waits for the
 * process to exit; captureOut swaps System.out for the length of a body and puts the old stream
 * back even on failure. Several tests create a folder named "D:" in the temporary root so that the
 * relative path D:/test.lqdb used by the tools resolves inside that folder.
 */
package com.sohu.searchhub.lqdb4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools, run as their own processes where they exit or use fixed paths.
 */
public class LQDBToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String run(File dir, String mainClass, String... args) throws Exception {
		return run(null, dir, mainClass, args);
	}

	/** With a folder that comes first on the child's PATH, when bin is not null. */
	static String run(File bin, File dir, String mainClass, String... args) throws Exception {
		// The child uses the same java executable and class path as the test, so it sees the
		// compiled classes; GBK is set for both the default and the stdout encoding so that
		// Chinese text decodes correctly on the last line.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=GBK", "-Dstdout.encoding=GBK", "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one read loop drain both, so the child cannot block on a
		// stderr pipe that nobody reads.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		if (bin != null) {
			// The given folder is put first on PATH, so a program placed there is found before any
			// other of the same name.
			builder.environment().put("PATH", bin.getPath() + File.pathSeparator + System.getenv("PATH"));
		}
		Process process = builder.start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The output is read to the end before waitFor, so a child that writes a lot never stalls
		// on a full pipe while the test waits.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		process.waitFor();
		return out.toString("GBK");
	}

	static String captureOut(Runnable body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on and the encoding matches the decode at the end, so captured Chinese text
		// compares exactly.
		System.setOut(new PrintStream(out, true, "GBK"));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		return out.toString("GBK");
	}

	File gbkText(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("GBK"));
		return file;
	}

	@Test
	public void loaderBuildsAMapFileThatTheChecksRead() throws Exception {
		// The input holds a Chinese key, key2 twice with different values, a line with an empty
		// key, and a line with no tab; the checks below expect the first key2 value to stay and
		// "lonely" to be absent.
		File text = gbkText("words.txt", "的\tof\nkey2\tvalue2\n\tskipped\nkey2\tsecond\nlonely\n");
		File lqdb = new File(tmp.getRoot(), "words.lqdb");
		run(tmp.getRoot(), LoadStringStringLQMap.class.getName(), "0", text.getPath(), lqdb.getPath());
		assertTrue(lqdb.exists());
		// Besides words.txt, the folder must hold exactly one entry, the new map file, so the
		// loader leaves no other files behind.
		assertEquals(1, tmp.getRoot().list().length - 1);

		LQMapTest.checkKV(lqdb.getPath(), "的", "of");
		LQMapTest.checkKV(lqdb.getPath(), "key2", "value2");
		try {
			// checkKV signals a missing key with IllegalArgumentException.
			LQMapTest.checkKV(lqdb.getPath(), "missing", "x");
			throw new AssertionError("a missing key passed checkKV");
		} catch (IllegalArgumentException expected) {
		}
		final String file = lqdb.getPath();
		final String textPath = text.getPath();
		String out = captureOut(new Runnable() {
			public void run() {
				try {
					LQMapTest.testDB(textPath, 0, 0, file);
					LQMapTest.printValue(file, Arrays.asList("key2", "absent"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(out, out.contains("[ERROR] key:lonely, val:null"));
		assertFalse(out, out.contains("[ERROR] key:key2"));
		assertTrue(out, out.contains("num:4"));
		assertTrue(out, out.contains(" key: key2, value:value2"));
		assertTrue(out, out.contains(" key: absent, value:null"));
	}

	@Test
	public void loaderPrintsUsageWhenItCannotRun() throws Exception {
		final File text = gbkText("in.txt", "a\tb\n");
		final File existing = tmp.newFile("exists.lqdb");
		final String absent = new File(tmp.getRoot(), "absent.txt").getPath();
		// Three failing calls: no arguments, an input file that does not exist, and an output file
		// that already exists; each must print the usage line, and the existing output must stay
		// empty.
		final String[][] calls = { {}, { "0", absent, new File(tmp.getRoot(), "o.lqdb").getPath() },
				{ "0", text.getPath(), existing.getPath() } };
		for (final String[] args : calls) {
			String out = captureOut(new Runnable() {
				public void run() {
					try {
						LoadStringStringLQMap.main(args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			assertTrue(out, out.startsWith("Usage: java " + LoadStringStringLQMap.class.getName()));
		}
		assertEquals(0, existing.length());
	}

	@Test
	public void checkListNeedsTheWholeList() throws Exception {
		String file = new File(tmp.getRoot(), "lists.lqdb").getPath();
		LQMap<String, ArrayList<String>> map = new LQMap<String, ArrayList<String>>(file, 100);
		map.put("q", new ArrayList<String>(Arrays.asList("a", "b")));
		map.close();
		LQMapTest.checkList(file, "q", 2);
		try {
			// Asking for 3 entries from the stored two-element list is expected to raise
			// IndexOutOfBoundsException.
			LQMapTest.checkList(file, "q", 3);
			throw new AssertionError("a short list passed checkList");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void mapTestMainWritesTheRelativeFile() throws Exception {
		assertTrue(new File(tmp.getRoot(), "D:").mkdir());
		String out = run(tmp.getRoot(), LQMapTest.class.getName());
		File written = new File(tmp.getRoot(), "D:/test.lqdb");
		assertTrue(out, written.exists());
		// The value stored under "11" by the child's run must read back as "value" through
		// LQStringMap.
		assertEquals("value", new LQStringMap(written.getPath()).get("11"));
		assertTrue(out, out.contains("中文"));
	}

	@Test(timeout = 60000)
	public void finishLoadUsesAnOptimizerThatWritesMoreThanAPipeHolds() throws Exception {
		File bin = tmp.newFolder("bin");
		File optimizer = new File(bin, "lqdb_opt");
		// The fake optimizer writes 300000 bytes to stdout and another 300000 to stderr, then
		// copies its second argument to its third; the run can only finish within the timeout if
		// both streams are drained while waiting for it.
		Files.write(optimizer.toPath(), ("#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' o\nhead -c 300000 /dev/zero | tr '\\0' e >&2\n"
				+ "cp \"$2\" \"$3\"\n").getBytes("UTF-8"));
		assertTrue(optimizer.setExecutable(true));
		assertTrue(new File(tmp.getRoot(), "D:").mkdir());
		String out = run(bin, tmp.getRoot(), LQMapTest.class.getName());
		assertTrue(out, out.contains("中文"));
		assertTrue(new File(tmp.getRoot(), "D:/test.lqdb.opt").exists());
	}

	@Test
	public void lqdbTestMainReadsBackWhatItWrote() throws Exception {
		File search = new File("/search");
		search.mkdirs();
		// The test is skipped rather than failed when /search cannot be written, and the 1.lqdb
		// file the child leaves there is deleted in the finally block.
		assumeTrue("needs a writable /search", search.canWrite());
		assertTrue(new File(tmp.getRoot(), "D:").mkdir());
		String dFile = new File(tmp.getRoot(), "D:/test.lqdb").getPath();
		LQStringMap map = new LQStringMap(dFile, 100);
		map.put("的", "of");
		map.close();
		try {
			String out = run(tmp.getRoot(), LQDBTest.class.getName());
			assertTrue(out, out.startsWith("of"));
			// The expected values include a trailing NUL character, so the printed values carry
			// their terminating zero byte.
			assertTrue(out, out.contains("val:lmz0\0"));
			assertTrue(out, out.contains("val:lmz9999\0"));
			assertFalse(out, out.contains("Exception"));
		} finally {
			new File(search, "1.lqdb").delete();
		}
	}
}
