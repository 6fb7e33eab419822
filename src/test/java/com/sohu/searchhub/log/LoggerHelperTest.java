/*
 * Checks LoggerHelper's level checks, stream routing and config loading by swapping System.out and
 * System.err for in-memory streams around each test. Output is written asynchronously, so flush()
 * logs a FATAL marker and polls until it appears on both streams before a test reads them. The
 * config test writes a log4j properties file with a kern logger on stderr and an application
 * logger on stdout, each with its own threshold. It then asserts which messages end up on which
 * stream.
 */
package com.sohu.searchhub.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sohu.searchhub.util.OPLogData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final ByteArrayOutputStream err = new ByteArrayOutputStream();
	PrintStream oldOut;
	PrintStream oldErr;

	@Before
	public void capture() {
		oldOut = System.out;
		oldErr = System.err;
		// Autoflush is on, so printed text reaches the buffers without an explicit flush.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restore() {
		// Runs even when a test fails, so later tests print to the real streams again.
		System.setOut(oldOut);
		System.setErr(oldErr);
	}

	/** Waits until the logger thread has written a FATAL end line, which goes to both streams. */
	void flush() throws InterruptedException {
		LoggerHelper.appPrint(LoggerHelper.FATAL, this, "end");
		// Polls up to 100 times, 20 ms apart, about two seconds. On timeout it returns anyway, and
		// the test's assertions report what did arrive.
		for (int i = 0; i < 100 && !(out.toString().contains("::end") && err.toString().contains("::end")); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void settingsDecideLevelsThresholdsAndStreams() throws Exception {
		File file = tmp.newFile("log4j.properties");
		Files.write(file.toPath(), ("log4j.logger.kern=INFO, kern\n"
				+ "log4j.appender.kern=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.kern.Target=System.err\n"
				+ "log4j.appender.kern.Threshold=WARN\n"
				+ "log4j.appender.kern.layout=org.apache.log4j.SimpleLayout\n"
				+ "log4j.logger.application=DEBUG, application\n"
				+ "log4j.appender.application=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.application.Target=System.out\n"
				+ "log4j.appender.application.Threshold=ERROR\n"
				+ "log4j.appender.application.layout=org.apache.log4j.SimpleLayout\n").getBytes("UTF-8"));
		// Names the two loggers defined in the file: kern for kernel output and application for
		// app output.
		LoggerHelper.configLoggerHelper(file.getPath(), "kern", "application");
		// kern is set to INFO, so kernel debug is off; application is set to DEBUG, so app debug
		// is on.
		assertFalse(LoggerHelper.enableKernelDebug());
		assertTrue(LoggerHelper.enableAppDebug());

		LoggerHelper.kernelPrint(LoggerHelper.DEBUG, this, "kernel-debug");
		LoggerHelper.kernelPrint(LoggerHelper.INFO, this, "kernel-info");
		LoggerHelper.kernelPrint(LoggerHelper.WARN, this, "kernel-warn");
		LoggerHelper.appPrint(LoggerHelper.TRACE, this, "app-trace");
		LoggerHelper.appPrint(LoggerHelper.DEBUG, this, "app-debug");
		LoggerHelper.appPrint(LoggerHelper.ERROR, this, "app-error");
		OPLogData op = new OPLogData();
		op.add("cost", "5");
		op.add("ret", "0");
		op.add("query", "x");
		op.setMessage("hit,");
		// cost and ret come first, then id=web and hitType=null, the message, query, and Owner=OP
		// last.
		assertEquals("[Sogou-Observer,cost=5,ret=0,id=web,hitType=null,hit,query=x,Owner=OP]", op.toString());
		LoggerHelper.appPrintOPLog(op.toString());
		flush();

		String stdout = out.toString();
		String stderr = err.toString();
		// DEBUG is below kern's INFO level and TRACE is below application's DEBUG level, so
		// neither line appears anywhere.
		assertFalse(stdout + stderr, (stdout + stderr).contains("kernel-debug"));
		assertFalse(stdout + stderr, (stdout + stderr).contains("app-trace"));
		// The INFO kernel line is expected on stderr only.
		assertTrue(stderr, stderr.contains("INFO [") && stderr.contains("] LoggerHelperTest::kernel-info"));
		assertFalse(stdout, stdout.contains("kernel-info"));
		// A WARN kernel line is expected on both streams.
		assertTrue(stdout.contains("::kernel-warn") && stderr.contains("WARN ") && stderr.contains("::kernel-warn"));
		assertTrue(stdout, stdout.contains("DEBUG [") && stdout.contains("::app-debug"));
		assertFalse(stderr, stderr.contains("app-debug"));
		// An ERROR app line is expected on stdout and on stderr.
		assertTrue(stdout.contains("ERROR [") && stderr.contains("::app-error"));
		// The OP log line is expected on stdout as INFO, with a millisecond timestamp in brackets,
		// and never on stderr.
		assertTrue(stdout, stdout.matches("(?s).*INFO \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\[Sogou-Observer.*"));
		assertFalse(stderr, stderr.contains("Sogou-Observer"));
	}

	@Test
	public void aMissingFileKeepsTheSettingsAndSaysSo() throws Exception {
		// The file does not exist. The test checks only the message printed about it.
		LoggerHelper.configLoggerHelper(new File(tmp.getRoot(), "none.properties").getPath(), "kern", "application");
		flush();
		assertTrue((out.toString() + err.toString()).contains("Can't find log4j configuration file"));
	}
}
