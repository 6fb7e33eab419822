package com.sohu.searchhub.http;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * Headers and body charset shared by requests and responses. Header names are matched without
 * regard to case; a repeated header keeps its last value.
 */
abstract class HttpMessage {

	/**
	 * Body text is read and written in this charset when Content-Type names none.
	 */
	static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The charset that Content-Type names, or UTF-8.
	 */
	Charset getCharset() {
		String type = getHeader("Content-Type");
		int index = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
		if (index >= 0) {
			String name = type.substring(index + 8).split(";")[0].replace("\"", "").trim();
			try {
				return Charset.forName(name);
			} catch (IllegalArgumentException e) {
			}
		}
		return DEFAULT_CHARSET;
	}

	abstract String getBodyText();

	abstract void setBodyText(String text);
}
