/*
 * Callbacks the application gets from a session: opened, closed, exceptions, and each decoded
 * message passed on.
 */
package com.dalbemex.forest.core;

import com.dalbemex.forest.core.message.CoreMessage;

public interface NioSessionEvents {

	public void onSessionOpened(NioSession session);

	public void onSessionClosed(NioSession session);

	public void onExceptionCaught(NioSession session, Throwable cause);

	public void onMessageReceived(NioSession session, CoreMessage message);

}
