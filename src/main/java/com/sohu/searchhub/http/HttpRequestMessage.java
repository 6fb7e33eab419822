package com.sohu.searchhub.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP request: method, request URI with its decoded query parameters, headers and body text.
 */
public class HttpRequestMessage extends HttpMessage {

	private String method = "GET";
	private String requestURI = "/";
	private final Map<String, String> parameters = new HashMap<String, String>();
	private String content;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * Sets the path with its query; the query's name=value pairs are decoded as UTF-8.
	 */
	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
		parameters.clear();
		int query = requestURI.indexOf('?');
		if (query < 0) {
			return;
		}
		for (String pair : requestURI.substring(query + 1).split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String name = (eq < 0) ? pair : pair.substring(0, eq);
				String value = (eq < 0) ? "" : pair.substring(eq + 1);
				parameters.put(decode(name), decode(value));
			}
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	String getBodyText() {
		return content;
	}

	@Override
	void setBodyText(String text) {
		content = text;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
