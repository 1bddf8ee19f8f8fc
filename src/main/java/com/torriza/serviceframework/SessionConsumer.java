/*
 * One callback, called by the consumer manager whenever the session changes.
 */
package com.torriza.serviceframework;

import com.torriza.serviceframework.sessions.SFSession;

/**
 * Is handed the session when one is loaded, and null when it ends.
 */
public interface SessionConsumer {
	public void setSession(SFSession session);
}
