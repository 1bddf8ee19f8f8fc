/*
 * One callback, called by the consumer manager on every change of access.
 */
package com.torriza.serviceframework;

import com.torriza.vei.permission.Access;

/**
 * A consumer that is handed the signed-in user's access whenever it changes.
 */
public interface AccessConsumer {
	public void setAccess(Access access);
}
