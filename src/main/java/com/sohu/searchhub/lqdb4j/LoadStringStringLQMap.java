/*
 * Command-line loader that reads a GBK text file of tab-separated key/value lines into an LQMap
 * and writes it out as an LQDB file. main needs the input file to exist and the output file to be
 * absent. With mode 0 it calls makeStringStringMap with a capacity of 3000000; bad arguments or
 * paths fall through to printUsage.
 */
package com.sohu.searchhub.lqdb4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * 装载“字符串主键-字符串值”的Map集合到LQDB文件
 * 
 */
public class LoadStringStringLQMap {
	public static final void printUsage() {
		System.out
				.println("Usage: java "
						+ LoadStringStringLQMap.class.getName()
						+ "<mode> <input TXT_FILE> <output LQDB_FILE>\n"
						+ "   Parameters:\n"
						+ "       <input TXT_FILE>: input file, one data per line, TAB split Key-Value data"
						+ "       <output LQDB_FILE>: file in lqdb format! ");
	}

	static final void makeStringStringMap(String inFile, String outFile,
			int maxlen) throws IOException {
		LQMap<String, String> map = new LQMap<String, String>(maxlen);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					inFile), "GBK"));
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				String[] fds = StringUtils.split(line, '\t');
				// StringUtils.split merges adjacent tabs, so empty fields are not counted; lines
				// with fewer than two fields are skipped and any fields after the second are
				// ignored.
				if (fds.length < 2)
					continue;
				try {
					String key = fds[0].trim();
					String value = fds[1].trim();
					// The first value read for a key wins; later lines with the same key are
					// dropped.
					if (!map.containsKey(key)) {
						map.put(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// finishLoad follows the last put and comes before saveLQDBFile.
			map.finishLoad();
			map.saveLQDBFile(outFile);
			map.close();
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int mode = 0;
		int maxlen = 0;
		if (args.length > 2) {
			mode = Integer.parseInt(args[0]);
			String txtFile = args[1];
			String outFile = args[2];
			File file = new File(txtFile);
			File outf = new File(outFile);
			if (file.exists() && !outf.exists()) {
				maxlen = 3000000;
				// A non-zero mode with valid paths exits with status 0 without writing anything or
				// printing usage.
				if (mode == 0) {
					makeStringStringMap(txtFile, outFile, maxlen);
				}
				System.exit(0);
			}
		}
		printUsage();
		return;
	}
}
