package com.sohu.searchhub.http;

/**
 * An HTTP response: status, headers and body text.
 */
public class HttpResponseMessage extends HttpMessage {

	/**
	 * A status code with its reason phrase.
	 */
	public static final class HttpStatus {
		public static final HttpStatus Success = new HttpStatus(200, "OK");
		public static final HttpStatus BadGateway = new HttpStatus(502, "Bad Gateway");

		private final int code;
		private final String reason;

		public HttpStatus(int code, String reason) {
			this.code = code;
			this.reason = reason;
		}

		public int getCode() {
			return code;
		}

		public String getReason() {
			return reason;
		}
	}

	private final HttpStatus status;
	private char[] replyContent;

	public HttpResponseMessage(HttpStatus status) {
		this.status = status;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public void setReplyContentRecved(char[] content) {
		this.replyContent = content;
	}

	/**
	 * The body text, or null when none was set.
	 */
	public String getReplyContent() {
		return (replyContent == null) ? null : new String(replyContent);
	}

	@Override
	String getBodyText() {
		return getReplyContent();
	}

	@Override
	void setBodyText(String text) {
		replyContent = text.toCharArray();
	}
}
