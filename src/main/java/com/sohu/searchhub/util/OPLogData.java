/*
 * Collects key/value fields and a message for one operation log record, which toString renders as
 * a bracketed, comma-separated line. cost, ret, id and hitType come first in that order, then the
 * message with no separator, then the remaining keys in HashMap order. id defaults to web, and any
 * Owner entry is replaced by a fixed Owner=OP at the end.
 */
package com.sohu.searchhub.util;

import com.sohu.searchhub.memory.ThreadLocalBuffer;

import java.util.HashMap;
import java.util.Map;

public class OPLogData {
	String userMessage;
	Map<String, String> userData = new HashMap<String, String>();

	public OPLogData() {
		userData.put("id", "web");
	}

	public void setMessage(String msg) {
		userMessage = msg;
	}

	public void add(String key, String value) {
		userData.put(key, value);
	}

	private void printProperty(StringBuilder sb, String key) {
		String value = userData.get(key);
		sb.append(key).append('=').append(value).append(',');
	}

	@Override
	public final String toString() {
		StringBuilder sb = ThreadLocalBuffer.getStringBuilder(0);

		sb.append("[Sogou-Observer,");
		// A key that was never added prints as key=null.
		printProperty(sb, "cost");
		printProperty(sb, "ret");
		printProperty(sb, "id");
		printProperty(sb, "hitType");
		sb.append(userMessage);

		for (Map.Entry<String, String> kv : userData.entrySet()) {
			String key = kv.getKey();
			if (!"id".equals(key) && !"Owner".equals(key)
					&& !"cost".equals(key) && !"ret".equals(key)
					&& !"hitType".equals(key))
				printProperty(sb, key);
		}

		sb.append("Owner=OP]");
		return sb.toString();
	}
}
