/*
 * Carries the request object, IoSession and BindType of a failed session–request binding; no
 * message or cause is set, so these fields are its only detail.
 */
package com.sohu.searchhub.connector;

import org.apache.mina.core.session.IoSession;

/**
 * exception data for connector session to search session bind
 */
public class InvalidBindException extends Exception {
	public enum BindType {
		SessionToRequest, RequestToSession, RequestAndSession
	}

	protected Object request;
	protected IoSession session;
	protected BindType type;

	private static final long serialVersionUID = 1L;

	public InvalidBindException(Object request, IoSession session, BindType type) {
		this.request = request;
		this.session = session;
		this.type = type;
	}
}
