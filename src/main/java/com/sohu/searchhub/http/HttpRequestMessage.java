package com.sohu.searchhub.http;

/**
 * An HTTP request: method, request URI with its query, headers and body text.
 */
public class HttpRequestMessage extends HttpMessage {

	private String method = "GET";
	private String requestURI = "/";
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
	 * Sets the path with its query, as the request line gives it.
	 */
	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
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
}
