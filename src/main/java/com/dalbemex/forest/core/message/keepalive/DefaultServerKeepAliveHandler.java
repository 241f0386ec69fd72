/*
 * Server answers each incoming keep-alive message by calling keepAlive on the session.
 */
package com.dalbemex.forest.core.message.keepalive;

public class DefaultServerKeepAliveHandler extends KeepAliveHandler {
	
	public void onKeepAliveMessageReceived(KeepAliveNioSession session) {
		session.keepAlive();
	}
}
